/*
 * Loads, expands and saves a playlist on the IntentService worker thread. Each step is reported
 * through a status that is stored in SharedPreferences and sent out in local broadcasts.
 * onHandleIntent dispatches LOAD, EXPAND and SAVE. Loading runs through loadPlaylist, which opens
 * the file with a PlaylistLoader, rejects empty or too-old data and passes the result to
 * AudioService. Expanding builds a new playlist from the static currentPlaylist plus four resource
 * string arrays, and can save it afterwards. CANCEL is handled in onStartCommand on the main
 * thread, which flags the volatile store, expander and cancelled fields that the worker checks
 * between steps.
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

public class Audioplayer_1604083846_70ca13c4e9_PlaylistManager extends IntentService {
    /**
     * The prefix of the actions, broadcasts and preferences.
     */
    public static final String PREFIX_INTENT = "com.soltazo.animals.Audioplayer_1604083846_70ca13c4e9.PlaylistManager";
	/**
	 * Same prefix with a trailing dot; other code reads it through getActionPrefix.
	 */
	private static final String PREFIX_INTENT_ACTION = PREFIX_INTENT + ".";
	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; used only when a LOAD intent carries no
	 * EXTRA_MAX_AGE.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECONDS = 24 * 60 * 60 * 1000;
    /**
     * Static, so it outlives each service instance; LOAD and EXPAND replace it on success, and
     * EXPAND and SAVE read it as their input.
     */
    private static Playlist currentPlaylist;
    /* 
     * PlaylistLoaderインスタンス(操作中のオブジェクトを格納) 
     */
	private volatile Playlist.PlaylistLoader store;
	
	/**
	 * In-memory copy of the last status; setStatus keeps it equal to the stored one, and the error
	 * and NOT_LOADED broadcasts send its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Volatile because onStartCommand cancels it from the main thread while the worker thread may
	 * be building with it.
	 */
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Set by a CANCEL intent; checked after a load and before an expansion.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Assigned in onCreate, which must run before any broadcast is sent.
	 */
	private LocalBroadcastManager localBroadcastManager;
	
	public static final String ACTION_CANCEL = PREFIX_INTENT + ".action.CANCEL";
	public static final String BROADCAST_ERROR = PREFIX_INTENT + ".broadcast.ERROR";
	public static final String ACTION_LOAD = PREFIX_INTENT + ".action.LOAD";
	public static final String ACTION_EXPAND = PREFIX_INTENT + ".action.EXPAND";
	public static final String BROADCAST_PLAYLIST_LOADED = PREFIX_INTENT + ".broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX_INTENT + ".broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX_INTENT + ".broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = PREFIX_INTENT + ".broadcast.PLAYLIST_SAVED";
	public static final String ACTION_SAVE = PREFIX_INTENT + ".action.SAVE";
	/**
	 * The extras use a different prefix from the actions, so senders must use these constants and
	 * not build the keys from PREFIX_INTENT.
	 */
	public static final String EXTRA_STATUS = "com.soltazo.animals.PlaylistManager.extra.STATUS";
	public static final String EXTRA_MAX_AGE = "com.soltazo.animals.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILENAME = "com.soltazo.animals.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.soltazo.animals.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.soltazo.animals.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.soltazo.animals.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.soltazo.animals.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = "com.soltazo.animals.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.soltazo.animals.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Creates the load intent.
     *
     * @param context the context
     * @param filename the filename
     * @return the intent
     */
    static Intent createLoadIntent(final Context context, String filename) {
		// An explicit intent that targets this service with the LOAD action.
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1604083846_70ca13c4e9_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist and overrides the one-day
		// default, so a file of any age is accepted.
		intent.putExtra(EXTRA_MAX_AGE, (long) 0);
		
		return intent;
	}
	
	/**
	 * Loads the playlist from the file.
	 *
	 * @param text the filename
	 * @param maxAge the maximum age in milliseconds, any age if 0 or less
	 * @return the playlist, or null
	 */
	private Playlist loadPlaylist(String text, long maxAge) {
		//操作中のPlaylistLoaderを格納
		store = new Playlist.PlaylistLoader();
		
		//Nullはない
		if (store != null) {
			// Every failure path sets a status before returning null; onHandleIntent then sends
			// that status in the NOT_LOADED broadcast.
			try {
				//ロード開始時間格納
				long startMilliseconds = System.currentTimeMillis();
				//ファイル読み込み
				store.open(this, text);
				//取消・空の場合
				if (store.isCancelled() || store.isEmpty()) {
					// A cancel returns without a status change and onHandleIntent reports
					// CANCELLED_LOADING; an empty file reports NOT_LOADED with ERROR_LOADING.
					if (!store.isCancelled()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				}
				//作成からの経過時間(現在から引く)
				long timeSinceCreation = startMilliseconds - store.createdAt;
				
				//古すぎる場合
				if (maxAge > 0 && (timeSinceCreation < 0 || timeSinceCreation > maxAge)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				
				//ぜんぶオッケーなのでロード
				Playlist playlist = store.load(this);			
	            // FRESH is set before AudioService is notified; onHandleIntent still checks for a
	            // cancel afterwards and may replace it with CANCELLED_LOADING.
	            setStatus(PlaylistStatus.FRESH);
	            //AudioServiceにも渡す
	            AudioService.onPlaylistLoaded(playlist);
	            
				return playlist;
			} 
			//ファイル自体がない場合
			catch (FileNotFoundException e) {
				// A missing file gets its own NOT_FOUND status, which sets it apart from a read
				// error in the NOT_LOADED broadcast.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			//その他の失敗
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		//読み込み失敗時
		return null;
	}
	
	/**
	 * Reads the status that putStatus stored and returns UNKNOWN when the key is absent; valueOf
	 * throws IllegalArgumentException for a name that matches no constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = contextWrapper.getSharedPreferences(PREFIX_INTENT, Context.MODE_PRIVATE);
		
		if (sp != null && sp.contains("STATUS")) {
			status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}

	public static String getActionPrefix() {
		return PREFIX_INTENT_ACTION;
	}
	
	/**
	 * Lets other code supply the playlist that a later EXPAND or SAVE will use.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Save playlist.
	 *
	 * @param playlist the playlist
	 * @param filename the filename
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist occurs when SAVE arrives before any load or expansion; the error
		// broadcast carries the filename only if it is not null.
		if (playlist == null || filename == null || "".equals(filename)) {
		    setStatus(PlaylistStatus.ERROR_SAVING);
		    broadcastError(filename, null);
		    return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		// Replaces store with a loader that wraps the playlist; onDestroy leaves this loader alone
		// while the status is SAVING.
		store = new Playlist.PlaylistLoader(playlist);

		if (store != null) {
			try {
				store.save(this, filename);
				
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * Sets the status.
	 *
	 * @param status the new status
	 */
	private void setStatus(PlaylistStatus status) {
		// Memory is updated first, then preferences, so both agree once the call returns.
		this.status = status;
		putStatus("STATUS", status);
	}
	
	/**
	 * Broadcast playlist save.
	 *
	 * @param filename the filename
	 */
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		// CATEGORY_DEFAULT lets receivers whose filters list that category match the intent.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Put status.
	 *
	 * @param key the key
	 * @param status the status
	 */
	private void putStatus(String key, PlaylistStatus status) {
		// Uses the same preference file and "STATUS" key that readStatus reads.
		SharedPreferences sp = getSharedPreferences(PREFIX_INTENT, Context.MODE_PRIVATE);
		
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously on the worker thread, so a readStatus call made
				// after setStatus returns sees the new value.
				editor.commit();
			}
		}
	}
	
	/**
	 * Broadcast error.
	 *
	 * @param filename the filename, may be null
	 * @param playlistId the playlist id, may be null
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends whatever status was set last, so every caller sets the error status before calling
		// this.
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
	 * Gets the current playlist.
	 *
	 * @return the current playlist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Checks if is expanding.
	 *
	 * @param contextWrapper the context wrapper
	 * @return true, if is expanding
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Checks if is loading or expanding.
	 *
	 * @param contextWrapper the context wrapper
	 * @return true, if is loading or expanding
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus retrievedStatus = readStatus(contextWrapper);

		return retrievedStatus == PlaylistStatus.LOADING
				|| retrievedStatus == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Checks if is saving or expanding.
	 *
	 * @param contextWrapper the context wrapper
	 * @return true, if is saving or expanding
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus retrievedStatus = readStatus(contextWrapper);

		return retrievedStatus == PlaylistStatus.SAVING
				|| retrievedStatus == PlaylistStatus.EXPANDING;
	}

	/**
	 * Instantiates a new playlist manager.
	 *
	 */
	public Audioplayer_1604083846_70ca13c4e9_PlaylistManager() {
		// The name given to the IntentService worker thread.
		super("Audioplayer_1604083846_70ca13c4e9_PlaylistManager");
	}
		
	/* (non-Javadoc)
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	
	@Override
	public void onDestroy() {
		//Cancel, if necessary
		if (status != PlaylistStatus.SAVING) {
			// A save in progress is left to finish; otherwise a pending or running loader is
			// marked cancelled.
			if (store != null && (store.isPending() || store.isRunning())) {
				store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}
	
	/* (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored before the filename is checked, so an empty name moves it
				// straight to ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Falls back to the one-day limit when the extra is absent; createLoadIntent
				// always supplies 0.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, DEFAULT_MAX_AGE_MILLISECONDS);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				//filenameがあるので実際のロード処理ヘ
				Playlist playlist = loadPlaylist(filename, maxAge);
				//取消された場合
				if (cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				if (playlist != null) {
				    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast so receivers that call getCurrentPlaylist
                        // see the new playlist.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }
				} else {
					// The status extra explains the failure: NOT_FOUND, STALE or ERROR_LOADING.
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					localBroadcastManager.sendBroadcast(broadcastIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
			    setStatus(PlaylistStatus.EXPANDING);
				// Expands whatever playlist the last successful load or expansion left behind.
				Playlist playlist = currentPlaylist;

				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				String playlistId = playlist.id;

				// Each of these ids must name a string-array resource, since 0 is not a valid
				// resource id and getStringArray throws for it.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saving needs the flag and a filename other than "". A null filename passes this
				// test but makes savePlaylist report ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				Playlist expandedPlaylist;

				// A cancel that arrived before this point stops the expansion before any resources
				// are read.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				    broadcastError(null, playlist.id);
					expandedPlaylist = null;
					return;
				} else if (playlist != null) {
					Resources res = getResources();
					
					if (res != null) {
						// Stored in the field before the build so onStartCommand can cancel it
						// mid-way; the metadata is then copied from the source playlist.
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
						
						if (expander != null) {
							String[] urls = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);

							expander.creator = playlist.creator;
							expander.info = playlist.info;
							expander.annotation = playlist.annotation;
							expander.image = playlist.image;
							expandedPlaylist = expander.addTracks(urls, titles, descriptions, trackTypes).build();
						} else {
							expandedPlaylist = null;
						}
					} else {
						expandedPlaylist = null;
					}
				} else {
					expandedPlaylist = null;
				}

				// Catches a cancel that happened during addTracks or build.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService gets the expanded playlist before any broadcast receiver does.
					AudioService.onPlaylistExpanded(expandedPlaylist);
				    
					if (expandedPlaylist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expandedPlaylist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						localBroadcastManager.sendBroadcast(broadcastIntent);
					}
				
					// Runs on the same worker thread after EXPANDED, so the status moves on to
					// SAVING and then SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
				    broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
			    // savePlaylist sets SAVING again, or ERROR_SAVING when the playlist or filename is
			    // missing.
			    setStatus(PlaylistStatus.SAVING);
			    String filename = intent.getStringExtra(EXTRA_FILENAME);
			    savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				//Handled by onStartCommand(...)
			}
		}
	}
	
	/* (non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			
			// Runs on the main thread when the intent arrives, so the cancel reaches an intent the
			// worker is still handling instead of waiting in the queue.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				
				if (store != null) {
					//取消
					store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				
				if (expander != null) {
					expander.cancel();
				}
				
				// Stopping the service leads to onDestroy, which cancels any loader or expander
				// that is still pending or running.
				stopSelf();
			}
		}
		
		// super still queues the CANCEL intent; onHandleIntent then does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
}
