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

/*
 * An IntentService to save, load (a non-expanded Playlist from a File), 
 * and expand a Playlist (so the expansion can take some time),
 * and optionally save the new Playlist.
 */
public class Audioplayer_1604083834_97c8a21cad_PlaylistManager extends IntentService {
	// Actions that can be processed in Intents handled by this IntentService	
	public final static String ACTION_LOAD = "com.soltazo.animals.Audioplayer_1604083834_97c8a21cad.PlaylistManager.action.LOAD";
	public final static String ACTION_EXPAND = "com.soltazo.animals.Audioplayer_1604083834_97c8a21cad.PlaylistManager.action.EXPAND";
	public final static String ACTION_SAVE = "com.soltazo.animals.Audioplayer_1604083834_97c8a21cad.PlaylistManager.action.SAVE";
	public final static String ACTION_CANCEL = "com.soltazo.animals.Audioplayer_1604083834_97c8a21cad.PlaylistManager.action.CANCEL";
	
	// Values that can be passed to Audioplayer_1604083834_97c8a21cad_PlaylistManager as extras in Intents
	private final static String EXTRA_FILENAME = "com.soltazo.animals.PlaylistManager.extra.FILENAME";
	private final static String EXTRA_MAX_AGE_MILLISECS = "com.soltazo.animals.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private final static String EXTRA_FILES_RES_ID = "com.soltazo.animals.PlaylistManager.extra.FILES_RES_ID";
	private final static String EXTRA_TITLES_RES_ID = "com.soltazo.animals.PlaylistManager.extra.TITLES_RES_ID";
	private final static String EXTRA_DESCRIPTIONS_RES_ID = "com.soltazo.animals.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private final static String EXTRA_TRACK_TYPES_RES_ID = "com.soltazo.animals.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private final static String EXTRA_SAVE_AFTER_EXPANDING = "com.soltazo.animals.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	// Broadcasts that may be sent by Audioplayer_1604083834_97c8a21cad_PlaylistManager
	public final static String BROADCAST_PLAYLIST_LOADED = "com.soltazo.animals.Audioplayer_1604083834_97c8a21cad.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public final static String BROADCAST_PLAYLIST_NOT_LOADED = "com.soltazo.animals.Audioplayer_1604083834_97c8a21cad.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";;
	public final static String BROADCAST_PLAYLIST_EXPANDED = "com.soltazo.animals.Audioplayer_1604083834_97c8a21cad.PlaylistManager.broadcast.PLAYLIST_EXPANDED";;
	public final static String BROADCAST_PLAYLIST_SAVED = "com.soltazo.animals.Audioplayer_1604083834_97c8a21cad.PlaylistManager.broadcast.PLAYLIST_SAVED";;
	public final static String BROADCAST_ERROR = "com.soltazo.animals.Audioplayer_1604083834_97c8a21cad.PlaylistManager.broadcast.ERROR";
	
	// Extras that can be delivered via a broadcast
	private final static String EXTRA_STATUS = "com.soltazo.animals.PlaylistManager.extra.STATUS";
	private final static String EXTRA_PLAYLIST_ID = "com.soltazo.animals.PlaylistManager.extra.PLAYLIST_ID";
	private final static long DEFAULT_MAX_AGE_MILLISECS = 1000L * 60L * 60L * 24L;	// One day
		
	// The current Playlist
	private static Playlist currentPlaylist = null;
	
	// Use this to later check status after an Intent has been processed
	private static final String PREFS_NAME = 
			"com.soltazo.animals.Audioplayer_1604083834_97c8a21cad.PlaylistManager";
	private final static String PREF_STATUS_KEY = "STATUS";
	
	// The BroadcastManager used
	private LocalBroadcastManager broadcastManager;
	
	// For loading a Playlist from a file
	private volatile Playlist.PlaylistLoader loader;
	
	// For expanding a Playlist
	private volatile Playlist.PlaylistExpander expander; 
	
	// Set to true if a CANCEL Intent is received
	private volatile boolean cancelled;

	// In case there needs to be a short term status
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Create an Audioplayer_1604083834_97c8a21cad_PlaylistManager.
	 */
	public Audioplayer_1604083834_97c8a21cad_PlaylistManager() {
		super("Audioplayer_1604083834_97c8a21cad_PlaylistManager");
	}

	/*
	 * Return an Intent to load a non-expanded Playlist from a file.
	 */
	static Intent createLoadIntent(Context context, String playlistFile) {
		Intent intent = 
				new Intent(Audioplayer_1604083834_97c8a21cad_PlaylistManager.ACTION_LOAD,
						null, context, Audioplayer_1604083834_97c8a21cad_PlaylistManager.class);
		intent.putExtra(Audioplayer_1604083834_97c8a21cad_PlaylistManager.EXTRA_FILENAME, playlistFile);
		// A zero maximum age switches off the staleness check, so loads started through this
		// intent accept a file of any age.
		intent.putExtra(Audioplayer_1604083834_97c8a21cad_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 
				0L);

		return intent;
	}
	
	/*
	 * Load a saved non-expanded Playlist from a file. Note that the loader may be changed by another
	 * thread, so don't assume that it will remain stable.
	 * 
	 * @param  maxAgeMillis If it is positive and the saved playlist is older, then load will return null,
	 *                      and set a saved status of STALE. 
	 * 
	 * @return The Playlist loaded, or null if the file doesn't exist, or is too old. If it's too
	 * old, then set a saved status of STALE.
	 */
	private Playlist loadPlaylist(String playlistFile, long maxAgeMillis) {
		// A new loader is made on every call, so a CANCEL arriving during load sets the state on
		// this instance via the volatile field.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before loading, so a slow load does not make the file look
				// older than it was when the request began.
				long now = System.currentTimeMillis();
				loader.load(this, playlistFile);
				
				if (!loader.isCancelled()) {
					if (!loader.isFailed()) {
						// Check whether the Playlist is too old to return
						long age = now - loader.timestamp;
						// A zero or negative limit turns off the age check. A negative age means
						// the saved timestamp is in the future, and that counts as stale too. For
						// example, a limit of 86400000 ms and a file saved 90000000 ms ago gives
						// STALE.
						if ((maxAgeMillis > 0) && ((age  < 0) || (age > maxAgeMillis))) {
							// It's too old to return
							setStatus(PlaylistStatus.STALE);
							return null;								
						}
						// The age check comes first, so a stale file is never turned into a
						// Playlist and never reported to AudioService.
						Playlist playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.playlistLoaded(playlist);
						
						return playlist;
					}
					setStatus(PlaylistStatus.ERROR_LOADING);
				} 
			}
			catch (FileNotFoundException e) {
				// File doesn't yet exist
				setStatus(PlaylistStatus.NOT_FOUND);				
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}			
		}
		
		// This is also reached on a cancelled or failed load. A cancelled load leaves the status
		// as it was, so callers check the cancel flags themselves.
		return null;
	}	
	
    /**
     * Get the current saved status of the PlaylistManager.
     * 
     * @param context The Context requesting the status.
     * 
     * @return the current status, as in the enum PlaylistStatus. If there
     * is no saved status, then returns PlaylistStatus.UNKNOWN.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
    	PlaylistStatus retStatus = PlaylistStatus.UNKNOWN;
    	
    	SharedPreferences prefs = context.getSharedPreferences(
    			PREFS_NAME, Context.MODE_PRIVATE);
    	if ((prefs != null) && prefs.contains(PREF_STATUS_KEY)) {
    		// valueOf throws if the stored string is not a current enum constant name. Renaming or
    		// removing a PlaylistStatus constant can therefore break reading a status that was
    		// already saved.
    		retStatus = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS_KEY, 
    				PlaylistStatus.UNKNOWN.name()));
    	}
    	
    	return retStatus;
    }
    
	public static String getPrefix() {
		return "com.soltazo.animals.Audioplayer_1604083834_97c8a21cad.PlaylistManager" + ".";
	}
    
    /*
     * Sets a new current Playlist
     */
    static void setCurrentPlaylist(Playlist playlist) {
    	Audioplayer_1604083834_97c8a21cad_PlaylistManager.currentPlaylist = playlist;
    }
		
    /*
     * Saves the Playlist. Must be called from the worker thread
     */
    private void savePlaylist(Playlist playlist, String fileName) {
    	
    	if ((playlist != null) && (fileName != null) && !"".equals(fileName)) {
	    	setStatus(PlaylistStatus.SAVING);
	    	loader = new Playlist.PlaylistLoader(playlist);
	    	if (loader == null) {
	    		return;
	    	}
			try {
				loader.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(fileName);
				return;
			}
			catch (IOException e) {
				e.printStackTrace();
			}    	
    	}
    	
    	setStatus(PlaylistStatus.ERROR_SAVING);
    	broadcastError(fileName, null);
    }

    /*
     * Set the status to a new status
     */
    private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus(PREF_STATUS_KEY, status);
    }
    
    /*
     * Broadcast that a Playlist has been saved successfully
     */
    private void broadcastPlaylistSaved(String fileName) {
		
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);

		broadcast.putExtra(EXTRA_FILENAME, fileName);
		
		broadcastManager.sendBroadcast(broadcast); 		
    }
    
    /**
     * Store the current status of the PlaylistManager in the saved shared
     * preferences file.
     * 
     * @param key The preference key
     * @param value The new status value
     */ 
    private void putStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// The write uses commit, not apply, so the status is stored before the next step.
				// A status check from another component then sees it at once.
				editor.commit();
			}
		}
    }
    
    /*
     * Broadcast an error in loading, expanding or saving a Playlist
     */
    private void broadcastError(String fileName, String playlistId) {
		
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);

		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			broadcast.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}		
		broadcastManager.sendBroadcast(broadcast); 		
    }
    
    /*
     * Return the current Playlist if any.
     */
   static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    
   /*
    * Return true if the saved status indicates that the Playlist is being expanded.
    */
    static boolean isExpanding(ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
    	
    	return (status == PlaylistStatus.EXPANDING);
    }
    
    /*
     * Return true if the saved status indicates that the Playlist is being loaded.
     */
     static boolean isLoading(ContextWrapper context) {
     	PlaylistStatus status = getStatus(context);
     	
     	// An expansion counts as loading here and as saving in isSaving, because an expand may end
     	// in a save.
     	return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
     }
         
    /*
     * Return true if the saved status indicates that the Playlist is being saved.
     */
     static boolean isSaving(ContextWrapper context) {
     	PlaylistStatus status = getStatus(context);
     	
     	return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
     }
     
     @Override
     public void onCreate() {
    	 super.onCreate();

    	 this.broadcastManager = LocalBroadcastManager.getInstance(this);
     }
	
     /*
      * Stop loading or expanding a Playlist when PlaylistManager is being shut down
      */
	 @Override
     public void onDestroy() {
    	 // If the PlaylistManager is being shut down while a Playlist load or expand is in progress, then stop it
		 if (status != PlaylistStatus.SAVING) {
			 if (loader != null) {
				if (loader.isLoading() || loader.isSaving()) {
				   loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}			
			 }
		 }
		 if ((expander != null) && (expander.isStarted() || expander.isExpanding())) {
			   expander.cancel();
		 }
		 super.onDestroy();
	 }
	 
	// Handles the Intents delivered to this IntentService on its worker thread
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			// Process the Intents according to their action
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
				// Intents without this extra get a one-day maximum age. That is stricter than
				// createLoadIntent, which passes zero.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
						DEFAULT_MAX_AGE_MILLISECS);
				
				// Check whether this Service was called well
				if ((playlistFileName == null) || "".equals(playlistFileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFileName, null);		
			    	return;     		
				} 
			
				Playlist playlist = loadPlaylist(playlistFileName, maxAgeMillisecs);
				
				// Report the load as cancelled if a cancel had been requested
				if (cancelled ||
						((loader != null) && loader.isCancelled()) ||
						((expander != null) && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(playlistFileName, null);	
					return;
				}
				else if (playlist != null) {
					if (playlist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						
						// The current Playlist is static. It outlives this service instance and is
						// read by later EXPAND and SAVE intents.
						Audioplayer_1604083834_97c8a21cad_PlaylistManager.currentPlaylist = playlist;
	
						broadcast.putExtra(EXTRA_FILENAME, playlistFileName);
						broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

						broadcastManager.sendBroadcast(broadcast); 				
					}
				}
				else {
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	
					broadcast.putExtra(EXTRA_STATUS, status.name());
					broadcast.putExtra(EXTRA_FILENAME, playlistFileName);
					
					broadcastManager.sendBroadcast(broadcast);					
				}
			}
		
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// An expand works on whatever the last load or setCurrentPlaylist stored, not on a
				// file named in the intent.
				Playlist basePlaylist = Audioplayer_1604083834_97c8a21cad_PlaylistManager.currentPlaylist;
				if (basePlaylist == null) {
					// There is no Playlist to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				boolean saveAfter = false;
				
				String id = basePlaylist.id;
				
				// Get the extras in the intent that started this service
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// A null file name passes this test. If save-after is requested, savePlaylist then
				// rejects the null name and reports ERROR_SAVING.
				if (!"".equals(fileName)) {
					saveAfter = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				}
				
				Playlist playlist = null;
				
				// Don't create the expander if the expansion had been cancelled
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, basePlaylist.id);			
					return;
				}
				else {
					Resources res = getResources();
					if (res != null) {
						// The field is set before the long expand call, so onStartCommand can
						// cancel it from the main thread.
						this.expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);
						if (this.expander != null) {
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							Playlist.PlaylistExpander expander = this.expander;
							expander.description = basePlaylist.description;
						    expander.author = basePlaylist.author;
						    expander.iconUri = basePlaylist.iconUri;
						    expander.genre = basePlaylist.genre;
							
							playlist = expander.setTracks(files, titles, descriptions, trackTypes).expand();
						}														
					}
				}
				
				// Check if the expander has been requested to be cancelled
				if ((expander != null) && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, id);			
				}
				else if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);			
				
					AudioService.playlistExpanded(playlist);
					
					if (playlist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						
						Audioplayer_1604083834_97c8a21cad_PlaylistManager.currentPlaylist = playlist;
						broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	
						broadcastManager.sendBroadcast(broadcast); 				
					}
					
					if (saveAfter) {
						// A failed save here sends its own ERROR broadcast after the EXPANDED
						// broadcast has already gone out.
						savePlaylist(playlist, fileName);
					}
				}
				else {
					// An error expanding the Playlist
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, id);			
				}
			}
			
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = Audioplayer_1604083834_97c8a21cad_PlaylistManager.currentPlaylist;
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				
				savePlaylist(playlist, fileName);
			}
			
			else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}
	
	/*
	 * Stop loading or expanding a Playlist when a CANCEL Intent is delivered.
	 */
	@Override
	public int onStartCommand (Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread, while onHandleIntent runs queued on the worker
		// thread. A CANCEL handled here can therefore interrupt work already in progress instead
		// of waiting behind it in the queue.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			// The cancelled flag is never cleared, so intents still queued in this service
			// instance report as cancelled.
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			
			stopSelf();	
		}
	   	
	    // The CANCEL intent is still queued, and onHandleIntent ignores it when its turn comes.
	    return super.onStartCommand(intent, flags, startId);
	}
}
