/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * reporting each outcome as a local broadcast. Progress is recorded as a PlaylistStatus in
 * SharedPreferences, so other components can query it through readStatus and the is... helpers. A
 * load reads a file through PlaylistLoader, rejects copies that are too old, and stores the result
 * in the static loadedPlaylist. An expand builds a new playlist from four string-array resources
 * using the loaded playlist's settings, and a save writes loadedPlaylist to a file, so both need
 * an earlier load or a call to setLoadedPlaylist. A cancel is handled on the main thread in
 * onStartCommand by flagging the volatile fields that the worker checks.
 */
package com.soltazo.animals;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.soltazo.animals.Playlist.PlaylistExpander;
import com.soltazo.animals.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1604083835_2ab7126a15_PlaylistManager extends IntentService {

	/**
	 * onStartCommand acts on CANCEL as soon as it arrives; its queued copy still reaches
	 * onHandleIntent, where it does nothing.
	 */
	private static final String ACTION_LOAD = 
			"com.soltazo.animals.Audioplayer_1604083835_2ab7126a15.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = 
			"com.soltazo.animals.Audioplayer_1604083835_2ab7126a15.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND = 
			"com.soltazo.animals.Audioplayer_1604083835_2ab7126a15.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = 
			"com.soltazo.animals.Audioplayer_1604083835_2ab7126a15.PlaylistManager.action.CANCEL";
		
	private static final String BROADCAST_BASE = 
			"com.soltazo.animals.Audioplayer_1604083835_2ab7126a15.PlaylistManager.broadcast.";
	private static final String BROADCAST_PLAYLIST_SAVED =
			BROADCAST_BASE + "PLAYLIST_SAVED";	
	private static final String BROADCAST_PLAYLIST_EXPANDED =
			BROADCAST_BASE + "PLAYLIST_EXPANDED";	
	private static final String BROADCAST_PLAYLIST_LOADED =
			BROADCAST_BASE + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED =
			BROADCAST_BASE + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ERROR =
			BROADCAST_BASE + "ERROR";
	
	private static final String EXTRA_FILENAME =
			"com.soltazo.animals.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS =
			"com.soltazo.animals.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID =
			"com.soltazo.animals.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID =
			"com.soltazo.animals.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
			"com.soltazo.animals.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.soltazo.animals.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.soltazo.animals.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.soltazo.animals.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Carries the PlaylistStatus name in error and not-loaded broadcasts.
	 */
	private static final String EXTRA_STATUS =
			"com.soltazo.animals.PlaylistManager.extra.STATUS";
	// Filename for SharedPreferences for this class
	private static final String SHARED_PREFERENCES_NAME =
			"com.soltazo.animals.Audioplayer_1604083835_2ab7126a15.PlaylistManager";
	// SharedPreferences key for status update
	private static final String PREF_STATUS = "STATUS"; 
	// Playlist most recently loaded or expanded
	private static Playlist loadedPlaylist = null;
	/**
	 * Holds the loader used by the current load or save; it is volatile because onStartCommand and
	 * onDestroy write its state on the main thread while the worker is using it.
	 */
	private volatile PlaylistLoader playlistIo = null;
	private volatile PlaylistExpander playlistExpander = null;
	 
	/**
	 * Mirrors the last value passed to setStatus; other components see the persisted copy instead.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Set only by CANCEL and never cleared, so it stays true for the rest of this service
	 * instance.
	 */
	private volatile boolean cancelled;
	
	public Audioplayer_1604083835_2ab7126a15_PlaylistManager() {
		super("Audioplayer_1604083835_2ab7126a15_PlaylistManager");
	}

	/**
	 * The returned value is a prefix of every ACTION_ and BROADCAST_ string in this class, so
	 * callers can test it with startsWith.
	 */
	public static String getActionPrefix() {
		return "com.soltazo.animals.Audioplayer_1604083835_2ab7126a15.PlaylistManager.";
	}
	
	/**
	 * EXPANDING makes both isLoading and isSaving return true.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = 
				readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = 
				readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = 
				readStatus(contextWrapper);
		return (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet; saveStatus only ever writes enum names, so
	 * valueOf can resolve them.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = 
				contextWrapper.getSharedPreferences(SHARED_PREFERENCES_NAME, 
						MODE_PRIVATE);
		if (sharedPreferences != null) {
			if (sharedPreferences.contains(PREF_STATUS)) {
				status = PlaylistStatus.valueOf(
						sharedPreferences.getString(PREF_STATUS, 
								PlaylistStatus.UNKNOWN.name()));
			}
		}		
		return status;
	}
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so any saved copy is accepted;
	 * an intent without this extra gets the one-day default.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = 
				new Intent(ACTION_LOAD, null, context, 
						Audioplayer_1604083835_2ab7126a15_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	/**
	 * Lets callers supply the playlist that EXPAND and SAVE work on, without a LOAD.
	 */
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
	/**
	 * commit writes before returning, unlike apply, so a status read straight after setStatus
	 * returns finds the new value.
	 */
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences sharedPreferences = 
				getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}				
	}
	
	/**
	 * The field is set first, so any broadcast built afterwards carries the new status in
	 * EXTRA_STATUS.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(PREF_STATUS, status);
	}
	
	private void sendErrorBroadcast(String fileName, String playlistId) {
		Intent resultIntent = new Intent();
		resultIntent.setAction(BROADCAST_ERROR);
		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		resultIntent.putExtra(EXTRA_STATUS, this.status.name());
		if (fileName != null) {
			resultIntent.putExtra(EXTRA_FILENAME, fileName);			
		}
		if (playlistId != null) {
			resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);			
		}
		localBroadcastManager.sendBroadcast(resultIntent);
	}
	
	private void sendSavedBroadcast(String fileName) {
		Intent resultIntent = new Intent();
		resultIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		resultIntent.putExtra(EXTRA_FILENAME, fileName);			
		localBroadcastManager.sendBroadcast(resultIntent);		
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every send method depends on this manager, and onCreate runs before any intent is
		// handled.
		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A running save is left alone so the file write can finish; pending or running loads and
		// expansions are cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (playlistIo != null) {
				if (playlistIo.isPending() || playlistIo.isRunning()) {
					playlistIo.state = 
							Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}					
		}
		if (playlistExpander != null) {
			if (playlistExpander.isPending() || playlistExpander.isRunning()) {
				playlistExpander.cancel();
			}					
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = 
						intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day
				final long maxAgeMillis = 
						intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
							 86400000L);
				// A missing or empty filename goes straight to ERROR_LOADING without touching the
				// loader.
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = 
							loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked after loading and overrides any result; a cancelled
					// expander left over from an earlier EXPAND also makes this load report
					// cancelled.
					if (cancelled 
							|| (playlistIo != null && playlistIo.isCancelled()) 
							|| (playlistExpander != null 
							&& playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendErrorBroadcast(filename, null);
						return;
					}
					if (playlist != null) {
						if (playlist != null){
							Intent resultIntent = new Intent();
							resultIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// From here on, the new playlist is what EXPAND and SAVE use; the
							// status stays at FRESH, as set by loadPlaylist.
							loadedPlaylist = playlist;
							resultIntent.putExtra(EXTRA_FILENAME, filename);			
							resultIntent.putExtra(EXTRA_PLAYLIST_ID, 
									playlist.id);			
							localBroadcastManager.sendBroadcast(resultIntent);
						}
					} else {
						// The status sent here is the one loadPlaylist left behind, such as STALE
						// or NOT_FOUND.
						Intent resultIntent = new Intent();
						resultIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
						resultIntent.putExtra(EXTRA_STATUS, this.status.name());
						resultIntent.putExtra(EXTRA_FILENAME, filename);			
						localBroadcastManager.sendBroadcast(resultIntent);		
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlistToExpand = loadedPlaylist;
				if (playlistToExpand == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
					return;
				}
				// The source id is captured so that error broadcasts can still name it when
				// expansion produces nothing.
				String extractDirPlaylistId = playlistToExpand.id;
				Playlist playlist = null;
				// All four array resource ids must be present: a missing one defaults to 0, which
				// getStringArray cannot resolve.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = 
						intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes the empty-string test, but savePlaylist then rejects it
				// and reports ERROR_SAVING.
				boolean saveAfterExpanding = 
						(!"".equals(filename)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendErrorBroadcast(null, playlistToExpand.id);			
					return;
				} else {
					if (playlistToExpand != null) {
						Resources resources = this.getResources();
						if (resources != null) {
							// The expander starts from the loaded playlist's id and baseUrl and
							// copies its prefixes and file extensions; the four arrays are then
							// passed to setTracks in files, titles, descriptions, trackTypes
							// order.
							playlistExpander =
									new PlaylistExpander(
											playlistToExpand.id,
											playlistToExpand.baseUrl);
							if (playlistExpander != null) {
								String[] files = 
										resources.getStringArray(filesResId);
								String[] titles = 
										resources.getStringArray(titlesResId);
								String[] descriptions = 
										resources.getStringArray(descriptionsResId);
								String[] trackTypes = 
										resources.getStringArray(trackTypesResId);
								playlistExpander.artistFixedPrefix =
										playlistToExpand.artistFixedPrefix;
								playlistExpander.albumTitleFixedPrefix =
										playlistToExpand.albumTitleFixedPrefix;
								playlistExpander.mp3FileExtension =
										playlistToExpand.mp3FileExtension;
								playlistExpander.aiffFileExtension =
										playlistToExpand.aiffFileExtension;
								playlist = playlistExpander.setTracks(files, titles, descriptions, 
										trackTypes).expand();
							}
						}							
					}
				}
				// A cancel that arrives during expand() takes priority over whatever it returned.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendErrorBroadcast(null, extractDirPlaylistId);
					return;
				}
				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// The expanded playlist is cached in AudioService, then replaces
					// loadedPlaylist, so a later SAVE writes the expanded version.
					AudioService.createPopulatedCachePlaylist(playlist);
					if (playlist != null){
						Intent resultIntent = new Intent();
						resultIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
						loadedPlaylist = playlist;
						resultIntent.putExtra(EXTRA_PLAYLIST_ID, 
								playlist.id);			
						localBroadcastManager.sendBroadcast(resultIntent);		
					}
					// The save runs after the expanded broadcast, so the status moves from
					// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(playlist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, extractDirPlaylistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// A null loadedPlaylist or an empty filename ends in ERROR_SAVING inside
				// savePlaylist.
				setStatus(PlaylistStatus.SAVING);
				String filename = 
						intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(loadedPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Because this runs on the main thread when the intent arrives, the cancel reaches a
			// loader or expander that is already running instead of waiting behind it in the
			// queue.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistIo != null) {
					playlistIo.state = 
							Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}					
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * On success it sends the saved broadcast and returns early; a null playlist, an empty
	 * filename or an IOException falls through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null 
				&& filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistIo = new PlaylistLoader(playlist);
			if (playlistIo == null) {
				return;
			}
			try {
				playlistIo.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				sendSavedBroadcast(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		sendErrorBroadcast(filename, null);
	}

	/**
	 * Age is the start time of this load minus the loader's savedTimeMillis. For example, with
	 * maxAgeMillis 86400000 and a copy saved 90000000 ms earlier, the age exceeds the limit, so
	 * the result is STALE and null. A negative age also counts as stale, and a maxAgeMillis of 0
	 * skips the check.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		playlistIo = new PlaylistLoader();
		if (playlistIo != null) {
			try {
				final long startCurrentTimeMillis = System.currentTimeMillis();
				playlistIo.load(this, filename);
				if (!playlistIo.isCancelled()) {
					if (!playlistIo.hasFailed()) {
						final long playlistAgeMillis = 
								startCurrentTimeMillis - playlistIo.savedTimeMillis;
						if (maxAgeMillis > 0L
								&& (playlistAgeMillis < 0L 
								|| playlistAgeMillis > maxAgeMillis)) {
							setStatus(PlaylistStatus.STALE);
							return null;
						} else {
							Playlist playlist = playlistIo.readPlaylist(this);
							setStatus(PlaylistStatus.FRESH);
							// The playlist is cached in AudioService before it is returned to
							// onHandleIntent.
							AudioService.cacheLoadedPlaylist(playlist);
							return playlist;
						}
					}
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);					
			} catch (IOException e) {					
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}		
		}
		// Also reached when the load is cancelled; the status then stays LOADING.
		return null;
	}
	
} // End of class Audioplayer_1604083835_2ab7126a15_PlaylistManager
