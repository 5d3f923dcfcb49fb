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
 * An IntentService that loads, expands and saves playlists one intent at a time on its worker
 * thread, reporting progress through a status persisted in shared preferences and through local
 * broadcasts.
 */
public class Audioplayer_1604083846_46e92eb702_PlaylistManager extends IntentService {
	
	// Fields
	
	/**
	 * The current playlist being managed. Clients retrieve the managed playlist from this
	 * member variable; broadcasts only carry the playlist id.
	 */
	private static Playlist currentPlaylist;

	/** The current operational state of the PlaylistManager. */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * The object providing local broadcasting services to this IntentService subclass and to
	 * clients of this subclass.
	 */
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Set when a cancel request arrives. It is checked before the results of loading or
	 * expanding a Playlist are reported.
	 */
	private volatile boolean cancelled;
	
	/** Handles loading and saving playlists. */
	private volatile Playlist.PlaylistLoader storage;

	/** Handles expanding playlists. */
	private volatile Playlist.PlaylistExpander expander;

	// Class methods

	/** Create a new intent to load a Playlist. */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent("com.soltazo.animals.Audioplayer_1604083846_46e92eb702.PlaylistManager.action.LOAD", null, context,	Audioplayer_1604083846_46e92eb702_PlaylistManager.class);
		intent.putExtra("com.soltazo.animals.PlaylistManager.extra.FILENAME", fileName);
		// A maximum age of zero makes loadPlaylist accept a stored playlist of any age; the
		// 86400000 ms (one day) default applies only when this extra is absent.
		intent.putExtra("com.soltazo.animals.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
		
	}
	
	/** Get the current PlaylistManager status as given from a shared preferences object. */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPref = contextWrapper.getSharedPreferences("com.soltazo.animals.Audioplayer_1604083846_46e92eb702.PlaylistManager", Context.MODE_PRIVATE);
		if ((sharedPref != null) && sharedPref.contains("STATUS")) {
			// valueOf throws if the stored string is not a PlaylistStatus name, so only names
			// written by persistStatus belong under this key.
			status = PlaylistStatus.valueOf(sharedPref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/** Get the action prefix for the PlaylistManager. **/
	public static String getActionPrefix() {
		return "com.soltazo.animals.Audioplayer_1604083846_46e92eb702.PlaylistManager.";
	}

	/** Set the Playlist instance being managed by this object. */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	// Instance methods

	/** Set the current PlaylistManager status. */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		// Each status change is committed synchronously so that readStatus in other components
		// sees it before the next step runs.
		persistStatus("STATUS", status);
	}
	
	/** 
	 * Create a SharedPreferences key-value pair to represent the current status of the 
	 * PlaylistManager. This status, stored in a SharedPreferences object with an 
	 * appropriate value for the label, communicates the current state of the 
	 * PlaylistManager to other components.
	 */
	private void persistStatus(String label, PlaylistStatus value) {
		SharedPreferences sharedPref = getSharedPreferences("com.soltazo.animals.Audioplayer_1604083846_46e92eb702.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPref != null) {
			SharedPreferences.Editor editor = sharedPref.edit();
			if (editor != null) {
				editor.putString(label, value.name());
				editor.commit();
			}

		}
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if ("com.soltazo.animals.Audioplayer_1604083846_46e92eb702.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra("com.soltazo.animals.PlaylistManager.extra.FILENAME");
				// When the extra is missing the limit is one day, 86400000 ms; a value of zero or
				// below disables the freshness check.
				final long freshnessDuration = intent.getLongExtra("com.soltazo.animals.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if ((fileName == null) || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				} else {
					// generate the playlist 
					final Playlist playlist = loadPlaylist(fileName, freshnessDuration);

					// if the process was cancelled while loading, stop
					if (cancelled || ((storage != null) && storage.isCancelled()) || 
							(expander != null) && (expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else if (playlist == null) {
						final Intent playlistNotLoadedIntent = new Intent();
						playlistNotLoadedIntent.setAction("com.soltazo.animals.Audioplayer_1604083846_46e92eb702.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");	
						playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);	
						// The status sent here is whatever loadPlaylist left, such as NOT_FOUND,
						// STALE or ERROR_LOADING, so receivers can tell why nothing was loaded.
						playlistNotLoadedIntent.putExtra("com.soltazo.animals.PlaylistManager.extra.STATUS", status.name());				
						playlistNotLoadedIntent.putExtra("com.soltazo.animals.PlaylistManager.extra.FILENAME", fileName);
						broadcastManager.sendBroadcast(playlistNotLoadedIntent);
					} else if (playlist != null) {
						if (playlist != null) {
							// broadcast that the Playlist has been loaded
							final Intent playlistLoadedIntent = new Intent();
							playlistLoadedIntent.setAction("com.soltazo.animals.Audioplayer_1604083846_46e92eb702.PlaylistManager.broadcast.PLAYLIST_LOADED");	
							playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);					
							// The playlist is stored before broadcasting because the broadcast
							// carries only the id and receivers fetch the playlist through
							// getCurrentPlaylist.
							setCurrentPlaylist(playlist);
							playlistLoadedIntent.putExtra("com.soltazo.animals.PlaylistManager.extra.FILENAME", fileName);
							playlistLoadedIntent.putExtra("com.soltazo.animals.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(playlistLoadedIntent);
						}
					}
				}
			} else if ("com.soltazo.animals.Audioplayer_1604083846_46e92eb702.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist oldPlaylist = currentPlaylist;	
				String playlistId = null;
				if (oldPlaylist != null) {
					playlistId = oldPlaylist.id;
					// A missing extra yields 0, and getStringArray throws for resource id 0, so
					// every expand intent must supply all four array ids.
					final int fileNamesResId = intent.getIntExtra("com.soltazo.animals.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titleResId = intent.getIntExtra("com.soltazo.animals.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.soltazo.animals.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.soltazo.animals.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String fileName = intent.getStringExtra("com.soltazo.animals.PlaylistManager.extra.FILENAME");
					// Saving happens only if the flag is set and the file name is not empty; a
					// null name still passes here and is rejected later in savePlaylist.
					final boolean iSaveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra("com.soltazo.animals.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);	

					// if the process was cancelled before expanding, stop
					Playlist newPlaylist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
						return;
					} else {
						if (oldPlaylist != null) {					
							// generate the new playlist
							final Resources resources = getResources();
							if (resources != null) {
								// other parameters for Playlist acquired from existing oldPlaylist instance							
								expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
								// generate the playlist 
								if (expander != null) {
									final String[] fileNamesArray = resources.getStringArray(fileNamesResId);;
									final String[] titlesArray = resources.getStringArray(titleResId);;
									final String[] descriptionsArray = resources.getStringArray(descriptionsResId);;
									final String[] trackTypesArray = resources.getStringArray(trackTypesResId);;
									expander.description = oldPlaylist.description;
									expander.category = oldPlaylist.category;
									expander.author = oldPlaylist.author;
									expander.artwork = oldPlaylist.artwork;
									newPlaylist = expander.addTracks(fileNamesArray, titlesArray, descriptionsArray, trackTypesArray).build();
								}
							}
						}
					}
					
					// if the process was cancelled while expanding, stop
					if ((expander != null) && (expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (newPlaylist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					} else if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(newPlaylist);
						if (newPlaylist != null) {
							// Send an intent to broadcast that a Playlist has been expanded in this thread
							final Intent playlistExpandedIntent = new Intent();
							playlistExpandedIntent.setAction("com.soltazo.animals.Audioplayer_1604083846_46e92eb702.PlaylistManager.broadcast.PLAYLIST_EXPANDED");	
							playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);					
							// The current playlist is replaced before the broadcast so receivers
							// reading getCurrentPlaylist see the expanded playlist.
							setCurrentPlaylist(newPlaylist);
							playlistExpandedIntent.putExtra("com.soltazo.animals.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
							broadcastManager.sendBroadcast(playlistExpandedIntent);
						} 
						
						// save this expanded Playlist, if needed
						if (iSaveAfterExpanding) {
							savePlaylist(newPlaylist, fileName);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					// With no current playlist there is nothing to expand, so the error carries
					// neither a file name nor an id.
					broadcastError(null, null);
				}		
			} else if ("com.soltazo.animals.Audioplayer_1604083846_46e92eb702.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra("com.soltazo.animals.PlaylistManager.extra.FILENAME"));
			} else if ("com.soltazo.animals.Audioplayer_1604083846_46e92eb702.PlaylistManager.action.CANCEL".equals(action)) {
				
			}
		}
    }
	
	/** Handle a cancel request as soon as it arrives, before queued intents are processed. */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel requests are handled here on the main thread because onHandleIntent runs queued
		// intents in order and would reach a cancel only after the current work finishes.
		if ((intent != null) && "com.soltazo.animals.Audioplayer_1604083846_46e92eb702.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			
			// if a delegate is currently loading a Playlist or expanding a Playlist then request its shut down
			if (storage != null) {
				// Setting the loader state lets the load path see isCancelled() and report
				// CANCELLED_LOADING.
				storage.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			
			// attempt to stop this service
			stopSelf();
		}
		// The cancel intent is still passed on and queued; the CANCEL branch of onHandleIntent
		// does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	/** Broadcast an error in the operations of PlaylistManager. */
	private void broadcastError(String fileName, String playlistId) {
		// send an intent to broadcast the current status together with the file name and playlist id, if known
		final Intent playlistErrorIntent = new Intent();
		playlistErrorIntent.setAction("com.soltazo.animals.Audioplayer_1604083846_46e92eb702.PlaylistManager.broadcast.ERROR");
		playlistErrorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		playlistErrorIntent.putExtra("com.soltazo.animals.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null) {
			playlistErrorIntent.putExtra("com.soltazo.animals.PlaylistManager.extra.FILENAME", fileName);
		}
		if (playlistId != null) {
			playlistErrorIntent.putExtra("com.soltazo.animals.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(playlistErrorIntent);
	}

	/** Save the target Playlist to local storage under the given name. */
	private void savePlaylist(Playlist playlist, String fileName) {
		// A null playlist or a null or empty file name falls through to ERROR_SAVING, as does an
		// IOException from write.
		if ((playlist != null) && (fileName != null) && !"".equals(fileName)) {
			// set the PlaylistManager status to "saving"
			setStatus(PlaylistStatus.SAVING);

			// save the Playlist to "disk"
			storage = new Playlist.PlaylistLoader(playlist);
			if (storage == null) {
				return;
			}
			try {
				storage.write(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				
				// broadcast that the current Playlist has been saved
				broadcastPlaylistSaved(fileName);
				// Returning here skips the error status and error broadcast below, which every
				// other path reaches.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}
	
	/** Broadcast that a Playlist has been saved under the given name. */
	private void broadcastPlaylistSaved(String fileName) {
		// Create an intent to send a signal that indicates the current Playlist has been saved.
		Intent playlistSavedIntent = new Intent();
		playlistSavedIntent.setAction("com.soltazo.animals.Audioplayer_1604083846_46e92eb702.PlaylistManager.broadcast.PLAYLIST_SAVED");
		playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);					
		playlistSavedIntent.putExtra("com.soltazo.animals.PlaylistManager.extra.FILENAME", fileName);

		// Fire off the intent to fire through all BroadcastReceivers that the current Playlist has been saved
		broadcastManager.sendBroadcast(playlistSavedIntent);		
	}
	
	/** Load the Playlist with the given name from local storage. */
	private Playlist loadPlaylist(String fileName, long freshnessDuration) {
		Playlist playlist = null;
		storage = new Playlist.PlaylistLoader();
		if (storage != null) {
			try {
				// acquire a new Playlist from "disk"
				final long nowMillisecs = System.currentTimeMillis();
				storage.read(this, fileName);
				if (!storage.isCancelled() && !storage.hasFailed()) {
					// if the stored Playlist is fresh enough then use it;
					final long freshness = nowMillisecs - storage.savedAtMillis;
					if ((freshnessDuration <= 0) || ((freshness >= 0) && (freshness <= freshnessDuration))) {
						playlist = storage.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						// if the stored Playlist is not fresh enough then report that it is stale
						setStatus(PlaylistStatus.STALE);
					}
				} else if (storage.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}	
		}
		return playlist;
	}


	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {	
		// While saving, the loader is left running so a write in progress is not cancelled by
		// shutdown.
		if (status != PlaylistStatus.SAVING) {
			// if a delegate is currently loading a Playlist or expanding a Playlist then request its shut down
			if ((storage != null) && 
					(storage.isPending() || storage.isRunning())) {
				storage.state = Playlist.PlaylistLoader.State.CANCELLED;
			}			
		}
		if ((expander != null) && 
				(expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}			

		super.onDestroy();
	}
	
	/** Return true if the background thread is currently expanding a Playlist. */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}
	
	/** Return true if the background thread is currently loading or expanding a Playlist. */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return ((status == PlaylistStatus.LOADING) || 
				(status == PlaylistStatus.EXPANDING));
	}

	/** Return true if the background thread is currently saving or expanding a Playlist. */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return ((status == PlaylistStatus.SAVING) || 
				(status == PlaylistStatus.EXPANDING));
	}
	
	/**
	 * Returns the playlist shared by all instances; it stays null until a load succeeds or
	 * setCurrentPlaylist is called.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/** 
	 * Default constructor.
	 */
	 public Audioplayer_1604083846_46e92eb702_PlaylistManager() {
		  super("Audioplayer_1604083846_46e92eb702_PlaylistManager");
	 }
}
