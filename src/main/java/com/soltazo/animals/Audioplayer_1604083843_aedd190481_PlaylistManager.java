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
 * Background service that loads, expands and saves playlists and reports
 * the results through local broadcasts.
 */
public class Audioplayer_1604083843_aedd190481_PlaylistManager extends IntentService {

	/**
	 * Actions start with getPrefix(), so a receiver can match any of them by that prefix.
	 */
	public static final String
		ACTION_LOAD = 
			"com.soltazo.animals.Audioplayer_1604083843_aedd190481.PlaylistManager.action.LOAD",
		ACTION_EXPAND = 
			"com.soltazo.animals.Audioplayer_1604083843_aedd190481.PlaylistManager.action.EXPAND",
		ACTION_SAVE = 
			"com.soltazo.animals.Audioplayer_1604083843_aedd190481.PlaylistManager.action.SAVE",
		ACTION_CANCEL = 
			"com.soltazo.animals.Audioplayer_1604083843_aedd190481.PlaylistManager.action.CANCEL";
	public static final String
		EXTRA_FILENAME = 
			"com.soltazo.animals.PlaylistManager.extra.FILENAME",
		EXTRA_PLAYLIST_ID = 
			"com.soltazo.animals.PlaylistManager.extra.PLAYLIST_ID",
		EXTRA_MAX_AGE_MILLISECS =
			"com.soltazo.animals.PlaylistManager.extra.MAX_AGE_MILLISECS",
		EXTRA_FILES_RES_ID = 
			"com.soltazo.animals.PlaylistManager.extra.FILES_RES_ID",
		EXTRA_TITLES_RES_ID = 
			"com.soltazo.animals.PlaylistManager.extra.TITLES_RES_ID",
		EXTRA_DESCRIPTIONS_RES_ID = 
			"com.soltazo.animals.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
		EXTRA_TRACK_TYPES_RES_ID = 
			"com.soltazo.animals.PlaylistManager.extra.TRACK_TYPES_RES_ID",
		EXTRA_SAVE_AFTER_EXPANDING = 
			"com.soltazo.animals.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
		EXTRA_STATUS =
			"com.soltazo.animals.PlaylistManager.extra.STATUS";
	/**
	 * Receivers get these through LocalBroadcastManager, so only components in this process see
	 * them.
	 */
	public static final String
		BROADCAST_PLAYLIST_LOADED = 
			"com.soltazo.animals.Audioplayer_1604083843_aedd190481.PlaylistManager.broadcast.PLAYLIST_LOADED",
		BROADCAST_PLAYLIST_NOT_LOADED = 
			"com.soltazo.animals.Audioplayer_1604083843_aedd190481.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",
		BROADCAST_PLAYLIST_SAVED = 
			"com.soltazo.animals.Audioplayer_1604083843_aedd190481.PlaylistManager.broadcast.PLAYLIST_SAVED",
		BROADCAST_PLAYLIST_EXPANDED = 
			"com.soltazo.animals.Audioplayer_1604083843_aedd190481.PlaylistManager.broadcast.PLAYLIST_EXPANDED",
		BROADCAST_ERROR = 
			"com.soltazo.animals.Audioplayer_1604083843_aedd190481.PlaylistManager.broadcast.ERROR";
	private static final String 
		PREFS_NAME =
			"com.soltazo.animals.Audioplayer_1604083843_aedd190481.PlaylistManager",
		PREF_KEY_STATUS = "STATUS";

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * uses these on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Static, so it is shared by every instance in the process and lost when the process is
	 * recreated.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Once set, this is never cleared, so every later load or expand handled by this instance
	 * reports cancellation.
	 */
	private volatile boolean cancelRequested;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * An IntentService must always have a constructor that calls the super
	 * constructor. The string supplied is used to name the worker thread, which
	 * is important only for debugging.
	 */
	public Audioplayer_1604083843_aedd190481_PlaylistManager() {
		super("Audioplayer_1604083843_aedd190481_PlaylistManager");
	}
	
	/**
	 * Creates an intent for loading a playlist
	 * @param context The context to use to create the intent
	 * @param filename The filename of the playlist
	 * @return the intent
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1604083843_aedd190481_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// maximum age 0 = any age
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * @return the prefix shared by this service's actions and broadcasts
	 */
	public static String getPrefix() {
		return "com.soltazo.animals.Audioplayer_1604083843_aedd190481.PlaylistManager.";
	}

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * Returns the status stored in shared preferences as an enum
	 * @param context The context to use when retrieving the preferences
	 * @return Status enum
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Status is kept in preferences so that callers without a reference to the service can
		// query it.
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREF_KEY_STATUS)) {
				// valueOf throws if the stored name no longer matches a PlaylistStatus constant,
				// for example after one is renamed.
				status = PlaylistStatus.valueOf(prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	/**
	 * Stores the status in shared preferences
	 * @param status The status to store as an enum
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus(PREF_KEY_STATUS, status);
	}
	
	private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so a reader calling getStatus right after setStatus
				// sees the new value.
				editor.commit();
			}
		}
	}
	
	/**
	 * Makes the loaded playlist the current one and announces it.
	 * @param filename The file the playlist was loaded from
	 * @param playlist The loaded playlist
	 */
	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The current playlist is replaced before the broadcast, so receivers calling
		// getCurrentPlaylist already get the new one.
		currentPlaylist = playlist;
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		localBroadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Makes the expanded playlist the current one and announces it.
	 * @param playlist The expanded playlist
	 */
	private void broadcastPlaylistExpanded(Playlist playlist) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		currentPlaylist = playlist;
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		localBroadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Get the previously loaded playlist.
	 * Warning: a null value may be returned even if a playlist has previously been loaded
	 * if the container process has been recreated.
	 * @return the current playlist, or null
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Sets the playlist currently in use.
	 * Warning: pass by reference
	 * @param playlist The playlist to use
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		Audioplayer_1604083843_aedd190481_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * @param context The context to use
	 * @return true if expanding
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * @param context The context to use
	 * @return true if loading or expanding
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING);
	}

	/**
	 * @param context The context to use
	 * @return true if saving or expanding
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onDestroy() {
		// A loader used for saving is not cancelled, so a save in progress can finish while the
		// service is destroyed.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null) {
				if (playlistLoader.isRunning() || playlistLoader.isWaiting()) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}

		if (playlistExpander != null) {
			if (playlistExpander.isRunning() || playlistExpander.isWaiting()) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * The IntentService calls this method from the default worker thread with
	 * the intent that started the service. When this method returns,
	 * IntentService stops the service, as appropriate.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		Intent resultIntent;
		
		// Ignore a missing intent
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// default maximum age is one day
				final long maxAgeMillis = 
					intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

				Playlist playlist = null;
				// Validate the filename
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked before the result, so a playlist loaded just before
					// the cancel is still reported as cancelled and never broadcast as loaded.
					if (cancelRequested
							|| (playlistLoader != null && playlistLoader.isCancelled())
							|| (this.playlistExpander != null && this.playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null) {
						// successful
						broadcastPlaylistLoaded(filename, playlist);
					}
					else {
						// Stale, missing and unreadable files all end here, and the receiver tells
						// them apart by EXTRA_STATUS.
						resultIntent = new Intent();
						resultIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
				        // Puts the status into the Intent
						resultIntent.putExtra(EXTRA_STATUS, status.name());
				        // Puts the data into the Intent
				        resultIntent.putExtra(EXTRA_FILENAME, filename);
				        localBroadcastManager.sendBroadcast(resultIntent);
					}
				}
				
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Work on the playlist that is current when the expansion starts
				final Playlist playlistToExpand = currentPlaylist;
				if (playlistToExpand != null) {
					// The expanded playlist keeps the identity of the original
					final String id = playlistToExpand.id;
					Playlist playlist = null;
					// Get the extras
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descsResId =
						intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId =
							intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					final boolean saveAfterExpanding = 
						("".equals(filename) ? false
							: intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					if (cancelRequested) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
						return;
					}
					else {
						final Resources res = getResources();
						if (res != null) {
							playlistExpander = 
								new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
							if (playlistExpander != null) {
								final String[] files = res.getStringArray(filesResId),
										titles = res.getStringArray(titlesResId),
										descs = res.getStringArray(descsResId),
										trackTypes = res.getStringArray(trackTypesResId);
								final Playlist.PlaylistExpander expander = playlistExpander;
								expander.folder = playlistToExpand.folder;
								expander.file = playlistToExpand.file;
								expander.domain = playlistToExpand.domain;
								expander.domainTypeIndex = playlistToExpand.domainTypeIndex;
								playlist =
									expander.addTracks(files, titles, descs, trackTypes).build();
							}
						}
					}
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					}
					else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.updatePlaylist(playlist);
						if (playlist != null) {
							broadcastPlaylistExpanded(playlist);
						}
						
						if (saveAfterExpanding) {
							// savePlaylist sets its own status, so a saved expansion ends as SAVED
							// or ERROR_SAVING, not EXPANDED.
							savePlaylist(playlist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}

			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
		}
	}

	/**
	 * Cancellations are acted on here, before the intent is queued
	 * for the worker thread.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Take action immediately for cancellations
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// Set here on the main thread so the worker thread sees it while it is still handling
			// an earlier intent.
			cancelRequested = true;
			if (playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}
		// The cancel intent is still queued, but onHandleIntent matches no branch for it and
		// ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				long time = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				
				// If reloading the playlist was cancelled then leave the existing
				// playlist untouched and return fast.
				if (!playlistLoader.isCancelled() && !playlistLoader.isStopped()) {
					// The start time is taken before load, so a long load does not count toward
					// the file's age. A negative age, meaning modified in the future, is rejected
					// unless any age is accepted.
					long elapsedMillis = time - playlistLoader.lastModified;
					// a maximum age of zero or less accepts any age
					if (maxAgeMillis <= 0
							|| (elapsedMillis >= 0
								&& elapsedMillis <= maxAgeMillis)) {
						playlist = playlistLoader.buildPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// Only fresh playlists reach AudioService, and stale or failed loads leave
						// its playlist unchanged.
						AudioService.setPlaylist(playlist);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (playlistLoader.isStopped()) {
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

	/**
	 * Saves a playlist to the given file.
	 * @param playlist The playlist to save
	 * @param filename The file to save it to
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			// Reusing playlistLoader lets a cancel during a save reach this loader, although
			// onDestroy leaves it running.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this,
							filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

}
