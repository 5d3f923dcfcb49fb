package com.soltazo.animals;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An IntentService subclass for handling asynchronous playlist operations in a service on a separate handler thread.
 */
public class Audioplayer_1604083847_0050b8cb15_PlaylistManager extends IntentService {

	// Actions supported by this service
	private static final String ACTION_LOAD						= "com.soltazo.animals.Audioplayer_1604083847_0050b8cb15.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND					= "com.soltazo.animals.Audioplayer_1604083847_0050b8cb15.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE						= "com.soltazo.animals.Audioplayer_1604083847_0050b8cb15.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL					= "com.soltazo.animals.Audioplayer_1604083847_0050b8cb15.PlaylistManager.action.CANCEL";

	// Other constants 
	private static final String SHARED_PREF_FILENAME			= "com.soltazo.animals.Audioplayer_1604083847_0050b8cb15.PlaylistManager";
	private static final String PREF_STATUS						= "STATUS";

	// Infrastructure to support local broadcasts.
	private LocalBroadcastManager broadcastManager;

	// Current active playlist 
	private static Playlist currentPlaylist;

	// Tracking state of the service
	private volatile PlaylistStatus status						= PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Constructor providing a name to the worker thread handling requests.
	 */
	public Audioplayer_1604083847_0050b8cb15_PlaylistManager() {
		super("Audioplayer_1604083847_0050b8cb15_PlaylistManager");
	}

	/**
	 * Returns an Intent object to load a Playlist from the indicated file, regardless of its age.
	 * The returned Intent should be used to initiate the asynchronous load operation of the playlist from the named file. The load operation results in either
	 * a PLAYLIST_LOADED broadcast containing the ID of the loaded Playlist, or a PLAYLIST_NOT_LOADED or ERROR broadcast indicating the operation has failed.
	 * @param context - the context to be used to wrap the Intent.
	 * @param filename - the name of the file containing the persisted playlist. 
	 * @return - the Intent object.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// The load intent always carries a max age of 0, so the file is loaded whatever its age;
		// an intent without this extra falls back to one day.
		Intent actionIntent							= new Intent(ACTION_LOAD, null, context, Audioplayer_1604083847_0050b8cb15_PlaylistManager.class);
		actionIntent.putExtra("com.soltazo.animals.PlaylistManager.extra.FILENAME", filename);
		actionIntent.putExtra("com.soltazo.animals.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return actionIntent;
	}

	/**
	 * Loads the indicated playlist file on the worker thread.
	 * @param filename - the name of the file to load the playlist form.
	 * @param maxAgeMillis - the age (in millisecs) of the playlist. The playlist will be loaded if it is newer than this timestamp, or if this parameter is <= 0.
	 * Otherwise, the playlist will be considered stale.
	 * @return the loaded playlist, or <i>null</i> if it could not be loaded.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist loadedPlaylist						= null;
		loader										= new Playlist.PlaylistLoader();

		if (loader != null) {
			try {
				long timestamp						= System.currentTimeMillis();
				loader.open(this, filename);

				if (!loader.isCancelled() && !loader.isFailed()) {
					// Age of the persisted playlist in milliseconds, e.g. now 1,000,000 minus a
					// stored timestamp of 400,000 gives 600,000.
					long loadTimestamp				= timestamp - loader.timestamp;
					// A max age of 0 or less skips the age check; a negative age, meaning a
					// timestamp in the future, counts as stale.
					if (maxAgeMillis <= 0 || (loadTimestamp >= 0 && loadTimestamp <= maxAgeMillis)) {
						loadedPlaylist				= loader.load(this);
						// Status is set to FRESH after load() returns, so a failed load leaves the
						// status it had before.
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(loadedPlaylist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// A missing file is reported as NOT_FOUND rather than as a loading error, with no
				// stack trace printed.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return loadedPlaylist;
	}

	/**
	 * @return - the prefix to be used in Intent actions supported by this service.
	 */
	public static String getActionPrefix() {
		return "com.soltazo.animals.Audioplayer_1604083847_0050b8cb15.PlaylistManager.";
	}

	/**
	 * @return - the current status of the playlist manager.
	 */
	static PlaylistStatus getStatus(ContextWrapper cw) {
		// Returned when the preferences file is missing or holds no status entry.
		PlaylistStatus newStatus					= PlaylistStatus.UNKNOWN;

		// Reads the status persisted by setStatus(), so other components can query it without a
		// reference to the running service.
		SharedPreferences sharedPref				= cw.getSharedPreferences(SHARED_PREF_FILENAME, Context.MODE_PRIVATE);

		if (sharedPref != null) {
			if (sharedPref.contains(PREF_STATUS)) {
				// valueOf() throws if the stored string is not a PlaylistStatus name, for instance
				// after a constant is renamed.
				newStatus							= PlaylistStatus.valueOf(sharedPref.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
				}
			}

		return newStatus;
	}

	/**
	 * Returns the current active playlist.
	 * @return the current active playlist.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Sets the current active playlist.
	 * @param newPlaylist - the new active playlist.
	 */
	static void setCurrentPlaylist(Playlist newPlaylist) {
		currentPlaylist								= newPlaylist;
	}

	/**
	 * @return - true if the service is currently expanding a playlist.
	 */
	static boolean isExpanding(ContextWrapper cw) {
		PlaylistStatus currentStatus				= getStatus(cw);
		boolean result								= (currentStatus == PlaylistStatus.EXPANDING);
		return result;
	}

	/**
	 * @return - true if the service is currently loading or expanding a playlist.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus currentStatus				= getStatus(cw);
		boolean result								= (currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING);
		return result;
	}

	/**
	 * @return - true if the service is currently saving or expanding a playlist.
	 */
	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus currentStatus				= getStatus(cw);
		boolean result								= (currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING);
		return result;
	}

	/**
	 * Initializes the local broadcast infrastructure.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager							= LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Clean up resources on exit.
	 */
	@Override
	public void onDestroy() {
		// A loader running a save is not cancelled on destroy, so an ongoing save is allowed to
		// complete.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				// Cancellation is signalled by setting the state directly; the loader is expected
				// to check it while it works.
				loader.state	= Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}

		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
			}

		super.onDestroy();
	}

	/**
	 * Handles correct action to be taken for different Intents defined by the service.
	 * @param intent The Intent containing the action to take and any other parameters.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action						= intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename						= intent.getStringExtra("com.soltazo.animals.PlaylistManager.extra.FILENAME");
				// Defaults to one day (86,400,000 ms) when the intent has no max age extra.
				final long maxAgeMillis				= intent.getLongExtra("com.soltazo.animals.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				// Only go ahead if the filename is not empty.
				if (filename != null && !"".equals(filename)) {
					// Load the playlist from the file.
					Playlist loadedPlaylist			= loadPlaylist(filename, maxAgeMillis);

					// Inform the rest of the world depending on whether the load was successful or not.
					if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
						if (loadedPlaylist != null) {
							if (loadedPlaylist != null) {
								Intent broadcastIntent	= new Intent();
								broadcastIntent.setAction("com.soltazo.animals.Audioplayer_1604083847_0050b8cb15.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The active playlist is replaced only after a load that was not
								// cancelled.
								currentPlaylist			= loadedPlaylist;
								broadcastIntent.putExtra("com.soltazo.animals.PlaylistManager.extra.FILENAME", filename);
								broadcastIntent.putExtra("com.soltazo.animals.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
						} else {
							Intent broadcastIntent		= new Intent();
							broadcastIntent.setAction("com.soltazo.animals.Audioplayer_1604083847_0050b8cb15.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status sent is the one set by loadPlaylist(), e.g. STALE or
							// NOT_FOUND, so receivers can tell why nothing was loaded.
							broadcastIntent.putExtra("com.soltazo.animals.PlaylistManager.extra.STATUS", status.name());
							broadcastIntent.putExtra("com.soltazo.animals.PlaylistManager.extra.FILENAME", filename);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist activePlaylist				= currentPlaylist;
				String playlistId					= null;
				Playlist expandedPlaylist			= null;

				if (activePlaylist != null) {
					playlistId						= activePlaylist.id;
					// Resource IDs default to 0; getStringArray(0) throws
					// Resources.NotFoundException, so callers must supply all four.
					int filesResId					= intent.getIntExtra("com.soltazo.animals.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId					= intent.getIntExtra("com.soltazo.animals.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId			= intent.getIntExtra("com.soltazo.animals.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId				= intent.getIntExtra("com.soltazo.animals.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename					= intent.getStringExtra("com.soltazo.animals.PlaylistManager.extra.FILENAME");
					// A null filename passes the empty-string check here; savePlaylist() rejects
					// it later and broadcasts an error.
					boolean saveAfter				= !"".equals(filename) && intent.getBooleanExtra("com.soltazo.animals.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					// Only carry on with expanding the playlist if this procedure was not cancelled in between.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, activePlaylist.id);
						return;
					} else {
						// Make sure there is a valid current playlist to expand.
						if (activePlaylist != null) {
							Resources resources		= getResources();
							// If there are no resources defined within this service context, stop, this task has failed.
							if (resources != null) {
								// Instantiate the new expander.
								expander			= new Playlist.PlaylistExpander(activePlaylist.id, activePlaylist.name);

								// Make sure it was correctly created...
								if (expander != null) {
									// Get the arrays of resources using the previously reported resource IDs.
									String[] files			= resources.getStringArray(filesResId);
									String[] titles			= resources.getStringArray(titlesResId);
									String[] descriptions	= resources.getStringArray(descriptionsResId);
									String[] trackTypes		= resources.getStringArray(trackTypesResId);
									// Set up the expander with copies of the active playlist's state.
									expander.tracks			= activePlaylist.tracks;
									expander.repeatMode		= activePlaylist.repeatMode;
									expander.position		= activePlaylist.position;
									expander.shuffleMode	= activePlaylist.shuffleMode;
									// Expand the playlist with the items from the resource arrays.
									expandedPlaylist= expander.expand(files, titles, descriptions, trackTypes).getPlaylist();
								}
							}
						}
					}

					// Inform the rest of the world depending on whether the expansion was successful or not.
					if (expander != null && expander.isCancelled()) { 
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(expandedPlaylist);
							Intent broadcastIntent	= null;
							if (expandedPlaylist != null) {
								broadcastIntent		= new Intent();
								broadcastIntent.setAction("com.soltazo.animals.Audioplayer_1604083847_0050b8cb15.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The expanded playlist becomes the active one before the
								// broadcast, so receivers see it through getCurrentPlaylist().
								currentPlaylist		= expandedPlaylist;
								broadcastIntent.putExtra("com.soltazo.animals.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
							// A save is done only after a successful expansion, on the same worker
							// thread.
							if (saveAfter) {
								savePlaylist(expandedPlaylist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename						= intent.getStringExtra("com.soltazo.animals.PlaylistManager.extra.FILENAME");
				// Saves whatever playlist is active when the intent is handled; a null playlist
				// results in an ERROR broadcast.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand().
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action						= intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled						= true;
				// Cancel the ongoing operation
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
					}
				if (expander != null) {
					expander.cancel();
					}
				// Stops the service; onDestroy() then cancels any loader or expander still pending
				// or running.
				stopSelf();
				}
			}
		// The CANCEL intent is still queued; onHandleIntent() does nothing with it.
		return super.onStartCommand(intent, flags, startId);
		}

	/**
	 * Persists the indicated playlist to the indicated output file.
	 * The method is accompanied by either a PLAYLIST_SAVED or an ERROR broadcast to report status of the operation.
	 * @param playlist - the playlist to persist.
	 * @param filename - the name of the file to persist the playlist into.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// If the playlist to be persisted is not null, and a valid filename is provided, go ahead with the save operation. 
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Create a loader for the operation
			loader										= new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				// Carry on doing this on the current thread until the operation is completed.
				loader.save(this, filename);

				// Indicate in the global status of the service that this operation was successfully completed.
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached on an invalid playlist or filename and on an IOException during the save.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Updates the global and persisted statuses off the service.
	 * @param newStatus - the new status.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		// Stored both in memory for this service and in shared preferences for the static status
		// queries.
		this.status				= newStatus;
		storeStatus(PREF_STATUS, newStatus);
		}

	/**
	 * Broadcasts a Intent signally that the active playlist was persisted.
	 * The BroadcastManager transmits the PLAYLIST_SAVED Broadcast Action along with the FILENAME as extra to interested clients.
	 * @param filename - the filename of the active playlist persisted on successful completion of this operation.
	 */
	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent					= new Intent();
		broadcastIntent.setAction("com.soltazo.animals.Audioplayer_1604083847_0050b8cb15.PlaylistManager.broadcast.PLAYLIST_SAVED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.soltazo.animals.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(broadcastIntent);
		}

	/**
	 * Broadcasts a Intent signally that the indicated operation was unsuccessfully completed.
	 * The BroadcastManager transmits the ERROR Broadcast Action along with the STATUS, FILENAME and the ID of the
	 * playlist that could not be loaded, saved, or expanded to interested clients.
	 * @param filename - the filename of the playlist that could not be loaded or persisted.
	 * @param playlistId - the ID of the playlist that could not be expanded.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent					= new Intent();
		broadcastIntent.setAction("com.soltazo.animals.Audioplayer_1604083847_0050b8cb15.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.soltazo.animals.PlaylistManager.extra.STATUS", status.name());

		if (filename != null) {
			broadcastIntent.putExtra("com.soltazo.animals.PlaylistManager.extra.FILENAME", filename);
			}

		if (playlistId != null) {
			broadcastIntent.putExtra("com.soltazo.animals.PlaylistManager.extra.PLAYLIST_ID", playlistId);
			}

		broadcastManager.sendBroadcast(broadcastIntent);
		}


	/**
	 * Stores a single shared preference within the shared preferences file used by this service.
	 * @param key - the name of the preference to be stored on persistent shared preferences file.
	 * @param status - the new value to be associated with the stored preference.
	 */
	private void storeStatus(String key, PlaylistStatus status) {
		SharedPreferences sharedPref		= getSharedPreferences(SHARED_PREF_FILENAME, Context.MODE_PRIVATE);

		if (sharedPref != null) {
			SharedPreferences.Editor editor	= sharedPref.edit();

			if (editor != null) {
				editor.putString(key, status.name());
				// commit() writes synchronously, so the status is persisted before the next step
				// on the worker thread reads it.
				editor.commit();
				}
			}
	}
}
