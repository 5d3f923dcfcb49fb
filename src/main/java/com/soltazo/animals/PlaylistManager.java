/*
 * Background IntentService that handles one intent at a time on its worker thread and reports each
 * outcome as a local broadcast. It loads a playlist from a file, expands the shared current
 * playlist from string-array resources, or saves it. Every status change goes through setStatus,
 * which also writes the status name to private shared preferences, so the static readStatus
 * helpers let other components check the latest status. A cancel intent is handled in
 * onStartCommand on the main thread, where it flags the running loader or expander through
 * volatile fields that the worker checks after each step. The loaded or expanded playlist is kept
 * in a static field that callers share.
 */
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

public class PlaylistManager extends IntentService {

	/**
	 * Mirrors the last value passed to setStatus; volatile because onDestroy reads it on the main
	 * thread while the worker writes it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Volatile so that the main thread, in onStartCommand and onDestroy, sees the loader that the
	 * worker created most recently.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Once set by a cancel intent, it stays true for the rest of this service instance's life.
	 */
	private volatile boolean cancelled; // whether the current operation was cancelled
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Static so the playlist outlives any one service instance; EXPAND and SAVE read it, and a
	 * successful LOAD or EXPAND replaces it.
	 */
	private static Playlist currentPlaylist;

	/**
	 * The string becomes the name of the IntentService worker thread.
	 */
	public PlaylistManager() {
	    super("Audioplayer_1604083831_fb9752af12_PlaylistManager");
	}

	/**
	 * Actions handled by onHandleIntent; CANCEL is acted on in onStartCommand instead.
	 */
	static final String ACTION_LOAD = "com.soltazo.animals.Audioplayer_1604083831_fb9752af12.PlaylistManager.action.LOAD";
	static final String ACTION_SAVE = "com.soltazo.animals.Audioplayer_1604083831_fb9752af12.PlaylistManager.action.SAVE";
	static final String ACTION_EXPAND = "com.soltazo.animals.Audioplayer_1604083831_fb9752af12.PlaylistManager.action.EXPAND";
	static final String ACTION_CANCEL = "com.soltazo.animals.Audioplayer_1604083831_fb9752af12.PlaylistManager.action.CANCEL";
	
	/**
	 * Local broadcast actions; NOT_LOADED and ERROR also carry EXTRA_STATUS holding the status
	 * name.
	 */
	static final String BROADCAST_PLAYLIST_LOADED = "com.soltazo.animals.Audioplayer_1604083831_fb9752af12.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.soltazo.animals.Audioplayer_1604083831_fb9752af12.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_SAVED = "com.soltazo.animals.Audioplayer_1604083831_fb9752af12.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_PLAYLIST_EXPANDED = "com.soltazo.animals.Audioplayer_1604083831_fb9752af12.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_ERROR = "com.soltazo.animals.Audioplayer_1604083831_fb9752af12.PlaylistManager.broadcast.ERROR";
	
	static final String EXTRA_FILENAME = "com.soltazo.animals.PlaylistManager.extra.FILENAME";
	static final String EXTRA_PLAYLIST_ID = "com.soltazo.animals.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.soltazo.animals.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_FILES_RES_ID = "com.soltazo.animals.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.soltazo.animals.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.soltazo.animals.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.soltazo.animals.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.soltazo.animals.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_STATUS = "com.soltazo.animals.PlaylistManager.extra.STATUS";
	
	/**
	 * Used only when a LOAD intent lacks EXTRA_MAX_AGE_MILLISECS; the product, 86,400,000, fits in
	 * an int before it widens to long.
	 */
	static final long DEFAULT_MAX_PLAYLIST_AGE = 24 * 60 * 60 * 1000; // use playlists that were retrieved up to one day ago
	
	static Intent loadIntent(final Context context, final String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A limit of 0 skips the age test in loadPlaylist, because that test runs only when the
		// limit is positive.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // no age limit
		return intent;
	}
	
	/**
	 * Returns null when nothing usable was read; by then status is STALE, NOT_FOUND or
	 * ERROR_LOADING, or the loader reported cancel without a status change.
	 */
	private Playlist loadPlaylist(final String filename, final long maxPlaylistAge) {
		Playlist playlist = null;
		
		// Stored in the field before reading, so a cancel from the main thread can reach this
		// loader while read is still running.
		playlistLoader = new Playlist.PlaylistLoader();
		PlaylistStatus newStatus = null;

		if (playlistLoader != null) {
			try {
				// Taken before reading, so the age compares the stored timestamp with the moment
				// loading began.
				final long startTime = System.currentTimeMillis();
				this.playlistLoader.read(this, filename);

				// A cancelled read returns null without changing status; onHandleIntent then sees
				// the cancel and reports CANCELLED_LOADING.
				if (this.playlistLoader.isCancelled() || this.playlistLoader.hasFailed()) {
					// nothing loaded
					if (this.playlistLoader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				}
				
				// Example: a start of 1,000,000 and a timestamp of 900,000 give an age of 100,000
				// ms, which the default limit of 86,400,000 accepts. A timestamp later than the
				// start gives a negative age and is refused as STALE.
				final long age = startTime - playlistLoader.timestamp;
				if (maxPlaylistAge > 0 && (age < 0 || age > maxPlaylistAge)) {
					// playlist too old, or its timestamp lies in the future
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				
				// Only a playlist that passed the age test gets here; AudioService is told before
				// onHandleIntent stores it as current and broadcasts.
				playlist = playlistLoader.createPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				
				AudioService.onPlaylistLoaded(playlist);
				
			} catch (final FileNotFoundException e) {
				// A missing file becomes NOT_FOUND, which onHandleIntent passes on in its
				// NOT_LOADED broadcast.
				newStatus = PlaylistStatus.NOT_FOUND;
			} catch (final IOException e) {
				e.printStackTrace();
				newStatus = PlaylistStatus.ERROR_LOADING;
			}
			
			// Set after the try, so either exception path records exactly one status.
			if (newStatus != null) {
				setStatus(newStatus);
			}
		}
		
		return playlist;
	}
	
	// returns the status of the most recent operation
	static PlaylistStatus readStatus(final ContextWrapper context) {
		
		// Stays UNKNOWN when no operation has ever stored a status in these preferences.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Same preferences name and key that saveStatus writes, so any component reads the status
		// the worker last committed.
		final SharedPreferences preferences = context.getSharedPreferences("com.soltazo.animals.Audioplayer_1604083831_fb9752af12.PlaylistManager", Context.MODE_PRIVATE);
		
		if (preferences != null && preferences.contains("STATUS")) {
			status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}
	
	static boolean isExpanding(final ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Prefix shared by every ACTION_ and BROADCAST_ constant above, so it can match all of them.
	 */
	public static String getActionPrefix() {
		return "com.soltazo.animals.Audioplayer_1604083831_fb9752af12.PlaylistManager.";
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		 PlaylistManager.currentPlaylist = playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();		
		// Created before any intent is handled, since every outcome is sent through this manager.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// a load or expand operation might still be running
		if (this.status != PlaylistStatus.SAVING && this.playlistLoader != null && (this.playlistLoader.isLoadingLocal() || this.playlistLoader.isLoadingRemote())) {
			this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; // notify loader that it has been cancelled
		}
		if (this.playlistExpander != null && (this.playlistExpander.isExpanding() || this.playlistExpander.isMatching())) {
			this.playlistExpander.cancel(); // notify expander that it has been cancelled
		}
		super.onDestroy();
	}
	
	/**
	 * The IntentService calls this method from the default worker thread with
	 * the intent that started the service. When this method returns, IntentService
	 * stops the service, as appropriate.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent == null) {
			return;
		}
		
		final String action = intent.getAction();
		
		if (ACTION_LOAD.equals(action)) {
			// LOADING is stored first so isLoadingOrExpanding reports true for the whole load.
			setStatus(PlaylistStatus.LOADING);
			
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A missing extra falls back to the one-day default; loadIntent always sets 0.
			final long maxPlaylistAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_PLAYLIST_AGE);
			
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			final Playlist playlist = loadPlaylist(filename, maxPlaylistAge);
			
			// A cancel outranks any result, so a playlist loaded just before the cancel is dropped
			// and never stored as current.
			if (cancelled || (this.playlistLoader != null && this.playlistLoader.isCancelled()) || (this.playlistExpander != null && this.playlistExpander.isCancelled())) {
				// interrupted by user
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			// The status sent here is whatever loadPlaylist left behind: STALE, NOT_FOUND or
			// ERROR_LOADING.
			if (playlist == null) {
				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);				
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				this.broadcastManager.sendBroadcast(broadcastIntent);
				
				return;
			}
			

			if (playlist != null) {
				// loading finished successfully
				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);				
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

				// Stored before the broadcast so receivers can fetch it through
				// getCurrentPlaylist.
				PlaylistManager.currentPlaylist = playlist;
				
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				
				this.broadcastManager.sendBroadcast(broadcastIntent);
			
			}

		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			
			final Playlist currentPlaylist = getCurrentPlaylist();
			
			if (currentPlaylist != null) {
				final String playlistId = currentPlaylist.id;
				// All four ids are required; with the default 0, getStringArray throws
				// Resources.NotFoundException.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				final boolean saveAfterExpanding;
				Playlist expandedPlaylist = null;
				
				// An empty file name turns saving off. A null name keeps the extra's value, and
				// savePlaylist then reports ERROR_SAVING.
				if ("".equals(fileName)) {
					saveAfterExpanding = false;
				} else {
					saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				}
				// A cancel that arrived before expansion began stops here and leaves the current
				// playlist unchanged.
				if (cancelled) {
					expandedPlaylist = null;
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylist.id);
					return;
				} else if (currentPlaylist != null) {
					final Resources resources = getResources();
					
					if (resources != null && (this.playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title)) != null) {
						final String[] fileNames = resources.getStringArray(filesResId);
						final String[] titles = resources.getStringArray(titlesResId);
						final String[] descriptions = resources.getStringArray(descriptionsResId);
						final String[] trackTypeStrings = resources.getStringArray(trackTypesResId);
										
						final Playlist.PlaylistExpander playlistExpander = this.playlistExpander;
						// Copies the metadata that the constructor does not take, so the expanded
						// playlist keeps the creator, info, annotation and image.
						playlistExpander.creator = currentPlaylist.creator;
						playlistExpander.info = currentPlaylist.info;
						playlistExpander.annotation = currentPlaylist.annotation;
						playlistExpander.image = currentPlaylist.image;
						expandedPlaylist = playlistExpander.expand(fileNames, titles, descriptions, trackTypeStrings).toPlaylist();
					}
				}
				
				// Checked after expand returns, since a cancel during expansion can still yield a
				// result, which must not replace the current playlist.
				if (this.playlistExpander != null && this.playlistExpander.isCancelled()) { // check if interrupted by user
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				if (expandedPlaylist != null) {
					// EXPANDED is stored before AudioService and the receivers learn of the new
					// playlist.
					setStatus(PlaylistStatus.EXPANDED);						
					AudioService.onPlaylistExpanded(expandedPlaylist);
					
					// broadcast successful expansion of playlist
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

					PlaylistManager.currentPlaylist = expandedPlaylist;
										
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					
					this.broadcastManager.sendBroadcast(broadcastIntent);
					
					
					// Saving runs in the same worker call, so the status moves on to SAVING and
					// then SAVED or ERROR_SAVING, and a SAVED broadcast follows the EXPANDED one.
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, fileName);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
				
			} else {
				// no playlist to expand
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Saves whatever playlist is current at this moment; if that is null, the result is
			// ERROR_SAVING.
			final Playlist playlist = getCurrentPlaylist();
			
			savePlaylist(playlist, filename);
		}
	}
	
	private void savePlaylist(final Playlist playlist, final String filename) {
		
		// A null playlist, a null filename and an empty filename all fall through to ERROR_SAVING.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// The loader that wraps the playlist also acts as the writer. It is stored in the
			// field, and onDestroy leaves it alone while the status is SAVING.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			
			if (playlistLoader == null) {
				return;
			}
			try {
				this.playlistLoader.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				
				// broadcast successful saving of playlist
				broadcastPlaylistSaved(filename);
				return;
				
			} catch (final IOException e) {
				e.printStackTrace();
			}
		}

		// Reached after invalid input, or after write throws an IOException.
		setStatus(PlaylistStatus.ERROR_SAVING);
		
		broadcastError(filename, null);
	}
	
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// Runs on the main thread as soon as the intent arrives, instead of waiting behind the
		// operation the worker is busy with.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			this.cancelled = true;
			if (this.playlistLoader != null) {
				this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; // stop the loader
			}
			if (this.playlistExpander != null) {
				this.playlistExpander.cancel(); // stop the expander
			}
			// Stopping the service leads to onDestroy, which flags anything still active once
			// more.
			stopSelf();
		}
		
		// The cancel intent is still queued, but onHandleIntent ignores it because no action
		// branch matches.
		return super.onStartCommand(intent, flags, startId);
	}	
	
	private void setStatus(final PlaylistStatus newStatus) {
		this.status = newStatus;
		// commit writes synchronously, so readStatus in another component sees each change at
		// once.
		saveStatus("STATUS", this.status);
	}
	
	private void saveStatus(final String key, final PlaylistStatus status) {
		final SharedPreferences preferences = this.getSharedPreferences("com.soltazo.animals.Audioplayer_1604083831_fb9752af12.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}	
	
	private void broadcastPlaylistSaved(final String fileName) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		
		this.broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastError(final String fileName, final String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);				
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers learn from the status name which failure or cancel occurred; every caller sets
		// the status just before this call.
		broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
		
		// Each extra is added only when known, so receivers must treat both as optional.
		if (fileName != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		}
		
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		this.broadcastManager.sendBroadcast(broadcastIntent);
	}

}
