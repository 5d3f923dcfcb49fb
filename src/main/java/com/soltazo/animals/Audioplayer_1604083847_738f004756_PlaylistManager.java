/*
 * Background service that loads, expands and saves one playlist, handling requests one at a time
 * on the IntentService worker thread and reporting each outcome through local broadcasts. Callers
 * build a LOAD intent with createLoadIntent or send EXPAND, SAVE or CANCEL actions. onHandleIntent
 * dispatches on the action, while onStartCommand catches CANCEL on the main thread so it can flag
 * work that is already running. Every status change goes through setStatus, which keeps it both in
 * a field and in shared preferences, so the static getStatus and is* helpers can read it from
 * other components. The loaded or expanded playlist is kept in a static field shared with callers.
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

public class Audioplayer_1604083847_738f004756_PlaylistManager
    extends
		IntentService {

    /**
     * Static so the playlist produced by one service instance stays readable after that instance
     * is destroyed. It is set by successful LOAD and EXPAND handling and by setCurrentPlaylist,
     * and it is the input for EXPAND and SAVE.
     */
    private static Playlist 										currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and cancel these
     * helpers while the worker thread creates and uses them.
     */
    private volatile Playlist.PlaylistLoader 						playlistStorage;
    private volatile Playlist.PlaylistExpander 						playlistExpander;
    private volatile PlaylistStatus 								status 	 = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent in onStartCommand. The LOAD and EXPAND branches check it to
     * report a cancelled outcome.
     */
    private volatile boolean 										cancelled;
    /**
     * Obtained in onCreate. Every broadcast method sends through it, so they all depend on
     * onCreate having run first, which the service lifecycle ensures.
     */
    private LocalBroadcastManager 	broadcaster;

    public Audioplayer_1604083847_738f004756_PlaylistManager() {

        super("Audioplayer_1604083847_738f004756_PlaylistManager");
    }

    /**
     * Builds a LOAD request for the given file. It always puts a max age of 0, which turns off the
     * staleness check in loadPlaylist. The 86400000 ms default in onHandleIntent therefore only
     * applies to LOAD intents that lack this extra.
     */
    static Intent createLoadIntent(Context context,
                                   String 	filename ) {
        String   action 			 = "com.soltazo.animals.Audioplayer_1604083847_738f004756.PlaylistManager.action.LOAD";
        Intent   intent 			 = new    Intent(	action,
                                                           null,
                                                           context,
                                                           Audioplayer_1604083847_738f004756_PlaylistManager.class 	);
        String   extra_filename 	 = "com.soltazo.animals.PlaylistManager.extra.FILENAME";
        long     default_max_age_ms  = 0L;
        intent.putExtra(        extra_filename,
                                filename  		);
        intent.putExtra(        "com.soltazo.animals.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                default_max_age_ms 		  	    );
        return intent;
    }

    /**
     * Loads a saved playlist and returns it, or returns null when the file is missing, the read
     * fails, the load was cancelled or the saved copy is too old. The reason is left in the status
     * rather than returned. On success the playlist is also handed to AudioService before it is
     * returned.
     */
    private Playlist loadPlaylist(	    String  filename,
                                        long    max_age_ms 	) {
        Playlist playlist = null;
        playlistStorage   = new Playlist.PlaylistLoader();
        if ( playlistStorage  != null ) {
        	try {
                long load_time = System.currentTimeMillis();
                playlistStorage.load(  this,
                                       filename 		);
                // If the loader reports cancellation, neither branch runs. The status then stays
                // LOADING, and onHandleIntent detects the cancel itself.
                if ( !playlistStorage.isCancelled()
                        && !playlistStorage.hasFailed() ) {
                    // a positive max_age_ms marks older saved playlists as stale
                    long age_ms = (load_time - playlistStorage.savedTimeMillis);
                    // Example: with max_age_ms 86400000 and a playlist saved 172800000 ms before
                    // load_time, age_ms exceeds the limit, so the status is STALE and the result
                    // is null. A saved time later than load_time gives a negative age and is also
                    // stale. A max_age_ms of 0 or less accepts any age.
                    if ( (max_age_ms > 0)
                    	    && ((age_ms < 0) || (age_ms > max_age_ms)) ) { 
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist  = playlistStorage.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if ( playlistStorage.hasFailed() ) {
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
     * Reads the last status written by setStatus from shared preferences, and returns UNKNOWN when
     * nothing has been stored yet. A stored name that is not a PlaylistStatus constant makes
     * valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
    	PlaylistStatus         status          = PlaylistStatus.UNKNOWN;
        SharedPreferences      settings 	   = context.getSharedPreferences("com.soltazo.animals.Audioplayer_1604083847_738f004756.PlaylistManager", MODE_PRIVATE);
        if ( settings != null ) {
        	if ( settings.contains("STATUS") ) {
        		PlaylistStatus default_status  = PlaylistStatus.UNKNOWN;
        		String         playlistStatus  = settings.getString(	"STATUS",
        				                                    default_status.name() 	); 
                status = PlaylistStatus.valueOf(playlistStatus);
        	}
        }
        return status;
    }
    
    /**
     * Returns the common start of every action and broadcast name used here. The extra keys begin
     * with a different prefix and do not match it.
     */
    public static String getPrefix() {
    	return "com.soltazo.animals.Audioplayer_1604083847_738f004756.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }

    /**
     * Writes the playlist to the named file. On success it sets SAVED, broadcasts PLAYLIST_SAVED
     * and returns early. A null playlist, a null or empty filename, or an IOException all fall
     * through to ERROR_SAVING and an ERROR broadcast carrying the filename.
     */
    private void savePlaylist(	Playlist        playlist,
    		                    String          filename ) {
    	if (   (playlist != null)
        	&& (filename != null)
        	&& !("".equals(filename)) ) {
            setStatus(PlaylistStatus.SAVING);
    		playlistStorage = new Playlist.PlaylistLoader(playlist);
    		if (playlistStorage == null) {
    			return;
    		}
    		try {
				playlistStorage.save(   this,
                                        filename 	);
				setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}        			
    	}
        setStatus(	PlaylistStatus.ERROR_SAVING);
        broadcastError(	filename,
                        (String)null   	);
    }
    
    /**
     * Every status change goes through here so that the field used in broadcasts and the persisted
     * value read by getStatus stay equal.
     */
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
        saveStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.soltazo.animals.Audioplayer_1604083847_738f004756.PlaylistManager.broadcast.PLAYLIST_SAVED"	);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT );
        broadcast 		.putExtra("com.soltazo.animals.PlaylistManager.extra.FILENAME", filename );
        broadcaster.sendBroadcast(broadcast);
    }

    private void saveStatus(      String           key,
                                  PlaylistStatus   status   	) {
        // commit is synchronous, so the new status is written before the worker moves on to its
        // next step.
        SharedPreferences settings = getSharedPreferences(  "com.soltazo.animals.Audioplayer_1604083847_738f004756.PlaylistManager",
                                                            MODE_PRIVATE );
        if ( settings != null 	) {
            SharedPreferences.Editor   preferences  = settings.edit();
            if (preferences != null 	) {
                preferences.putString( key, status.name());
                preferences.commit();
            }
        }
    }

    /**
     * The STATUS extra is read from the status field, so callers set the failure status before
     * calling this. Either argument may be null, and a null one is left out of the broadcast.
     */
    private void broadcastError(String filename,
                                String playlist_id  ) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.soltazo.animals.Audioplayer_1604083847_738f004756.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT );
        broadcast		 .putExtra("com.soltazo.animals.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            broadcast.putExtra(	     "com.soltazo.animals.PlaylistManager.extra.FILENAME", filename    );
        if (playlist_id != null)
            broadcast.putExtra( "com.soltazo.animals.PlaylistManager.extra.PLAYLIST_ID", playlist_id );
        broadcaster.sendBroadcast(broadcast);
    }
    
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }

    /**
     * These helpers read the persisted status, so they answer from the last setStatus call even
     * when no service instance is running.
     */
    static boolean isExpanding(ContextWrapper context) {
    	return ( getStatus(context)
    			 == PlaylistStatus.EXPANDING );
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
    	return (  (status == PlaylistStatus.LOADING)
    			  || (status == PlaylistStatus.EXPANDING) );
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
    	return (  (status == PlaylistStatus.SAVING)
    			  || (status == PlaylistStatus.EXPANDING) );
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster 		= LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // An in-progress load or save is marked cancelled, except while the status is SAVING, when
        // the loader is left untouched. A pending or running expansion is cancelled either way.
        if ( (status          		 != PlaylistStatus.SAVING)
        	 && (playlistStorage  != null)
             && ( playlistStorage.isLoading()
                  || playlistStorage.isSaving() ) )
            playlistStorage.state
                            = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if ( (playlistExpander  != null)
             && ( playlistExpander.isPending()
                  || playlistExpander.isExpanding() ))
             playlistExpander.cancel();
		super.onDestroy();
    }

    /**
     * Runs on the worker thread, one intent at a time, and branches on the action. A null intent
     * or an unknown action does nothing.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist    playlist = null;
        Resources   resources;
        Intent      broadcast;
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.soltazo.animals.Audioplayer_1604083847_738f004756.PlaylistManager.action.LOAD"
                    .equals(    action ) ) {
                setStatus(PlaylistStatus.LOADING);
                String  playlist_filename
                        =  intent.getStringExtra("com.soltazo.animals.PlaylistManager.extra.FILENAME");
                long    max_age_ms
                        =  intent.getLongExtra(         "com.soltazo.animals.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                                        86400000L );
                // A null or empty filename is reported as ERROR_LOADING with an ERROR broadcast,
                // and the loader is never created.
                boolean load_error
                        = (playlist_filename == null)
                         || ("".equals(   playlist_filename));
                if (load_error) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlist_filename,
                                   (String) null );
                } else {
                    playlist = loadPlaylist(   playlist_filename,
                                               max_age_ms       );
                    // Cancellation is checked before the result. A CANCEL that arrived during
                    // loading therefore reports CANCELLED_LOADING even if a playlist came back.
                    if ( cancelled
                         || ((playlistStorage != null)
                             && playlistStorage.isCancelled())
                         || ((playlistExpander != null)
                             && playlistExpander.isCancelled()) ) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError( playlist_filename,
                                        (String)null        );
                    } else if (playlist != null) {
                        broadcast = new Intent();
                        broadcast.setAction("com.soltazo.animals.Audioplayer_1604083847_738f004756.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT );
                        // The static current playlist is replaced before PLAYLIST_LOADED goes out,
                        // so receivers that call getCurrentPlaylist see the new one.
                        Audioplayer_1604083847_738f004756_PlaylistManager.currentPlaylist = playlist;
                        broadcast.putExtra("com.soltazo.animals.PlaylistManager.extra.FILENAME", playlist_filename );
                        broadcast.putExtra("com.soltazo.animals.PlaylistManager.extra.PLAYLIST_ID", playlist.id );
                        broadcaster.sendBroadcast(broadcast);
                    } else {
                        // A null result that was not cancelled lands here. The STATUS extra tells
                        // listeners why, for example NOT_FOUND, STALE or ERROR_LOADING.
                        broadcast = new Intent();
                        broadcast.setAction("com.soltazo.animals.Audioplayer_1604083847_738f004756.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT );
                        broadcast.putExtra("com.soltazo.animals.PlaylistManager.extra.STATUS", status.name());
                        broadcast.putExtra("com.soltazo.animals.PlaylistManager.extra.FILENAME", playlist_filename );
                        broadcaster.sendBroadcast(broadcast);
                    }
                }
            } else if ("com.soltazo.animals.Audioplayer_1604083847_738f004756.PlaylistManager.action.EXPAND"
                    .equals(action)) {
                // EXPAND builds a larger playlist from the current one plus four string-array
                // resources. Their ids arrive as extras, and each defaults to 0.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist    currentPlaylist
                        = getCurrentPlaylist();
                String      playlistId  = null;
                if (currentPlaylist != null) {
                    playlistId
                        = currentPlaylist.id;
                    int files_res_id
                        = intent.getIntExtra(
                                "com.soltazo.animals.PlaylistManager.extra.FILES_RES_ID",
                                0 				);
                    int titles_res_id
                        =  intent.getIntExtra(
                                "com.soltazo.animals.PlaylistManager.extra.TITLES_RES_ID",
                                0 				);
                    int descriptions_res_id
                        = intent.getIntExtra(
                                "com.soltazo.animals.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                                0 				);
                    int track_types_res_id
                        = intent.getIntExtra(
                                "com.soltazo.animals.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                                0 				);
                    String filename
                        = intent.getStringExtra("com.soltazo.animals.PlaylistManager.extra.FILENAME");
                    // A CANCEL received before expansion starts ends here with CANCELLED_EXPANDING
                    // and returns without building anything.
                    boolean expand_error
                        =  cancelled;
                    if (expand_error) {
                        setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                        broadcastError((String)null, currentPlaylist.id);
                        return;
                    }  else
                    if (currentPlaylist != null) {
                        resources = getResources();
                        if (resources != null) {
                            // The expander receives the current playlist's id and name, plus its
                            // author, image path, description and version. The built playlist
                            // keeps these and gains the tracks from the four arrays.
                            playlistExpander
                                = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
                            if (playlistExpander != null) {
                                String[] files
                                        = resources.getStringArray(files_res_id);
                                String[] titles
                                        = resources.getStringArray(titles_res_id);
                                String[] descriptions
                                        = resources.getStringArray(descriptions_res_id);
                                String[] track_types
                                        = resources.getStringArray(track_types_res_id);
                                playlistExpander.author
                                        = currentPlaylist.author;
                                playlistExpander.imagePath
                                        = currentPlaylist.imagePath;
                                playlistExpander.description
                                        = currentPlaylist.description;
                                playlistExpander.version
                                        = currentPlaylist.version;
                                playlist = playlistExpander.addTracks(  files,
                                                                        titles,
                                                                        descriptions,
                                                                        track_types  )
                                                           .build();
                            }
                        }
                    }
                    // Outcomes are checked in this order: a cancelled expander comes first, then a
                    // built playlist, and otherwise ERROR_EXPANDING carrying the playlist id.
                    if ((playlistExpander != null)
                            && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError( (String) null,
                                        playlistId );
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is notified before the static current playlist is replaced
                        // and before the PLAYLIST_EXPANDED broadcast is sent.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            broadcast = new Intent();
                            broadcast.setAction("com.soltazo.animals.Audioplayer_1604083847_738f004756.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT );
                            // Qualified with the class name because the local currentPlaylist
                            // declared in this branch shadows the static field.
                            Audioplayer_1604083847_738f004756_PlaylistManager.currentPlaylist = playlist;
                            broadcast.putExtra("com.soltazo.animals.PlaylistManager.extra.PLAYLIST_ID", playlist.id );
                            broadcaster.sendBroadcast(broadcast);
                        }
                        // Saving after expansion happens only when the SAVE_AFTER_EXPANDING extra
                        // is true. savePlaylist then reports its own SAVED or ERROR_SAVING
                        // outcome.
                        if (!("".equals(filename))
                                && intent.getBooleanExtra(
                                        "com.soltazo.animals.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                        false 				) )
                            savePlaylist(playlist, filename);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError( (String) null,
                                        playlistId    );
                    }
				} else {
                    // With no current playlist there is nothing to expand, so the result is
                    // ERROR_EXPANDING with neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(	(String) null,
                                    (String) null   );
                }
            } else if ("com.soltazo.animals.Audioplayer_1604083847_738f004756.PlaylistManager.action.SAVE"
                    .equals(action)) {
                // SAVE works on the static current playlist. If none has been loaded, expanded or
                // set, savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist    currentPlaylist
                        = getCurrentPlaylist();
                savePlaylist(	currentPlaylist,
                        ( intent.getStringExtra(
                                "com.soltazo.animals.PlaylistManager.extra.FILENAME") 		) );



            } else if ("com.soltazo.animals.Audioplayer_1604083847_738f004756.PlaylistManager.action.CANCEL"
                    .equals(action)) {
            	// cancelling is handled in onStartCommand
            }
		}
    }
    
    @Override
    public int onStartCommand(	Intent  intent,
    							int     flags,
    							int     startId ) {
    	// Runs on the main thread before the intent is queued, so a CANCEL can reach a load or
    	// expansion that is still running on the worker thread. The CANCEL intent is still passed
    	// to super and later reaches onHandleIntent, where its branch does nothing.
    	if ( (intent != null)
    		 && "com.soltazo.animals.Audioplayer_1604083847_738f004756.PlaylistManager.action.CANCEL".equals(intent.getAction()) ) {
            cancelled = true;
            if (playlistStorage != null)
                playlistStorage.state
                        = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    		if (playlistExpander != null)
    			playlistExpander.cancel();
    		// stopSelf leads to onDestroy, which repeats the cancellation for any loader or
    		// expander that is still active.
    		stopSelf();
    	}
        return super.onStartCommand(intent, flags, startId);
    }
}
