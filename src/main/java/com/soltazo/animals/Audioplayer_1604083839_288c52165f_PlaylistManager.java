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
 * IntentService runs LOAD, EXPAND and SAVE one at a time on a worker thread; CANCEL is caught in
 * onStartCommand on the main thread so it can interrupt the running one.
 */
public class Audioplayer_1604083839_288c52165f_PlaylistManager extends IntentService
{
    public static final String                PREFERENCES = "com.soltazo.animals.Audioplayer_1604083839_288c52165f.PlaylistManager";
    public  static final String                PREFERENCES_STATUS = "STATUS";

    public  static final String                FILENAME = "com.soltazo.animals.PlaylistManager.extra.FILENAME";
    public  static final String                FILES_RES_ID = "com.soltazo.animals.PlaylistManager.extra.FILES_RES_ID";
    public  static final String                TITLES_RES_ID = "com.soltazo.animals.PlaylistManager.extra.TITLES_RES_ID";
    public  static final String                DESCRIPTIONS_RES_ID = "com.soltazo.animals.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public  static final String                TRACK_TYPES_RES_ID = "com.soltazo.animals.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public  static final String                PLAYLIST_ID = "com.soltazo.animals.PlaylistManager.extra.PLAYLIST_ID";
    public  static final String                MAX_AGE_MILLISECS = "com.soltazo.animals.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public  static final String                SAVE_AFTER_EXPANDING = "com.soltazo.animals.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public  static final String                STATUS = "com.soltazo.animals.PlaylistManager.extra.STATUS";

    /**
     * Volatile because onStartCommand and onDestroy read or write these on the main thread while
     * onHandleIntent runs on the worker.
     */
    private volatile   PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile   boolean                cancelled;

    private volatile   Playlist.PlaylistLoader loader;
    private volatile   Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcaster;

    // Cache of current playlist for convenience.
    private static Playlist currentPlaylist;

    private static final String ACTION_LOAD =
            "com.soltazo.animals.Audioplayer_1604083839_288c52165f.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = 
            "com.soltazo.animals.Audioplayer_1604083839_288c52165f.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = 
            "com.soltazo.animals.Audioplayer_1604083839_288c52165f.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
            "com.soltazo.animals.Audioplayer_1604083839_288c52165f.PlaylistManager.action.CANCEL";

    public  static final String ACTION_PLAYLIST_LOADED =
            "com.soltazo.animals.Audioplayer_1604083839_288c52165f.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public  static final String ACTION_PLAYLIST_NOT_LOADED =
            "com.soltazo.animals.Audioplayer_1604083839_288c52165f.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public  static final String ACTION_PLAYLIST_SAVED =
            "com.soltazo.animals.Audioplayer_1604083839_288c52165f.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public  static final String ACTION_PLAYLIST_EXPANDED =
            "com.soltazo.animals.Audioplayer_1604083839_288c52165f.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public  static final String ACTION_ERROR = 
            "com.soltazo.animals.Audioplayer_1604083839_288c52165f.PlaylistManager.broadcast.ERROR";

    public Audioplayer_1604083839_288c52165f_PlaylistManager()
    {
        super("Audioplayer_1604083839_288c52165f_PlaylistManager");
    }

    /**
     * Creates a new intent to load a playlist from a file.
     * 
     * @param filename
     *          Name of playlist file to load.
     * @return  The new intent.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1604083839_288c52165f_PlaylistManager.class);
        intent.putExtra(FILENAME, filename);
        // A max age of 0 turns the staleness check off, so a load built here never reports STALE;
        // an intent that omits the extra gets one day instead.
        intent.putExtra(MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Loads a playlist from a file.
     * 
     * @param filename
     *          Name of file to load.
     * @param maxAgeMilliSecs
     *          Maximum age of file to load in milliseconds. Ignored if 0.
     * @return  Loaded playlist.  
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs)
    {
        Playlist playlist = null;

        // Open a new loader.
        loader = new Playlist.PlaylistLoader();

        // Always true right after the constructor; the null check never skips the load.
        if (loader != null)
        {
            try
            {
                // Get current time.
                long now = System.currentTimeMillis();

                // Attempt to load the playlist from disk.
                loader.load(Audioplayer_1604083839_288c52165f_PlaylistManager.this, filename);

                // Make sure we weren't cancelled before processing.
                if (!loader.isCancelled() && !loader.isAborted())
                {
                    // Get the age of the playlist in milliseconds.
                    long age = now - loader.timestamp;
    
                    // If maximum age is set and the playlist is older than it (or dated in the future), playlist is stale.
                    if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs))
                    {
                        // A stale playlist is never built, so the method returns null and the
                        // caller broadcasts PLAYLIST_NOT_LOADED with status STALE.
                        updateStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        // Process the data from the loaded file into a playlist.
                        playlist = loader.createPlaylist(Audioplayer_1604083839_288c52165f_PlaylistManager.this);
                        
                        // Notify client that playlist was loaded.
                        updateStatus(PlaylistStatus.FRESH);
                        
                        // Inform the other components of the new playlist.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
                else if (loader.isAborted())
                {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e)
            {
                // No playlist file exists yet.
                updateStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        // Null on stale, missing, unreadable or cancelled loads; the caller tells these apart only
        // through the status field.
        return playlist;
    }

    /**
     * Returns current status of PlaylistManager.
     * 
     * @param contextWrapper The wrapper for the current context
     * @return The current status of PlaylistManager
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        
        // Mode 0 is private. The status lives in shared preferences so other components can read
        // it through readStatus without binding to the service.
        SharedPreferences settings = contextWrapper.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        
        if (settings != null && settings.contains(PREFERENCES_STATUS))
        {
            String statusString = settings.getString(PREFERENCES_STATUS, PlaylistStatus.UNKNOWN.name());
            // valueOf throws if the stored text is not a PlaylistStatus constant name, so values
            // written here must stay enum names.
            playlistStatus = PlaylistStatus.valueOf(statusString);
        }
        
        return playlistStatus;
    }
    
    public static String getPreferencesName()
    {
        // The same file name that readStatus and putStatusPreference use.
        return PREFERENCES;
    }
    
    /**
     * Returns reference to current playlist.
     * 
     * @return Reference to current playlist.
     */
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }
    
    /**
     * Sets current playlist.
     * 
     * @param playlist The new current playlist.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }
    
    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        // Reads the persisted value, so after the process restarts this still reflects the last
        // status written, even if no work is running.
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus s = readStatus(contextWrapper);
        return ((s == PlaylistStatus.LOADING) || (s == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus s = readStatus(contextWrapper);
        return ((s == PlaylistStatus.SAVING) || (s == PlaylistStatus.EXPANDING));
    }
    
    /**
     * Saves given playlist to a file.
     * 
     * @param playlist Playlist to save.
     * @param filename File to save playlist to.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        // Check for all required information.
        if (playlist != null && filename != null && !("").equals(filename))
        {
            updateStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null)
            {
                try
                {
                    // Store playlist to disk.
                    loader.save(Audioplayer_1604083839_288c52165f_PlaylistManager.this, filename);

                    // Notify client that playlist was saved.
                    updateStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    // Returning here skips the error path below; any IOException falls through to
                    // it.
                    return;
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
        
        // If we reach this, something went wrong. 
        updateStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates status field and persists it.
     * 
     * @param status The new status of this playlist manager
     */
    private void updateStatus(PlaylistStatus status)
    {
        this.status = status;
        // The field feeds the STATUS extra in broadcasts; the preference feeds readStatus in other
        // components. Both must change together.
        putStatusPreference(PREFERENCES_STATUS, status);
    }
    
    /**
     * Broadcasts an indication that a playlist was saved.
     * 
     * @param filename Name of the file the playlist was saved to.
     */
    private void broadcastPlaylistSaved(String filename)
    {
        Intent i = new Intent();
        i.setAction(ACTION_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(FILENAME, filename);
        broadcaster.sendBroadcast(i);
    }

    /**
     * Save a status preference with the given id.
     *
     * @param id       Identifier of string preference.
     * @param status   Status to store.
     */
    private void putStatusPreference(String id, PlaylistStatus status)
    {
        SharedPreferences settings = this.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
             
            if (editor != null)
            {
                editor.putString(id, status.name());
                // commit is synchronous, so the status is on disk before any broadcast that
                // follows.
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts an error status.
     * 
     * @param filename Filename of selected playlist.
     * @param playlistId ID of selected playlist.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent in = new Intent();
        in.setAction(ACTION_ERROR);
        in.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends the status field as it stands, so callers must call updateStatus before
        // broadcastError for the extra to carry the right reason.
        in.putExtra(STATUS, status.name());
        if (filename != null)
            in.putExtra(FILENAME, filename);
        if (playlistId != null)
            in.putExtra(PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(in);
}
    
    @Override
    public void onCreate() 
    {
        super.onCreate();
        // Must be set before any intent is handled, since every broadcast method dereferences it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A loader busy with a save is left to run; only a load in progress is flagged as
        // cancelled.
        if (status != PlaylistStatus.SAVING)
        {
            if (loader != null)
            {
                if (loader.isRunning() || loader.isPending())
                    // Flag that loader was canceled.
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        
        if (expander != null)
        {
            if (expander.isRunning() || expander.isPending())
                expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Handles the intents passed in.
     * @param intent
     */
    @Override
    protected void onHandleIntent(Intent intent) 
    {
        // The system may redeliver a null intent; there is nothing to handle then.
        if (intent == null)
            return;

        String action = intent.getAction();

        // Check for one of the intents we know how to handle.
        if (ACTION_LOAD.equals(action))
        {
            // Notify other components that we're starting a possibly long operation.
            updateStatus(PlaylistStatus.LOADING);

            // Get parameters form the intent
            final String filename = intent.getStringExtra(FILENAME);
            // With no MAX_AGE_MILLISECS extra the limit defaults to one day (86400000 ms);
            // createLoadIntent sends 0, which disables the check.
            final long maxAgeMilliSecs = intent.getLongExtra(
                    MAX_AGE_MILLISECS,
                    86400000L);

            // Make sure we have a valid filename.
            if (filename == null || ("").equals(filename))
            {
                updateStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }
            else
            {
                // Attempt to load the playlist from the file, handling a cancellation if one occurred.
                Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);

                // Treat the load as cancelled if a CANCEL intent arrived or either worker object
                // was flagged, even when a playlist came back.
                if (!cancelled && (loader == null || !loader.isCancelled()) &&
                                  (expander == null || !expander.isCancelled()))
                {
                    if (playlist == null)
                    {
                        // If we reach this, something went wrong while trying to get the playlist
                        Intent in = new Intent();
                        in.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        in.addCategory(Intent.CATEGORY_DEFAULT);
                        in.putExtra(STATUS, status.name());
                        in.putExtra(FILENAME, filename);
                        // Receivers get the reason through STATUS, such as STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        broadcaster.sendBroadcast(in);
                    }
                    else
                    {
                        if (playlist != null)
                        {
                            Intent in = new Intent();
                            in.setAction(ACTION_PLAYLIST_LOADED);
                            in.addCategory(Intent.CATEGORY_DEFAULT);
                            // Cached before the broadcast so receivers that call
                            // getCurrentPlaylist see the new playlist.
                            currentPlaylist = playlist;
                            in.putExtra(FILENAME, filename);
                            in.putExtra(PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(in);
                        }
                    }
                }
                else
                {  
                    updateStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
            }
        }
        else if (ACTION_EXPAND.equals(action))
        {
            // Notify other components that we're starting a possibly long operation.
            updateStatus(PlaylistStatus.EXPANDING);

            // Get the current playlist.
            Playlist playlist = currentPlaylist;
            // Stays null unless expansion reaches build, which leads to ERROR_EXPANDING below.
            Playlist newPlaylist = null;
            String id = null;
            
            if (playlist != null)
            {
                id = playlist.id;
                
                // Resource IDs for files, track types, and display names.
                final int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
                // Each extra defaults to resource ID 0; getStringArray then throws
                // Resources.NotFoundException, which nothing here catches.
                final int displayNamesResId = intent.getIntExtra(TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
    
                // Filename to save expanded playlist into, if required.
                final String filename = intent.getStringExtra(FILENAME);
                
                // Expanded playlist should be saved to file on completion, if filename is NOT empty.
                final boolean saveAfterExpanding = (!("").equals(filename) &&
                        intent.getBooleanExtra(
                                SAVE_AFTER_EXPANDING,
                                false));
    
                // Check for a cancellation.
                if (cancelled)
                {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                }
                else
                {
                    // Always true here, since the outer block already checked for null.
                    if (playlist != null)
                    {
                        // Get resources.
                        Resources resources = getResources();
                        
                        if (resources != null)
                        {
                            // Create playlist expander.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
        
                            if (expander != null)
                            {
                                // Expand playlist from given resource arrays. 
                                String[] files = resources.getStringArray(filesResId);
                                String[] displayNames = resources.getStringArray(displayNamesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);

                                String[] trackTypeArray = resources.getStringArray(trackTypesResId);
        
                                // Set expander parameters.
                                expander.author = playlist.author;
                                expander.description = playlist.description;
                                expander.imageUrl = playlist.imageUrl;
                                expander.link = playlist.link;
        
                                // Expand.
                                newPlaylist = expander.addTracks(files, displayNames, descriptions, trackTypeArray).build();
                            }
                        }
                    }
                }
                        
                // If expanding playlist was cancelled, notify clients of cancellation.
                if ((expander != null) && (expander.isCancelled()))
                {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, id);
                }
                else if (newPlaylist != null)
                {
                    updateStatus(PlaylistStatus.EXPANDED);

                    // Inform the other components of the new playlist.
                    AudioService.onPlaylistExpanded(newPlaylist);

                    // Notify client that playlist was expanded.
                    if (newPlaylist != null)
                    {
                        Intent in = new Intent();
                        in.setAction(ACTION_PLAYLIST_EXPANDED);
                        in.addCategory(Intent.CATEGORY_DEFAULT);
                        // Cached before the broadcast so receivers reading getCurrentPlaylist see
                        // the expanded playlist.
                        currentPlaylist = newPlaylist;
                        in.putExtra(PLAYLIST_ID, newPlaylist.id);
                        broadcaster.sendBroadcast(in);
                    }
    
                    // Save the expanded playlist to the given file, if SAVE_AFTER_EXPANDING was specified 
                    // and is true.
                    if (saveAfterExpanding)
                    {
                        // Runs after the EXPANDED broadcast, so receivers see EXPANDED first and
                        // then SAVING and SAVED or ERROR_SAVING.
                        savePlaylist(newPlaylist, filename);
                    }
                }
                else
                {
                    // If we reach this, something went wrong. 
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, id);
                }
            }
            else
            {
                // If we reach this, something went wrong. 
                updateStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        }
        else if (ACTION_SAVE.equals(action))
        {
            // Notify other components that we're starting a possibly long operation.
            updateStatus(PlaylistStatus.SAVING);

            // Playlist is always saved from the current (in-memory) playlist.
            final Playlist playlist = currentPlaylist;

            // Get the filename to save the playlist to from the intent.
            final String filename = intent.getStringExtra(FILENAME);

            // Do the actual saving.
            savePlaylist(playlist, filename);
        }
    }

    /*
     * (non-Javadoc)
     * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) 
    {
        if (intent != null)
        {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                // Set flags indicating a cancel has been requested.
                cancelled = true;
                
                if (loader != null)
                {
                    // Flag that loader was canceled.
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                
                if (expander != null)
                {
                    expander.cancel();
                }
                
                // Stop service immediately, other actions are now irrelevant.
                stopSelf();
            }
        }

        // Any other action is queued for onHandleIntent by the superclass; CANCEL is queued too
        // but matches no branch there.
        return super.onStartCommand(intent, flags, startId);
    }
}
