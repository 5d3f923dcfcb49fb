/*
 * An IntentService that loads, saves and expands a playlist on its worker thread, one queued
 * intent at a time, and reports each outcome through local broadcasts. Each step stores its
 * PlaylistStatus both in a volatile field and in private SharedPreferences, so the static
 * isLoading, isSaving and isExpanding helpers can read progress from any context without a service
 * instance. The last loaded or expanded playlist is kept in a static field; SAVE and EXPAND work
 * on that field, so a LOAD or setLoadedPlaylist must come first. CANCEL takes effect in
 * onStartCommand on the calling thread, so it can reach work already running in onHandleIntent.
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

public class AudioplayerPlaylistManager extends IntentService {
	
	// Constants.
    private static final String PACKAGE_NAME = "com.soltazo.animals.";
    private static final String PROJECT_PREFIX = "Audioplayer_1604083842_ced91f5625.";
    private static final String PREF_ID = "PlaylistManager";
    private static final String APP_PREFIX = PACKAGE_NAME + PROJECT_PREFIX;
    /**
     * Actions, broadcasts and the prefs name all build on APP_PREFIX, but extras use EXTRA_PREFIX,
     * which leaves out the project part.
     */
    private static final String ACTION_PREFIX = APP_PREFIX + PREF_ID + ".";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    private static final String EXTRA_PREFIX = PACKAGE_NAME + PREF_ID + ".";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    /**
     * Only the STATUS key is used in this preferences file, and it holds a PlaylistStatus name.
     */
    private static final String PREFS_NAME = APP_PREFIX + PREF_ID;
    private static final String STATUS_SHARED_PREF = "STATUS";
    /**
     * The main thread (onStartCommand, onDestroy) and the worker thread (onHandleIntent) both
     * touch these fields, so they are volatile to make each thread's writes visible to the other.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Static, so it outlives each service instance and is shared through setLoadedPlaylist and
     * getLoadedPlaylist.
     */
    private static Playlist loadedPlaylist;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Set only by a CANCEL intent and never cleared within this instance.
     */
    private volatile boolean cancelled;

    public AudioplayerPlaylistManager() {
        // The name given to IntentService for its worker thread.
        super("Audioplayer_1604083842_ced91f5625_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so this intent loads the file
     * however old it is; an intent without this extra falls back to one day in onHandleIntent.
     */
    static Intent createLoadIntent(Context ctx, String filename) {
		final Intent intent = 
			new Intent(
					ACTION_LOAD,
					null, ctx, 
					AudioplayerPlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
    }
        
    /**
     * Opens the file, compares its stored timestamp with maxAgeMillisecs, and only then reads it.
     * It returns null when the file is stale, missing, fails to open or is cancelled. Example:
     * with maxAge 86400000 and a file written 90000000 ms ago, the age is over the limit, so the
     * status becomes STALE and null is returned.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist ret = null;
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
        	try {
        		// The time is taken before open, so the age is measured up to the start of the
        		// load.
        		final long currMillisecsSince1970 = System.currentTimeMillis();
        		playlistLoader.open(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasError()) {
            		long ageMillisecs = currMillisecsSince1970 - playlistLoader.timestampMillis;
            		// Because && binds tighter than ||, this reads as maxAge <= 0 OR age within
            		// [0, maxAge]. A negative age, which comes from a timestamp in the future,
            		// counts as stale unless the check is turned off.
            		if (maxAgeMillisecs <= 0 
            				|| ageMillisecs >= 0
            					&& ageMillisecs <= maxAgeMillisecs) {
            			ret = playlistLoader.read(this);
            		} else {
            			// STALE is stored here directly; returning early skips the FRESH status
            			// and the AudioService notification.
            			setStatus(PlaylistStatus.STALE);
            			return ret;
            		}
                    // FRESH is stored and AudioService is told before onHandleIntent broadcasts
                    // the result.
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(ret);
                } else if (playlistLoader.hasError()) {
                    status = PlaylistStatus.ERROR_LOADING;
                }
			} catch (FileNotFoundException fnfe) { status = PlaylistStatus.NOT_FOUND; }
			catch (IOException e) { 
				e.printStackTrace();
				status = PlaylistStatus.ERROR_LOADING; 
			}
		} 
        // Only the exception paths and a failed open set the local status. A cancelled open
        // leaves it UNKNOWN, so the stored status stays as it was.
        if (status != PlaylistStatus.UNKNOWN) {
        	setStatus(status);
        }
        return ret;
    }    
    
    /**
     * Reads the stored status name and maps it back with valueOf; missing prefs or a missing key
     * give UNKNOWN. A stored name that matches no constant makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;
		final SharedPreferences statusPrefs = 
			ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (statusPrefs != null 
				&& statusPrefs.contains(STATUS_SHARED_PREF)) {
		    String statusStr = 
		    	statusPrefs.getString(STATUS_SHARED_PREF, 
		    						  PlaylistStatus.UNKNOWN.name());
		    ret = PlaylistStatus.valueOf(statusStr);
		} 
		return ret;
	}
    
    public static String getActionPrefix() {
    	return ACTION_PREFIX;
    }
    
    /**
     * Lets callers supply the playlist that later SAVE and EXPAND intents will use.
     */
    static void setLoadedPlaylist(Playlist playlist) {
    	loadedPlaylist = playlist;
    }
    
    /**
     * A null playlist or a null or empty filename skips the write and ends as ERROR_SAVING with an
     * error broadcast; a successful write ends as SAVED and sends a saved broadcast that carries
     * the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
		boolean savePlaylist = false;
		if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
			// Replacing the shared loader field lets onDestroy and a CANCEL reach this write.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.write(this, filename);
					savePlaylist = true;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (savePlaylist) {
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
    }
	
	/**
	 * Keeps the field and the preference in step; broadcastError reads the field, so the status
	 * must be set before that call.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatusPref(STATUS_SHARED_PREF, status);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
	    intent.setAction(BROADCAST_PLAYLIST_SAVED);
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
	    intent.putExtra(EXTRA_FILENAME, filename);
	    localBroadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * commit writes before it returns, so a readStatus that runs afterwards sees the new value.
	 */
	private void saveStatusPref(String prefName, PlaylistStatus status) {
		final SharedPreferences statusPrefs = 
			getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (statusPrefs != null) {
			final SharedPreferences.Editor statusPrefsEditor = 
				statusPrefs.edit();
			if (statusPrefsEditor != null) {
				statusPrefsEditor.putString(prefName, status.name());
				statusPrefsEditor.commit();
			}
		}
	}

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The current status tells receivers which failure happened, for example ERROR_SAVING or
        // CANCELLED_LOADING.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
        	intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
        	intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(intent);
    }
    
    static Playlist getLoadedPlaylist() {
    	return loadedPlaylist;
    }
    
    static boolean isExpanding(ContextWrapper ctx) {
    	return readStatus(ctx) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoading(ContextWrapper ctx) {
    	boolean ret = false;
    	final PlaylistStatus status = readStatus(ctx);
    	// EXPANDING counts as loading here and also as saving in isSaving, so during an expansion
    	// both report true.
    	if (status == PlaylistStatus.LOADING 
    			|| status == PlaylistStatus.EXPANDING) {
		    ret = true;
		}
    	return ret;
    }
    
    static boolean isSaving(ContextWrapper ctx) {
    	boolean ret = false;
    	final PlaylistStatus status = readStatus(ctx);
    	if (status == PlaylistStatus.SAVING 
    			|| status == PlaylistStatus.EXPANDING) {
		    ret = true;
		}
    	return ret;
    }
    
    @Override
    public void onCreate() {
    	super.onCreate();
    	// Created before any intent is handled, because every broadcast path depends on it.
    	localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
    	// A running save is left to finish
    	if (status != PlaylistStatus.SAVING) {
	    	if (playlistLoader != null) {
	    		// A load or save in progress is stopped by setting the loader's state to
	    		// CANCELLED.
	    		if (playlistLoader.isLoading() || playlistLoader.isSaving()) {
	    			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	    		}
	    	}
    	}
    	// The expander is cancelled whether or not a save is running.
    	if (playlistExpander != null) {
    		if (playlistExpander.isExpanding() 
	    			|| playlistExpander.isPending()) {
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
                // LOADING is stored before the filename is checked, so readers see the load at
                // once.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillisecs = intent.getLongExtra(
                									EXTRA_MAX_AGE_MILLISECS,
                									86400000L); // one day
                Playlist playlist = null;
                // A missing or empty filename ends as ERROR_LOADING without creating a loader.
                if (filename != null && !"".equals(filename)) {
                	playlist = loadPlaylist(filename, maxAgeMillisecs);
                } else {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(filename, null);
            		return;
                }
                // A cancel from any of three places (the service flag, the loader or an earlier
                // expander) ends the load as CANCELLED_LOADING, even if a playlist was read.
                if (!cancelled 
                		&& (playlistLoader == null || !playlistLoader.isCancelled()) 
                		&& (playlistExpander == null || !playlistExpander.isCancelled())) {
                	if (playlist != null) {
		                if (playlist != null) {
		                	    // broadcast intent
		                    Intent newIntent = new Intent();
		                    newIntent.setAction(BROADCAST_PLAYLIST_LOADED);
		                    newIntent.addCategory(Intent.CATEGORY_DEFAULT);
		                    // The static playlist is replaced only on success, so a failed load
		                    // keeps the previous one for SAVE and EXPAND.
		                    loadedPlaylist = playlist;
		                    newIntent.putExtra(EXTRA_FILENAME, filename);
		                    newIntent.putExtra(EXTRA_PLAYLIST_ID, 
		                    				   playlist.id);
		                    localBroadcastManager.sendBroadcast(newIntent);
		                }
                	} else {
                		    // broadcast intent
	                    Intent newIntent = new Intent();
	                    newIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
	                    newIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                    // The status is whatever loadPlaylist stored, such as STALE, NOT_FOUND or
	                    // ERROR_LOADING.
	                    newIntent.putExtra(EXTRA_STATUS, status.name());
	                    newIntent.putExtra(EXTRA_FILENAME, filename);
	                    localBroadcastManager.sendBroadcast(newIntent);
                	}
                } else {
                	setStatus(PlaylistStatus.CANCELLED_LOADING);
                	broadcastError(filename, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves the static playlist; if none has been loaded, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(loadedPlaylist, filename);
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist = loadedPlaylist;
                if (playlist != null) {
	                final String playlistId = playlist.id;
	                boolean savePlaylist = false;
	                final int filesResId = 
	                	intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	                final int titlesResId = 
	                	intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	                final int descriptionsResId = 
	                	intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	    			final int trackTypesResId = 
	    				intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String saveToFilename = 
                    	intent.getStringExtra(EXTRA_FILENAME);
                    // A non-empty name and a missing (null) name both pass this test; with the
                    // flag set, a null name then fails in savePlaylist as ERROR_SAVING.
                    if (!"".equals(saveToFilename)) {
                    	savePlaylist = 
                    		intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, 
                    							   false);
                    }
                    final Resources rsrcs = getResources();
                    Playlist expandedPlaylist = null;
                    // A cancel received before expansion starts ends it here, before any expander
                    // is created.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null && rsrcs != null) {
                        playlistExpander = 
                        	new Playlist.PlaylistExpander(playlist.id, 
                        						 playlist.name);
                        if (playlistExpander != null) {
        	                final String[] files = rsrcs.getStringArray(filesResId);
        	                final String[] titles = rsrcs.getStringArray(titlesResId);
        	                final String[] descriptions = rsrcs.getStringArray(descriptionsResId);
                            final String[] trackTypes = 
                            	rsrcs.getStringArray(trackTypesResId);
        	                // Shuffle, track index, repeat and position are copied from the loaded
        	                // playlist to the expander before expand runs.
        	                Playlist.PlaylistExpander expander = playlistExpander;
                            expander.shuffle = playlist.shuffle;
                            expander.trackIndex = playlist.trackIndex;
                            expander.repeat = playlist.repeat;
                            expander.trackPosition = playlist.trackPosition;
        	                expandedPlaylist = 
        	                	expander.expand(files, 
        							   titles, 
        							   descriptions, 
                                       trackTypes).getPlaylist();
                        }
                    }
                    // Cancellation is checked first, so a cancelled expansion is reported as
                    // cancelled even if it produced a playlist.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                    	setStatus(PlaylistStatus.EXPANDED);
                        // AudioService learns of the expansion before the broadcast goes out, and
                        // loadedPlaylist is replaced so later SAVE and EXPAND intents use the
                        // expanded list.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        	// broadcast intent
    	                if (expandedPlaylist != null) {
    	                	Intent expandedIntent = new Intent();
    	                	expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
    	                	expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	                    loadedPlaylist = expandedPlaylist;
    	                    expandedIntent.putExtra(EXTRA_PLAYLIST_ID, 
    	                    						expandedPlaylist.id);
    	                    localBroadcastManager.sendBroadcast(expandedIntent);
    	                }
                        // The save runs on this same worker thread after the broadcast, and its
                        // SAVING, then SAVED or ERROR_SAVING, status replaces EXPANDED.
                        if (savePlaylist) {
                        	savePlaylist(expandedPlaylist, saveToFilename);
                        }
                        return;
                    } else {
                    	setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
	            	// With no loaded playlist there is nothing to expand, so the error broadcast
	            	// carries neither a filename nor an id.
	            	setStatus(PlaylistStatus.ERROR_EXPANDING);
	                broadcastError(null, null);
                }
            } else if (ACTION_CANCEL.equals(action)) {
            	// handled in onStartCommand
            }
        }
    }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread for each startService call before IntentService queues the
		// intent, so a CANCEL reaches a load or expansion already running in onHandleIntent.
		if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
            	cancelled = true;
            	if (playlistLoader != null) {
		    		playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		    	}
            	if (playlistExpander != null) {
		    		playlistExpander.cancel();
		    	}
		    	// stopSelf() without a start id asks the service to stop even while other intents
		    	// are queued; onDestroy then repeats the cancellation.
		    	stopSelf();
            }
		}
        // Every intent, CANCEL included, is passed to IntentService and queued; onHandleIntent
        // does nothing for CANCEL.
        return super.onStartCommand(intent, flags, startId);
	}

}
