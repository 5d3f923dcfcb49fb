/*
 * Runs as an IntentService that loads a playlist file, expands the loaded playlist with tracks
 * from string-array resources, and saves it, reporting each outcome by local broadcast.
 * onHandleIntent handles one command at a time on the worker thread. loadPlaylist and savePlaylist
 * drive a Playlist.PlaylistLoader, and expansion drives a Playlist.PlaylistExpander; both are kept
 * in volatile fields so that onStartCommand and onDestroy, on the main thread, can cancel them.
 * Each status change goes through setStatus, which also persists it in SharedPreferences so the
 * static helpers can query it. The static loaded playlist links the commands: expand and save
 * report errors unless an earlier load or expand has set it.
 */
package com.soltazo.animals;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1604083837_ecd7c20656_PlaylistManager extends IntentService {
	/**
	 * Shared by every instance of the service; replaced only after a successful load or expand,
	 * and read by the expand and save commands.
	 */
	private static Playlist loadedPlaylist;

    /**
     * Holds the last value passed to setStatus; its name goes into error and not-loaded
     * broadcasts, and onDestroy checks it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private volatile Playlist.PlaylistLoader loader; // used to cancel loading
    private volatile Playlist.PlaylistExpander expander; // used to cancel expanding

    /**
     * Written on the main thread and read on the worker thread, hence volatile. Nothing in this
     * class clears it, so after a cancel every later load or expand handled by this instance
     * reports a cancellation.
     */
    private volatile boolean cancelled; // set once a cancel intent has been received

    /**
     * SharedPreferences file holding the "STATUS" key that writeStatus writes and readStatus
     * reads.
     */
    private static final String PREFERENCES_NAME = "com.soltazo.animals.Audioplayer_1604083837_ecd7c20656.PlaylistManager";

    /**
     * Used only when a load intent has no max-age extra: 24 × 60 × 60 × 1000 = 86400000.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L; // one day

    // Defines actions

    public static String getActionPrefix() {
        // All action and broadcast strings in this class are built by appending to this prefix.
        return "com.soltazo.animals.Audioplayer_1604083837_ecd7c20656.PlaylistManager.";
    }

    // PlaylistManager actions

    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    /**
     * Intercepted in onStartCommand so it takes effect at once instead of waiting behind queued
     * commands.
     */
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    // PlaylistManager broadcasts

    /**
     *  Sent when a playlist has been loaded
     */
    private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";

    /**
     *  Sent when a playlist has not been loaded (the status extra tells why)
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Sent when the playlist has been expanded
     */
    private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

    /**
     * Sent by broadcastPlaylistSaved with the filename extra after a save succeeds.
     */
    private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";

    /**
     *  Sent on errors and cancellations (the status extra tells which)
     */
    private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

    // Defines extras

    // PlaylistManager extras

    private static final String EXTRA_FILENAME = "com.soltazo.animals.PlaylistManager.extra.FILENAME"; // (String) for the 'load', 'expand' and 'save' commands, to specify the playlist filename
    /**
     *  (long) the maximum age of a playlist (in milliseconds) before it is deemed "stale" (only used in conjunction with ACTION_LOAD)
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.soltazo.animals.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.soltazo.animals.PlaylistManager.extra.FILES_RES_ID"; // (int) for the 'expand' command, to specify the resource ID of the files to be used
    private static final String EXTRA_TITLES_RES_ID = "com.soltazo.animals.PlaylistManager.extra.TITLES_RES_ID"; // (int) for the 'expand' command, to specify the resource ID of the titles to be used
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.soltazo.animals.PlaylistManager.extra.DESCRIPTIONS_RES_ID"; // (int) for the 'expand' command, to specify the resource ID of the descriptions to be used
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.soltazo.animals.PlaylistManager.extra.TRACK_TYPES_RES_ID"; // (int) for the 'expand' command, to specify the resource ID of the track types to be used

    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.soltazo.animals.PlaylistManager.extra.SAVE_AFTER_EXPANDING"; // (boolean) for the 'expand' command, to specify whether the playlist is saved after expanding
    private static final String EXTRA_PLAYLIST_ID = "com.soltazo.animals.PlaylistManager.extra.PLAYLIST_ID"; // (String) returned when the playlist has been expanded or loaded, and with some errors
    private static final String EXTRA_STATUS = "com.soltazo.animals.PlaylistManager.extra.STATUS"; // (String) the status name, returned on errors and when a playlist has not been loaded

    /**
     * Obtained in onCreate; all broadcasts from this service go through it and stay within the app
     * process.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     *  Creates an Intent that loads the given playlist file.
     */
    static Intent createLoadIntent(Context context, String FILENAME) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1604083837_ecd7c20656_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, FILENAME);
        // Passing 0 explicitly overrides DEFAULT_MAX_AGE_MILLISECS, which applies only when the
        // extra is absent.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // (0: the playlist is never deemed stale)

        return intent;
    }

	/**
	 * Reads the persisted status, so it reflects the last setStatus call by any instance. Returns
	 * UNKNOWN when no status has been written yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus previousStatus = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

        if (sharedPreferences != null) {
            if (sharedPreferences.contains("STATUS")) {
                previousStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }

        return previousStatus;
    }

	/**
	 * Returns the static playlist shared by the load, expand and save commands.
	 */
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus previousStatus = readStatus(context);

        return (previousStatus == PlaylistStatus.EXPANDING);
    }

	/**
	 * True while a load or an expand is recorded as the current phase.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus previousStatus = readStatus(context);

        return ((previousStatus == PlaylistStatus.LOADING) || (previousStatus == PlaylistStatus.EXPANDING));
    }

	static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus previousStatus = readStatus(context);

        return ((previousStatus == PlaylistStatus.SAVING) || (previousStatus == PlaylistStatus.EXPANDING));
    }

	public Audioplayer_1604083837_ecd7c20656_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audioplayer_1604083837_ecd7c20656_PlaylistManager");
	}

	@Override
    public void onCreate() {
		super.onCreate();

		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
        // savePlaylist reuses the loader field for saving, so this status check is what tells a
        // running save apart from a load.
        if ((status != PlaylistStatus.SAVING) // a save in progress is left to finish
		    && (loader != null) && ((loader.isPending()) || (loader.isRunning())))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	
		if ((expander != null) && ((expander.isPending()) || (expander.isRunning())))
			expander.cancel();

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread even while onHandleIntent is busy, which lets a cancel reach the
		// running loader or expander.
		if (intent != null) {
			String action = intent.getAction();
			
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;

				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				
				if (expander != null)
					expander.cancel();
				
				// Stops the service after marking the work cancelled; the cancel intent is still
				// passed on to super below.
				stopSelf();
			}
		}

		// super queues the intent for onHandleIntent, cancel included; there the cancel branch
		// does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {		
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
                // Persisted before the filename is checked, so isLoadingOrExpanding returns true
                // for the whole command.
                setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

                // A null or empty filename ends the command with ERROR_LOADING; broadcastError
                // leaves out the filename extra when it is null.
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);

                    broadcastError(filename, null);
                    return;
                }
				
				// This local shadows the static field; the static changes only through
				// setLoadedPlaylist below.
				Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);

                // Cancellation is checked before the result, so a playlist that finished loading
                // just before a cancel is dropped and the static is left unchanged.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) { // the load may have been cancelled meanwhile
                    setStatus(PlaylistStatus.CANCELLED_LOADING);

                    broadcastError(filename, null);
                } else if (loadedPlaylist != null) {
					if (loadedPlaylist != null) {
						Intent broadcast = new Intent();
			    		
			    		broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
				    	broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                        // Set before sending the broadcast, so receivers can already read it
                        // through getLoadedPlaylist.
                        setLoadedPlaylist(loadedPlaylist);
				    	
				    	broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcast.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
		    			
		    			broadcastManager.sendBroadcast(broadcast);					
					}
				} else {
		    		Intent broadcast = new Intent();
		    		
		    		broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
			    	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			    	
	    			// At this point status is whatever loadPlaylist set, for example STALE,
	    			// NOT_FOUND or ERROR_LOADING, so receivers can tell why nothing was loaded.
	    			broadcast.putExtra(EXTRA_STATUS, status.name());
	    			broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);
		    	}
			} else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expanding works on the playlist left by an earlier load or expand; without one
                // the command ends with ERROR_EXPANDING.
                Playlist loadedPlaylist = getLoadedPlaylist();

                if (loadedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, null);
                    return;
                }

				String playlistId = loadedPlaylist.id;

		    	// Each resource ID defaults to 0 when its extra is missing.
		    	int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
		    	int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
		    	int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
		    	int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
		    	
		    	String filename = intent.getStringExtra(EXTRA_FILENAME);
		    	// A null filename still passes this check, but savePlaylist then rejects it and
		    	// reports ERROR_SAVING.
		    	boolean saveAfterExpanding = (("".equals(filename)) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                Playlist expandedPlaylist = null;
		    
		    	// A cancel received before this point skips building the playlist.
		    	if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                    broadcastError(null, loadedPlaylist.id);
                    return;
		    	} else if (loadedPlaylist != null) {
		    		Resources resources = this.getResources();
		    		
		    		if (resources != null) {
                        // Kept in the field before the tracks are built, so a cancel on the main
                        // thread can reach it while addTracks runs.
                        this.expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.name);

                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResID);
                            String[] titles = resources.getStringArray(titlesResID);
                            String[] descriptions = resources.getStringArray(descriptionsResID);
                            String[] trackTypes = resources.getStringArray(trackTypesResID);

                            // Metadata is copied from the loaded playlist; only the tracks come
                            // from the four resource arrays.
                            expander.description = loadedPlaylist.description;
                            expander.category = loadedPlaylist.category;
                            expander.author = loadedPlaylist.author;
                            expander.artwork = loadedPlaylist.artwork;
                            expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
				    }
		    	}
		    	
		    	// Checked before the result, so a playlist built just before a cancel is dropped.
		    	if ((expander != null) && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                    broadcastError(null, playlistId);
		    	} else if (expandedPlaylist != null) {
		    		setStatus(PlaylistStatus.EXPANDED);

                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    if (expandedPlaylist != null) {
						Intent broadcast = new Intent();
			    		
			    		broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
				    	broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                        // Replacing the static means a later save command writes the expanded
                        // playlist.
                        setLoadedPlaylist(expandedPlaylist);
				    	
						broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
		    			
		    			broadcastManager.sendBroadcast(broadcast);
					}
                    
					// Runs synchronously on the same worker thread: status moves to SAVING, then
					// to SAVED or ERROR_SAVING, and a second broadcast follows the expanded one.
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, filename);
                    }
				} else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, playlistId);
		    	}
			} else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again, but only once its arguments pass its check.
                setStatus(PlaylistStatus.SAVING);

		    	Playlist loadedPlaylist = getLoadedPlaylist();
		    	String filename = intent.getStringExtra(EXTRA_FILENAME);
		    
		    	savePlaylist(loadedPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// (handled in onStartCommand())
			}
		}
	}

	/**
	 * Returns a playlist only when it loads without error and is fresh; otherwise it returns null,
	 * and the status records why.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist loadedPlaylist = null;

        // Stored in the field so that onStartCommand and onDestroy can mark it cancelled during
        // load.
        loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			try {
                long startTime = System.currentTimeMillis();
				loader.load(this, filename);

				if (!loader.isCancelled() && !loader.hasError()) {
                    // Age is measured from the start of the load. Example: maxAgeMillisecs
                    // 86400000 with a timestamp 90000000 ms before startTime gives an age of
                    // 90000000, which is STALE. A negative age, from a timestamp later than
                    // startTime, also counts as stale, and maxAgeMillisecs 0 turns the test off.
                    long ageMillisecs = (startTime - loader.timestamp);

                    if ((maxAgeMillisecs > 0L) && ((ageMillisecs < 0L) || (ageMillisecs > maxAgeMillisecs))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        loadedPlaylist = loader.getPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);

                        // lets the audio service know about the newly loaded playlist
                        AudioService.onPlaylistLoaded(loadedPlaylist);
                    }
                } else if (loader.hasError()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
			} catch (FileNotFoundException fnf) {
                // FileNotFoundException is a subclass of IOException, so it has to be caught first
                // to be reported as NOT_FOUND.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
			    ioe.printStackTrace();

                setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

        return loadedPlaylist;
	}

    /**
     * The single path for status changes, so the field used in broadcasts and the persisted value
     * read by readStatus stay the same.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        writeStatus("STATUS", status);
    }

	/**
	 * A null playlist, or a null or empty filename, skips straight to ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) && (filename != null) && !("".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);

			// Replaces the loader field with one wrapping the playlist; onDestroy relies on status
			// being SAVING to leave it running.
			loader = new Playlist.PlaylistLoader(playlist);
			
			if (loader != null) {
				try {
					loader.save(this, filename);

                    setStatus(PlaylistStatus.SAVED);

                    broadcastPlaylistSaved(filename);
					// Returning here skips the ERROR_SAVING path below, which is reached only on
					// invalid input or an IOException.
					return;
				} catch (IOException ioe) {
				    ioe.printStackTrace();
				}
			}
		}

        setStatus(PlaylistStatus.ERROR_SAVING);

        broadcastError(filename, null);
	}

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcast = new Intent();

        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        broadcast.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Always carries the current status name; the filename and playlist ID extras are added only
     * when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();

        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        broadcast.putExtra(EXTRA_STATUS, status.name());

        if (filename != null)
            broadcast.putExtra(EXTRA_FILENAME, filename);

        if (playlistId != null)
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        broadcastManager.sendBroadcast(broadcast);
    }

    private void writeStatus(String property, PlaylistStatus value) {
        SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();

            if (editor != null) {
                editor.putString(property, value.name());
                // commit writes synchronously, so the stored status is in place before the worker
                // thread goes on.
                editor.commit();
            }
        }
    }
}
