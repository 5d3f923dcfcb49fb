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
 * This service performs the loading, saving and playlist expanding for
 * the AudioPlayer class.
 * 
 */
public class Audioplayer_1604083843_94614303a2_PlaylistManager extends IntentService {
	
	/**
	 * Static, so it outlives each service instance and is shared by every caller in the process;
	 * only the worker thread and the static setter write it.
	 */
	private static Playlist lastPlaylist = null;
	
	
	/**
	 * Creates the service and names its worker thread.
	 */
	public Audioplayer_1604083843_94614303a2_PlaylistManager() {
		// The name is given to the single worker thread, so intents are handled one at a time in
		// arrival order.
		super("Audioplayer_1604083843_94614303a2_PlaylistManager");
	}
	
	
	/** Prefix for values in intents consumed */
	public static final String ACTION_PREFIX =
		"com.soltazo.animals.Audioplayer_1604083843_94614303a2.PlaylistManager.";
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	// Name of the preferences file and the key the status is stored under.
	private static final String PREFS_NAME =
		"com.soltazo.animals.Audioplayer_1604083843_94614303a2.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	
	// The following are keys for intent extras.
	
	protected static final String I_STATUS = "com.soltazo.animals.PlaylistManager.extra.STATUS";
	/**
	 * Extras are keyed by these strings on both the sending and the handling side, so renaming one
	 * breaks callers that build intents by hand.
	 */
	protected static final String I_FILENAME = "com.soltazo.animals.PlaylistManager.extra.FILENAME";
	protected static final String I_PLAYLIST_ID = "com.soltazo.animals.PlaylistManager.extra.PLAYLIST_ID";
	protected static final String I_FILES_RES_ID = "com.soltazo.animals.PlaylistManager.extra.FILES_RES_ID";
	protected static final String I_TITLES_RES_ID = "com.soltazo.animals.PlaylistManager.extra.TITLES_RES_ID";
	protected static final String I_DESCRIPTIONS_RES_ID = "com.soltazo.animals.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	protected static final String I_TRACK_TYPES_RES_ID = "com.soltazo.animals.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	protected static final String I_MAX_AGE_MILLISECS = "com.soltazo.animals.PlaylistManager.extra.MAX_AGE_MILLISECS";
	protected static final String I_SAVE_AFTER_EXPANDING = "com.soltazo.animals.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	protected static final String I_ACTION_LOAD = "com.soltazo.animals.Audioplayer_1604083843_94614303a2.PlaylistManager.action.LOAD";
	protected static final String I_ACTION_EXPAND = "com.soltazo.animals.Audioplayer_1604083843_94614303a2.PlaylistManager.action.EXPAND";
	protected static final String I_ACTION_SAVE = "com.soltazo.animals.Audioplayer_1604083843_94614303a2.PlaylistManager.action.SAVE";
	protected static final String I_ACTION_CANCEL = "com.soltazo.animals.Audioplayer_1604083843_94614303a2.PlaylistManager.action.CANCEL";
	
	// The class that will handle the Intent of loading a playlist.
	private static final Class<?> INTENT_CLASS = Audioplayer_1604083843_94614303a2_PlaylistManager.class;
	
	/**
	 * Creates and returns an Intent for loading a playlist with the given filename.
	 * 
	 * @param context The context of the application.
	 * @param filename The filename of the playlist to load.
	 * @return The Intent for loading the playlist.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(
				context,
				INTENT_CLASS);
		intent.setAction(I_ACTION_LOAD);
		intent.putExtra(I_FILENAME, filename);
		// A maximum age of zero disables the staleness check.
		intent.putExtra(I_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}
	
	/**
	 * Returns the last loaded or expanded playlist. May be obsolete.
	 * 
	 * @return The last loaded or expanded playlist.
	 */
	static Playlist getLastPlaylist() {
		return lastPlaylist;
	}
	
	/**
	 * Replaces the last loaded or expanded playlist.
	 * 
	 * @param playlist The playlist to keep.
	 */
	static void setLastPlaylist(Playlist playlist) {
		lastPlaylist = playlist;
	}
	
	/**
	 * Scans the preferences and returns a status indicating the progress of
	 * loading, saving, or expanding.
	 * 
	 * @param context The context of the application.
	 * @return The status of progress.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		// Status is kept in a private preferences file.
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		// A missing key leaves UNKNOWN; a stored name that is not a PlaylistStatus constant makes
		// valueOf throw IllegalArgumentException.
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			// Contains a STATUS key; read the value.
			result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS,
					PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	
	/**
	 * Scans the preferences to determine if expanding is in progress.
	 * 
	 * @param context The context of the application.
	 * @return A value indicating whether expanding is in progress.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Scans the preferences to determine if loading or expanding is in progress.
	 * 
	 * @param context The context of the application.
	 * @return A value indicating whether loading or expanding is in progress.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context); 
		return (status == PlaylistStatus.LOADING) ||
		(status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Scans the preferences to determine if saving or expanding is in progress.
	 * 
	 * @param context The context of the application.
	 * @return A value indicating whether saving or expanding is in progress.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context); 
		return (status == PlaylistStatus.SAVING) ||
			(status == PlaylistStatus.EXPANDING);
	}
	
	
	

	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * writes these on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	
	private volatile Playlist.PlaylistExpander expander;
	
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Once set it is never cleared, so every later load or expand in this instance reports as
	 * cancelled.
	 */
	private volatile boolean cancelled;
	
	/** 
	 * The broadcast manager for sending local broadcasts upon completion.
	 */
	private LocalBroadcastManager broadcastManager;
	

	
	/**
	 * Put the status into the preferences file as a string.
	 * 
	 * @param key The preferences key.
	 * @param stat The status to store.
	 */
	private void putStatus(String key, PlaylistStatus stat) {
		
		// Status is kept in a private preferences file.
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, stat.name());
				// commit writes synchronously, so readStatus on another thread sees the new value
				// as soon as this returns.
				editor.commit();
			}
		}
	}
	
	/**
	 * Sets the status and stores it in the preferences file as a string.
	 * 
	 * @param stat The status to set.
	 */
	private void setStatus(PlaylistStatus stat) {
		// The field feeds the I_STATUS extra of error broadcasts; the preference is what the
		// static readers see.
		status = stat;
		putStatus(PREF_STATUS, stat);
	}
	
	

	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(I_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Sends intent to broadcast that an operation failed or was cancelled.
	 */
	private void broadcastError(String filename, String playlistID) {

		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reports the status current at send time, so the caller must call setStatus before this.
		intent.putExtra(I_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(I_FILENAME, filename);
		}
		if (playlistID != null) {
			intent.putExtra(I_PLAYLIST_ID, playlistID);
		}
			
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Does the work to save a playlist.  Will be invoked either directly or
	 * from an intent.  If no playlist or filename is given, an error is sent
	 * by Intent broadcast.
	 * 
	 * @param playlist The playlist to save.
	 * @param filename The filename to save it as.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		
		// An empty filename is rejected like null, giving ERROR_SAVING with no file written.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		this.setStatus(PlaylistStatus.SAVING);
		// Create a new loader just so we have something that can save.
		this.loader = new Playlist.PlaylistLoader(playlist);
		boolean saved = this.loader != null;
		if (saved) {
			try {
				this.loader.save(this, filename);
				this.setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				// Broadcasted completion already if successful.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached only when save threw IOException; success returns early above.
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
		
	/**
	 * Unless saving, cancel a loading task that is still in progress.  If
	 * expanding is in progress as well, cancel that too.
	 */
	@Override
	public void onDestroy() {
		
		// A save in progress is allowed to finish even when the service is destroyed.
		if (status != PlaylistStatus.SAVING) {
			if (this.loader != null && (this.loader.isPending() ||
					this.loader.isRunning())) {
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (this.expander != null && (this.expander.isPending() ||
				this.expander.isRunning())) {
			// Try to cancel its work.
			this.expander.cancel();
		}
		super.onDestroy();
	}
	
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			final Intent broadcastIntent = new Intent();
			
			if (I_ACTION_LOAD.equals(action)) {
				// Status is written before the filename check, so an empty-filename request still
				// passes through LOADING before ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
					final String filename = intent.getStringExtra(I_FILENAME);
					
					// Read the maximum age.
					final long ageLimit = intent.getLongExtra(I_MAX_AGE_MILLISECS,
							86400000L);
					
					if (filename != null && !"".equals(filename)) {
						Playlist loaded = loadPlaylist(filename, ageLimit);
						// It is possible that loading was cancelled and is no longer
						// allowed.
						if (this.cancelled || (this.loader != null && this.loader.isCancelled()) ||
								(this.expander != null && this.expander.isCancelled())) {
							setStatus(PlaylistStatus.CANCELLED_LOADING);
							broadcastError(filename, null);
						} else {
							if (loaded != null) {
								if (loaded != null) {
									broadcastIntent.setAction(getActionPrefix() +
											"broadcast.PLAYLIST_LOADED");
									broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
									// The cached playlist is replaced only on success, so a failed
									// load keeps the previous one for a later expand or save.
									lastPlaylist = loaded;
									broadcastIntent.putExtra(I_FILENAME, filename);
									broadcastIntent.putExtra(I_PLAYLIST_ID, loaded.playlistId);
									broadcastManager.sendBroadcast(broadcastIntent);
								}
							} else {
								// Not loaded; the status was set while loading.
								broadcastIntent.setAction(getActionPrefix() +
										"broadcast.PLAYLIST_NOT_LOADED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Carries the status loadPlaylist left, such as NOT_FOUND, STALE
								// or ERROR_LOADING.
								broadcastIntent.putExtra(I_STATUS, status.name());
								broadcastIntent.putExtra(I_FILENAME, filename);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
						}
				} else {
					// No filename was given.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				
			} else if (I_ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// This action requires that a playlist already be loaded.
				Playlist basePlaylist = lastPlaylist;
				if (basePlaylist != null) {
					final String basePlaylistID = basePlaylist.playlistId;
					// A missing resource id stays 0, and getStringArray throws
					// Resources.NotFoundException for it.
					final int filesID = intent.getIntExtra(I_FILES_RES_ID, 0);
					final int titlesID = intent.getIntExtra(I_TITLES_RES_ID, 0);
					final int descriptionsID = intent.getIntExtra(I_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesID = intent.getIntExtra(I_TRACK_TYPES_RES_ID, 0);					
					final String resultFilename = intent.getStringExtra(I_FILENAME);
					// A null filename passes this test when saving is requested; savePlaylist then
					// rejects it with ERROR_SAVING.
					final boolean saveIt = !"".equals(resultFilename) &&
						intent.getBooleanExtra(I_SAVE_AFTER_EXPANDING, false);
					
					Playlist expanded = null;
					if (this.cancelled) {
						// Don't do it.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.playlistId);
						return;
					} else if (basePlaylist != null) {
						Resources resources = this.getResources();
						if (resources != null) {
							this.expander = new Playlist.PlaylistExpander(
									basePlaylist.playlistId,
									basePlaylist.description);
						if (this.expander != null) {
							String[] files = resources.getStringArray(filesID);
							String[] titles = resources.getStringArray(titlesID);
							String[] descriptions = resources.getStringArray(descriptionsID);
							String[] trackTypes = resources.getStringArray(trackTypesID);
							this.expander.albumArtist = basePlaylist.albumArtist;
							this.expander.albumTitle = basePlaylist.albumTitle;
							this.expander.compilationAlbumArtist = basePlaylist.compilationAlbumArtist;
							this.expander.copyrightLine = basePlaylist.copyrightLine;
							expanded = this.expander.expand(files, titles, descriptions, trackTypes).getResult();
							}
						}
					}
					
					// A single test for both cases.
					if (this.expander != null && this.expander.isCancelled()) {
						// It was cancelled prior to finishing 
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylistID);
					} else {
						if (expanded != null) {
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.playlistExpanded(expanded);
							if (expanded != null) {
								broadcastIntent.setAction(getActionPrefix() +
										"broadcast.PLAYLIST_EXPANDED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The expanded playlist replaces the base as the cached playlist,
								// so a later expand starts from it.
								lastPlaylist = expanded;
								broadcastIntent.putExtra(I_PLAYLIST_ID, expanded.playlistId);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
							if (saveIt) {
								savePlaylist(expanded, resultFilename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, basePlaylistID);
						}
					}
				} else {
					// There was no playlist loaded.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
					
			} else if (I_ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			} else if (I_ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves the cached playlist; with none loaded this gives ERROR_SAVING.
				savePlaylist(lastPlaylist, intent.getStringExtra(I_FILENAME));
			}
		}
	}
	
	
	/**
	 * Depending on the action in the intent, actions may be cancelled or set
	 * in motion.
	 * 
	 * @param intent The intent that initiated this startup.
	 * @param flags Flags for the startup, may be 0.
	 * @param startId A unique integer representing this specific request to start.
	 * 
	 * @return The return can be START_STICKY, START_NOT_STICKY,
	 * START_REDELIVER_INTENT, START_STICKY_COMPATIBILITY.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (I_ACTION_CANCEL.equals(action)) {
				// Kill current loading or expanding.
				this.cancelled = true;
				if (this.loader != null) {
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}
				this.stopSelf();
			}
			
		}
		// Cancel intents are still queued for onHandleIntent, where they do nothing.
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Called by the system when the service is created.  Set up needed
	 * members.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	
	
	/**
	 * Load the playlist from the file with the given filename if it exists.
	 * 
	 * @param filename the name of the file to load.
	 * @param ageLimitMilliseconds the maximum age of the file; zero or less
	 * disables the check.
	 * @return The loaded playlist.
	 */
	private Playlist loadPlaylist(String filename, long ageLimitMilliseconds) {
		Playlist playlist = null;
		this.loader = new Playlist.PlaylistLoader();
		boolean loaded = this.loader != null;
				
		if (loaded) {
			try {
				// Load it from the file.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (this.loader.isCancelled() || this.loader.hasFailed()) {
					// It has been cancelled or it has an error.  Exit.
					if (this.loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				}
				
				long age = now - loader.timestamp;
				
				// A negative age, meaning a timestamp in the future, is treated as stale.
				if (ageLimitMilliseconds <= 0 || (age >= 0 && age <= ageLimitMilliseconds)) {
					playlist = this.loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.playlistLoaded(playlist);
				} else {
					// Report that the playlist was too old.
					setStatus(PlaylistStatus.STALE);
					// Returns null; the STALE status tells the caller why.
					return playlist;
				}
			} catch (FileNotFoundException e) {
				// Must stay before the IOException catch, since FileNotFoundException is a
				// subclass and would otherwise be reported as ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	

}
