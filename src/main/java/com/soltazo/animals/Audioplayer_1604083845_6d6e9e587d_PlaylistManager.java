/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome to the app through LocalBroadcastManager broadcasts. Every step records
 * a PlaylistStatus both in a field and in SharedPreferences, so other components can poll it with
 * the static readStatus helpers without binding to the service. The static currentPlaylist links
 * the actions: a load or an expand replaces it, and an expand or a save reads it. A cancel request
 * is handled in onStartCommand on the main thread, which sets volatile flags that the worker
 * checks after it loads or builds a playlist.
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

public class Audioplayer_1604083845_6d6e9e587d_PlaylistManager extends IntentService {
	
	/**
	 * Mirrors the persisted status; volatile because onDestroy and onStartCommand read it on the
	 * main thread while the worker thread writes it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a cancel intent in onStartCommand; the load path checks it after loading and the
	 * expand path checks it before building.
	 */
	private volatile boolean cancelled;
    /**
     * Held in a field so a cancel arriving on the main thread can mark the running load or save as
     * cancelled.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives each service instance; it is the playlist that expand and save work
     * on and that getCurrentPlaylist returns.
     */
    private static Playlist currentPlaylist = null;
	
	public Audioplayer_1604083845_6d6e9e587d_PlaylistManager() {
		super("Audioplayer_1604083845_6d6e9e587d_PlaylistManager");
	}
	
	/**
	 * A max age of 0 makes loadPlaylist accept a file of any age; an intent without this extra
	 * defaults to one day in onHandleIntent.
	 */
	static Intent createLoadIntent(Context context, String file) {
		Intent load = new Intent(ACTION_LOAD, null, context, Audioplayer_1604083845_6d6e9e587d_PlaylistManager.class);
		load.putExtra(EXTRA_FILENAME, file);
		load.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return load;
	}
	
	/**
	 * Returns a playlist only when the loader ends neither cancelled nor failed and the file is
	 * young enough; otherwise it returns null and the status says why. Example: with maxAgeMs
	 * 86,400,000 and a file stamped two days before the start, fileAge is 172,800,000, so the
	 * status becomes STALE and null is returned.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMs) {
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (loader != null) {
			try {
				// Taken before loading, so the age is measured from the start of the load; a
				// timestamp later than this gives a negative age, which counts as stale whenever
				// maxAgeMs is positive.
				long time = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long fileAge = time - loader.timestamp;
					if (maxAgeMs <= 0 || (fileAge >= 0 && fileAge <= maxAgeMs)) {
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears of the new playlist before onHandleIntent updates
						// currentPlaylist and broadcasts.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.hasFailed()) {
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
	 * Returns UNKNOWN when the key has never been written; it needs only a ContextWrapper, so any
	 * component can call it.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = cw.getSharedPreferences(NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(KEY_STATUS)) {
			String statusString = prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusString);
		}
		return status;
	}

	public static String getPrefix() {
		return PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist or a null or empty filename skips straight to ERROR_SAVING; success returns
	 * early, so the error status and broadcast run only on failure.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace(); 	
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);					
		broadcastError(filename, null);	
	}
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// Status is written to the field and the preferences together so the broadcast extras and
		// readStatus agree.
		saveStatus(KEY_STATUS, status);
	}

	private void broadcastSaved(String file) {
		Intent reply = new Intent();
		reply.setAction(BROADCAST_PLAYLIST_SAVED);
        reply.addCategory(Intent.CATEGORY_DEFAULT);            				
        reply.putExtra(EXTRA_FILENAME, file);
        broadcastManager.sendBroadcast(reply);
	}

	/**
	 * commit writes synchronously on the worker thread, so a readStatus call right after setStatus
	 * already sees the new value.
	 */
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(NAME, MODE_PRIVATE);
		if (prefs != null) {
		    SharedPreferences.Editor editor = prefs.edit();
		    if (editor != null) {
			    editor.putString(key, status.name());
			    editor.commit();
		    }
		}
	}

	/**
	 * Carries the current status so receivers can tell which failure happened; the file and
	 * playlist id extras are added only when they are non-null.
	 */
	private void broadcastError(String file, String playlistId) {
		Intent reply = new Intent();
		reply.setAction(BROADCAST_ERROR);
        reply.addCategory(Intent.CATEGORY_DEFAULT);            		
    	reply.putExtra(EXTRA_STATUS, status.name());
    	if (file != null) {
    		reply.putExtra(EXTRA_FILENAME, file);
    	}
    	if (playlistId != null) {
    		reply.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    	}
        broadcastManager.sendBroadcast(reply);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		// EXPANDING counts as loading here as well.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	public void onCreate() {
		super.onCreate();
		// Every broadcast goes through this manager, and it is set here before any intent reaches
		// onHandleIntent.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	public void onDestroy() {
		// A running load is marked cancelled unless the status is SAVING, so a save in progress is
		// not interrupted; a running expander is always cancelled.
		if (status != PlaylistStatus.SAVING && 
			loader != null && (loader.isStarted() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isStarted() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Called on the worker thread for each queued intent in arrival order, so load, expand and
	 * save never overlap.
	 */
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECONDS_PER_DAY);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// The load counts as cancelled if the flag is set, the loader was cancelled,
					// or an expander still held from an earlier expand was cancelled.
					if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								Intent reply = new Intent();
								reply.setAction(BROADCAST_PLAYLIST_LOADED);
								reply.addCategory(Intent.CATEGORY_DEFAULT);            								
								// currentPlaylist is replaced before the broadcast, so receivers
								// that call getCurrentPlaylist get the new playlist.
								currentPlaylist = playlist;
								reply.putExtra(EXTRA_FILENAME, filename);
								reply.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(reply);
							}
						} else {
							Intent reply = new Intent();
							reply.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							reply.addCategory(Intent.CATEGORY_DEFAULT);    						
							// The status here is the one loadPlaylist set: STALE, NOT_FOUND or
							// ERROR_LOADING.
							reply.putExtra(EXTRA_STATUS, status.name());
							reply.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(reply);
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
				// Expanding always builds from the current playlist; when there is none, the
				// service reports ERROR_EXPANDING with no playlist id.
				Playlist source = currentPlaylist;
				Playlist playlist = null;
				if (source != null) {
					String plid = source.id;
					int filesResource = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResource = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionResource = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int typeResource = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check; if the save extra is true, savePlaylist
					// then rejects the null name and reports ERROR_SAVING.
					boolean save = !"".equals(filename);
					save = save && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, source.id);	
						return;
					} else if (source != null) {
						Resources res = this.getResources();
						if (res != null) {
							// The expander takes the source's id and name, and the next lines copy
							// title, author, description and category so the expansion keeps them.
							expander = new Playlist.PlaylistExpander(source.id, source.name);
							if (expander != null) {
								String[] files = res.getStringArray(filesResource);
								String[] titles = res.getStringArray(titlesResource);
								String[] descriptions = res.getStringArray(descriptionResource);
								String[] types = res.getStringArray(typeResource);
								expander.title = source.title;
								expander.author = source.author;
								expander.description = source.description;
								expander.category = source.category;
								Playlist expansion =
									expander.addTracks(files, titles, descriptions, types).build();
								playlist = expansion;
							}
						}
					}
					// A cancel that reached the expander while it was building takes priority over
					// a playlist it may have built.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, plid);
					} else {	            		
		        		if (playlist != null) {
		        			setStatus(PlaylistStatus.EXPANDED);
		        			// Order: notify AudioService, replace currentPlaylist, broadcast, then
		        			// save; the save is handed the new playlist directly.
		        			AudioService.onPlaylistExpanded(playlist);
		        			if (playlist != null) {
		        				Intent reply = new Intent();
		        				reply.setAction(BROADCAST_PLAYLIST_EXPANDED);
		        				reply.addCategory(Intent.CATEGORY_DEFAULT);            							            			
		        				currentPlaylist = playlist;
		        				reply.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		        				broadcastManager.sendBroadcast(reply);
		        			}
							if (save) {
								savePlaylist(playlist, filename);
							}				    	
		        		} else {
		        			setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, plid);
		        		}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// When there is no current playlist, savePlaylist reports ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel reaches a running loader or
	 * expander at once instead of waiting behind it; the intent is still passed to super and later
	 * reaches onHandleIntent, which does nothing with it.
	 */
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * 1000 × 60 × 60 × 24 = 86,400,000 ms.
	 */
	private static final long MILLISECONDS_PER_DAY = 1000L * 60L * 60L * 24L;

	/**
	 * Prefix shared by the action and broadcast names; the extra keys below use a different fixed
	 * prefix.
	 */
	private static final String PREFIX = 
			"com.soltazo.animals.Audioplayer_1604083845_6d6e9e587d.PlaylistManager.";

	/**
	 * Name of the SharedPreferences file that holds the status.
	 */
	private static final String NAME = "com.soltazo.animals.Audioplayer_1604083845_6d6e9e587d.PlaylistManager";
	
	private static final String KEY_STATUS = "STATUS";

	static final String ACTION_LOAD = PREFIX + "action.LOAD";
	static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	static final String ACTION_SAVE = PREFIX + "action.SAVE";	
	static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

	static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
	static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";

	static final String EXTRA_FILES_RES_ID = "com.soltazo.animals.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.soltazo.animals.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.soltazo.animals.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.soltazo.animals.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_FILENAME = "com.soltazo.animals.PlaylistManager.extra.FILENAME";	
	static final String EXTRA_PLAYLIST_ID = "com.soltazo.animals.PlaylistManager.extra.PLAYLIST_ID";	
	static final String EXTRA_MAX_AGE_MILLISECS = "com.soltazo.animals.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_STATUS = "com.soltazo.animals.PlaylistManager.extra.STATUS";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.soltazo.animals.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

}
