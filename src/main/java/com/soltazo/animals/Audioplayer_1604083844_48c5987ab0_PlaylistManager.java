/*
 * Runs playlist work on the IntentService worker thread, one intent at a time. LOAD reads a
 * playlist file and checks its age. EXPAND builds a new playlist from the current one plus track
 * arrays taken from string-array resources. SAVE writes the current playlist to a file. Each
 * outcome is announced by local broadcast and recorded as a PlaylistStatus, both in a field and in
 * private shared preferences, so other components can poll it through readStatus and the isX
 * helpers. The static currentPlaylist is the shared state: LOAD and EXPAND replace it, EXPAND and
 * SAVE read it, and cancels arriving on the main thread set volatile flags that the worker checks
 * once its step returns.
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

/**
 * IntentService that loads, expands and saves playlists on a separate handler
 * thread and reports the results through local broadcasts.
 */
public class Audioplayer_1604083844_48c5987ab0_PlaylistManager extends IntentService {

	/**
	 * Static, so it outlives a service instance and is reachable through getCurrentPlaylist and
	 * setCurrentPlaylist; EXPAND uses it as the template and SAVE writes it.
	 */
	private static Playlist currentPlaylist;
	
    private LocalBroadcastManager broadcastManager;
    /*
     * Loader of the playlist file that is currently being read or written.
     */
    private volatile Playlist.PlaylistLoader playlistFile;

    /**
     * Volatile so that onStartCommand and onDestroy, running on the main thread, can cancel the
     * expansion the worker is running.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Last value given to setStatus; sendError and the not-loaded broadcast report it, and
     * onDestroy reads it to leave a running save alone.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * Set only in onStartCommand and never cleared here, so once a cancel arrives every later LOAD
     * or EXPAND on this instance ends as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Name of the private SharedPreferences file that holds the persisted status under the key
     * STATUS.
     */
    private static final String PREFS_KEY = "com.soltazo.animals.Audioplayer_1604083844_48c5987ab0.PlaylistManager";

    public static final String ACTION_CANCEL = "com.soltazo.animals.Audioplayer_1604083844_48c5987ab0.PlaylistManager.action.CANCEL";
    public static final String ACTION_LOAD = "com.soltazo.animals.Audioplayer_1604083844_48c5987ab0.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.soltazo.animals.Audioplayer_1604083844_48c5987ab0.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.soltazo.animals.Audioplayer_1604083844_48c5987ab0.PlaylistManager.action.SAVE";

	public static final String EXTRA_FILENAME = "com.soltazo.animals.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.soltazo.animals.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * A zero or negative value turns the age check off; when the extra is absent, onHandleIntent
	 * allows files up to one day old.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.soltazo.animals.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * Read only by EXPAND; when it is set, the expanded playlist is saved straight away under
	 * EXTRA_FILENAME.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.soltazo.animals.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_FILES_RES_ID = "com.soltazo.animals.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.soltazo.animals.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.soltazo.animals.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.soltazo.animals.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    public static final String PLAYLIST_NOT_LOADED_BROADCAST = "com.soltazo.animals.Audioplayer_1604083844_48c5987ab0.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String PLAYLIST_LOADED_BROADCAST = "com.soltazo.animals.Audioplayer_1604083844_48c5987ab0.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String PLAYLIST_EXPANDED_BROADCAST = "com.soltazo.animals.Audioplayer_1604083844_48c5987ab0.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String ERROR_BROADCAST = "com.soltazo.animals.Audioplayer_1604083844_48c5987ab0.PlaylistManager.broadcast.ERROR";
    /**
     * Carries the PlaylistStatus name on error and not-loaded broadcasts.
     */
    public static final String EXTRA_STATUS = "com.soltazo.animals.PlaylistManager.extra.STATUS";
    public static final String PLAYLIST_SAVED_BROADCAST = "com.soltazo.animals.Audioplayer_1604083844_48c5987ab0.PlaylistManager.broadcast.PLAYLIST_SAVED";

    public Audioplayer_1604083844_48c5987ab0_PlaylistManager() {
        super("Audioplayer_1604083844_48c5987ab0_PlaylistManager");
    }

    /**
     * Returns the prefix shared by the action and broadcast names; the EXTRA_ keys use a
     * different, shorter prefix.
     */
    public static String getActionPrefix() {
    	return "com.soltazo.animals.Audioplayer_1604083844_48c5987ab0.PlaylistManager.";
    }

    /**
     * Creates an intent that makes this service load the given playlist file.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1604083844_48c5987ab0_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Force load by default:
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }

	/**
	 * Returns null on staleness, cancellation or any failure and leaves the reason in status; a
	 * fresh playlist is also passed to AudioService before it returns. Example: with maxAge
	 * 3600000 and a file stamped two hours ago, age is 7200000, which is greater than maxAge, so
	 * status becomes STALE and null is returned; with maxAge 0 the file is always read.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
    	PlaylistStatus newStatus;
    	Playlist pl = null;
        // Stored in the field before open so that a cancel from the main thread can mark this
        // loader CANCELLED while it reads.
        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile == null) return pl;
    	try {
	        long now = System.currentTimeMillis();
        	playlistFile.open(this, filename);
        	// Not cancelled and no error:
			if (!playlistFile.isCancelled() && !playlistFile.isFailed()) {
				long age = now - playlistFile.timestamp;
				// Check age:
				if (maxAge > 0 && (age < 0 || age > maxAge)) {
					setStatus(PlaylistStatus.STALE);
					return pl;
				}
	            //deserialize the object:
				pl = playlistFile.readPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(pl);
			} else if (playlistFile.isFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
			// Reached with status still LOADING when the loader was cancelled without failing;
			// onHandleIntent detects that through isCancelled.
			return pl;
    	} catch (FileNotFoundException  e) {
            // An absent file gives NOT_FOUND, which is kept apart from ERROR_LOADING for I/O
            // errors.
            newStatus = PlaylistStatus.NOT_FOUND;
    	} catch (IOException  e) {
            e.printStackTrace();
            newStatus = PlaylistStatus.ERROR_LOADING;
    	}
		setStatus(newStatus);
    	return pl;
	}

    /**
     * Reads the copy persisted by writeStatus, so it works from any context even when the service
     * is not running, and gives UNKNOWN when nothing is stored. A stored string that is not a
     * PlaylistStatus name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPref = cw.getSharedPreferences(PREFS_KEY, MODE_PRIVATE);
		if (sharedPref != null && sharedPref.contains("STATUS")) {
			status = PlaylistStatus.valueOf(sharedPref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
    	return status;
	}

	static boolean isExpanding(ContextWrapper cw) {
    	return readStatus(cw) == PlaylistStatus.EXPANDING;
	}
	static boolean isLoading(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
    	// EXPANDING counts as loading here and also as saving in isSaving.
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	static boolean isSaving(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

    /**
     * A null playlist or a null or empty filename fails at once with ERROR_SAVING. Otherwise the
     * playlist is written through a loader that wraps it, and the method broadcasts PLAYLIST_SAVED
     * or ERROR.
     */
    private void savePlaylist(Playlist p, String filename) {
		if (p == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
	        sendError(filename, null);
	        return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Kept in the field like a load, but onDestroy skips cancelling it while status is SAVING.
		playlistFile = new Playlist.PlaylistLoader(p);
		if (playlistFile == null) return;
		try {
			playlistFile.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			sendPlaylistSaved(filename);
		} catch (IOException e) {
	        e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
	        sendError(filename, null);
		}
    }

    /**
     * Keeps the field and the persisted copy in step; writeStatus uses commit, which writes before
     * it returns, so readStatus elsewhere sees the new value afterwards.
     */
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
    	writeStatus("STATUS", status);
    }

    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }

    /**
     * Replaces the playlist that a later EXPAND or SAVE works on.
     */
    static void setCurrentPlaylist(Playlist mPlaylist) {
    	Audioplayer_1604083844_48c5987ab0_PlaylistManager.currentPlaylist = mPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Fetched in onCreate because the service Context is attached only by then; every
        // broadcast method below depends on this field.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * While status is SAVING the loader is left alone so the write can finish; a pending or
     * running load is marked CANCELLED, and a pending or running expansion is cancelled.
     */
    @Override
    public void onDestroy() {
		// cancel all pending operations:
		if (status != PlaylistStatus.SAVING) {
			if (playlistFile != null) {
				if (playlistFile.isPending() || playlistFile.isRunning()) {
					// cancel loading:
					playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (playlistExpander != null) {
			if (playlistExpander.isPending() || playlistExpander.isRunning()) {
				// cancel expanding:
				playlistExpander.cancel();
			}
		}
	    super.onDestroy();
	}

    /**
     * Runs on the worker thread, one intent at a time in arrival order, so LOAD, EXPAND and SAVE
     * never overlap. Each branch sets a starting status first, so readStatus shows the work in
     * progress.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
    	if (intent == null) return;
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
        	setStatus(PlaylistStatus.LOADING);
        	final String filename = intent.getStringExtra(EXTRA_FILENAME);
        	// Intents from createLoadIntent pass 0 and force a read; without the extra, the limit
        	// is 86400000 ms (24 hours).
        	final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000l*60*60*24);
        	if (filename == null || "".equals(filename)) {
        		setStatus(PlaylistStatus.ERROR_LOADING);
            	sendError(filename, null);
        	} else {
		        Playlist playlist = loadPlaylist(filename, maxAge);
		        // Checked after the load returns: a cancel from onStartCommand or onDestroy turns
		        // the result into CANCELLED_LOADING even when a playlist was read.
		        if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || 
		        		(playlistExpander != null && playlistExpander.isCancelled())) {
		    		setStatus(PlaylistStatus.CANCELLED_LOADING);
		        	sendError(filename, null);
		        } else if (playlist != null) {
    	        	if (playlist != null) {
	    		        Intent broadcastIntent = new Intent();
	    		        broadcastIntent.setAction(PLAYLIST_LOADED_BROADCAST);
	    		        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    				// Published before the broadcast, so receivers can fetch it with
	    				// getCurrentPlaylist.
	    				Audioplayer_1604083844_48c5987ab0_PlaylistManager.currentPlaylist = playlist;
	    	            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	    	            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	    	            broadcastManager.sendBroadcast(broadcastIntent);
    	        	}
		        } else {
			        Intent broadcastIntent = new Intent();
			        broadcastIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
			        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		            // Carries the status left by loadPlaylist, such as STALE or NOT_FOUND, so
		            // receivers can tell why nothing came back.
		            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		            broadcastManager.sendBroadcast(broadcastIntent);
		        }
        	}
        } else if (ACTION_EXPAND.equals(action)) {
        	setStatus(PlaylistStatus.EXPANDING);
    		// The current playlist is the template; without one, EXPAND ends with ERROR_EXPANDING
    		// and an error broadcast that has no playlist id.
    		Playlist template = Audioplayer_1604083844_48c5987ab0_PlaylistManager.currentPlaylist;
			Playlist edited = null;
        	String templateId = null;
			if (template != null) {
		    	templateId = template.id;
		        int filesResId, titlesResId, descriptionsResId, trackTypesResId;
		        // Each id names a string-array resource; the four arrays become the files, titles,
		        // descriptions and track types given to addTracks.
		        filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
		        titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
		        descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
		        trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	            String filename = intent.getStringExtra(EXTRA_FILENAME);
	            // A null filename passes this test, and savePlaylist then reports ERROR_SAVING.
	            boolean saveAfterExpanding = !"".equals(filename) && 
	            		intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			    // A cancel already received on this instance stops the expansion before any
			    // resource is read.
			    if (cancelled) {
		    		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				    sendError(null, template.id);
		    		return;
			    } else if (template != null) {
					Resources res = getResources();
					if (res != null) {
						playlistExpander = new Playlist.PlaylistExpander(template.id, template.name);
						if (playlistExpander != null) {
					        String[] files, titles, descriptions, trackTypes;
					        files = res.getStringArray(filesResId);
					        titles = res.getStringArray(titlesResId);
					        descriptions = res.getStringArray(descriptionsResId);
					        trackTypes = res.getStringArray(trackTypesResId);
							playlistExpander.description = template.description;
							playlistExpander.basePath = template.basePath;
							playlistExpander.author = template.author;
							playlistExpander.language = template.language;
							edited = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
			    }
		    	// Checked after build, so a cancel that arrives during addTracks takes priority
		    	// over a built result.
		    	if (playlistExpander != null && playlistExpander.isCancelled()) {
		    		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				    sendError(null, templateId);
		        } else if (edited != null) {
		    		setStatus(PlaylistStatus.EXPANDED);
		        	// AudioService learns of the new playlist before the broadcast goes out and
		        	// before any save.
		        	AudioService.onPlaylistExpanded(edited);
		        	if (edited != null) {
		    	        Intent broadcastIntent = new Intent();
		    	        broadcastIntent.setAction(PLAYLIST_EXPANDED_BROADCAST);
		    	        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    			Audioplayer_1604083844_48c5987ab0_PlaylistManager.currentPlaylist = edited;
		                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, edited.id);
		                broadcastManager.sendBroadcast(broadcastIntent);
		        	}
		        	// The save runs in this same call, so status moves from EXPANDED to SAVING and
		        	// then to SAVED or ERROR_SAVING.
		        	if (saveAfterExpanding) {
		        		savePlaylist(edited, filename);
		        	}
		        } else {
		    		setStatus(PlaylistStatus.ERROR_EXPANDING);
		    		sendError(null, templateId);
		        }
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
               	sendError(null, templateId);
			}
        } else if (ACTION_SAVE.equals(action)) {                           	
			// The playlist written is whatever currentPlaylist holds when this intent is handled.
			setStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(Audioplayer_1604083844_48c5987ab0_PlaylistManager.currentPlaylist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
        	// nothing to do here, cancelling is handled in onStartCommand()
        }
    }

    /**
     * The boolean result of commit is not checked.
     */
    private void writeStatus(String prefKey, PlaylistStatus status) {
        SharedPreferences sharedPref = getSharedPreferences(PREFS_KEY, MODE_PRIVATE);
		if (sharedPref != null) {
			SharedPreferences.Editor editor = sharedPref.edit();
			if (editor != null) {
				editor.putString(prefKey, status.name());
				editor.commit();
			}
		}
    }

	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect at once rather
	 * than waiting behind the queued work. It flags the active loader and expander and stops the
	 * service, then still passes the intent to the superclass.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// Our only hope of cancelling an operation is checking if 
			// this particular call of onStartCommand() is meant for cancelling:
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistFile != null) {
					// cancel loading:
					playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					// cancel expanding:
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private void sendPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_SAVED_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Always carries the current status name; the filename and playlist id are added only when
	 * known, so receivers must treat both as optional.
	 */
	private void sendError(String filename, String templateId) {
        Intent intent = new Intent();
        intent.setAction(ERROR_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
        if (templateId != null) intent.putExtra(EXTRA_PLAYLIST_ID, templateId);
        broadcastManager.sendBroadcast(intent);
	}

}
