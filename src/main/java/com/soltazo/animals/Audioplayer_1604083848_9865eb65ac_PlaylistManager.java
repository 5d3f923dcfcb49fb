package com.soltazo.animals;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous operations on a
 * background thread.
 */
public class Audioplayer_1604083848_9865eb65ac_PlaylistManager extends IntentService {

    // The current playlist.
    private static Playlist currentPlaylist;

    // The status of the current/last load, save or expand operation.
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Creates a new {@link Intent} to load the playlist with the path and filename stored in the
     * parameter <i>filename</i>.
     *
     * @param context Context of the application.
     * @param filename The path/filename of the playlist to load.
     *
     * @return The created intent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Load intents always carry a maximum age of 0, which disables the staleness check in
        // loadPlaylist; the default of one day in onHandleIntent applies only to intents built
        // elsewhere without this extra.
        Intent intent  = new Intent(ACTION_LOAD, null, context, Audioplayer_1604083848_9865eb65ac_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the current status of the playlists.
     *
     * @param wrapper The {@link ContextWrapper} to use.
     *
     * @return The current status of the playlists.
     */
    static PlaylistStatus getStatus(ContextWrapper wrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPref = wrapper.getSharedPreferences(PLAYLIST_MANAGER_PREFIX, Context.MODE_PRIVATE);
        if (sharedPref != null && sharedPref.contains(PLAYLIST_MANAGER_STATUS)) {
            // The status is read from shared preferences rather than from the service field, so it
            // reflects the last persisted state even when no service instance is running. valueOf
            // throws if the stored string is not a constant name.
            status = PlaylistStatus.valueOf(sharedPref.getString(PLAYLIST_MANAGER_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getKeyPrefix()
    {
        // Returns the preference namespace plus a trailing dot, so callers can build keys under
        // the same namespace as the stored status.
        return PLAYLIST_MANAGER_PREFIX + ".";
    }

    /**
     * Checks whether an expansion of a playlist is currently running.
     *
     * @param wrapper The {@link ContextWrapper} to use.
     *
     * @return <b>true</b>, if an expansion of a playlist is running;
     *         or <b>false</b>, if not.
     */
    static boolean isExpanding(ContextWrapper wrapper) {
        return (getStatus(wrapper) == PlaylistStatus.EXPANDING);
    }

    /**
     * Checks whether a loading/expansion operation of a playlist is currently running.
     *
     * @param wrapper The {@link ContextWrapper} to use.
     *
     * @return <b>true</b>, if a loading/expansion operation of a playlist is running;
     *         or <b>false</b>, if not.
     */
    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = getStatus(wrapper);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Checks whether a saving/expansion operation of a playlist is currently running.
     *
     * @param wrapper The {@link ContextWrapper} to use.
     *
     * @return <b>true</b>, if a saving/expansion operation of a playlist is running;
     *         or <b>false</b>, if not.
     */
    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = getStatus(wrapper);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }


    /**
     * Sets the current {@link Playlist} to the value specified in the parameter <i>playlist</i>.
     *
     * @param playlist The {@link Playlist} to set.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        // The playlist is held in a static field, so it is shared by all service instances and
        // outlives the service; load and expand overwrite it on success.
        currentPlaylist = playlist;
    }

    /**
     * Returns the current {@link Playlist}.
     *
     * @return The current {@link Playlist}.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    // The namespace to use for shared preferences storage of the playlist manager state.
    private static final String PLAYLIST_MANAGER_PREFIX    = "com.soltazo.animals.Audioplayer_1604083848_9865eb65ac.PlaylistManager";

    // The name of the key to use to store the status of the playlists.
    private static final String PLAYLIST_MANAGER_STATUS    = "STATUS";

    // Action to indicate that a playlist should be loaded.
    private static final String ACTION_LOAD                = "com.soltazo.animals.Audioplayer_1604083848_9865eb65ac.PlaylistManager.action.LOAD";

    // Action to indicate that a playlist should be expanded.
    private static final String ACTION_EXPAND              = "com.soltazo.animals.Audioplayer_1604083848_9865eb65ac.PlaylistManager.action.EXPAND";

    // Action to indicate that a playlist should be saved.
    private static final String ACTION_SAVE                = "com.soltazo.animals.Audioplayer_1604083848_9865eb65ac.PlaylistManager.action.SAVE";

    // Action to indicate that a loading/expanding operation should be cancelled.
    private static final String ACTION_CANCEL              = "com.soltazo.animals.Audioplayer_1604083848_9865eb65ac.PlaylistManager.action.CANCEL";

    // Intent extra key for the filename.
    private final static String EXTRA_FILENAME             = "com.soltazo.animals.PlaylistManager.extra.FILENAME";

    // Intent extra key for the operation status name.
    private final static String EXTRA_STATUS               = "com.soltazo.animals.PlaylistManager.extra.STATUS";

    // Intent extra key for the playlist id.
    private final static String EXTRA_PLAYLIST_ID          = "com.soltazo.animals.PlaylistManager.extra.PLAYLIST_ID";

    // Intent extra key for the maximum age of a playlist to be loaded.
    private final static String EXTRA_MAX_AGE_MILLISECS    = "com.soltazo.animals.PlaylistManager.extra.MAX_AGE_MILLISECS";

    // Intent extra key for the files array resource id (only for expand operations).
    private final static String EXTRA_FILES_RES_ID         = "com.soltazo.animals.PlaylistManager.extra.FILES_RES_ID";

    // Intent extra key for the titles array resource id (only for expand operations).
    private final static String EXTRA_TITLES_RES_ID        = "com.soltazo.animals.PlaylistManager.extra.TITLES_RES_ID";

    // Intent extra key for the descriptions array resource id (only for expand operations).
    private final static String EXTRA_DESCRIPTIONS_RES_ID  = "com.soltazo.animals.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    // Intent extra key for the track types array resource id (only for expand operations).
    private final static String EXTRA_TRACK_TYPES_RES_ID   = "com.soltazo.animals.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    // Intent extra key to determine whether a playlist should be saved after it has been expanded.
    private final static String EXTRA_SAVE_AFTER_EXPANDING = "com.soltazo.animals.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Broadcast action to indicate that an error occurred during a loading/expanding operation.
    private final static String BROADCAST_ERROR            = "com.soltazo.animals.Audioplayer_1604083848_9865eb65ac.PlaylistManager.broadcast.ERROR";

    // Broadcast action to indicate that a playlist has been expanded.
    private final static String BROADCAST_EXPANDED         = "com.soltazo.animals.Audioplayer_1604083848_9865eb65ac.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    // Broadcast action to indicate that a playlist has been loaded.
    private final static String BROADCAST_LOADED           = "com.soltazo.animals.Audioplayer_1604083848_9865eb65ac.PlaylistManager.broadcast.PLAYLIST_LOADED";

    // Broadcast action to indicate that a playlist was not able to be loaded.
    private final static String BROADCAST_NOT_LOADED       = "com.soltazo.animals.Audioplayer_1604083848_9865eb65ac.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    // Broadcast action to indicate that a playlist has been saved.
    private final static String BROADCAST_SAVED            = "com.soltazo.animals.Audioplayer_1604083848_9865eb65ac.PlaylistManager.broadcast.PLAYLIST_SAVED";

    // The cancelled state of the current operation.
    private volatile boolean cancelled;

    // The broadcast manager to use.
    private LocalBroadcastManager broadcastManager;

    // The loader to use for the current loading operation.
    private volatile Playlist.PlaylistLoader loader;

    // The expander to use for the current expansion operation.
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Creates the service with the name of its worker thread.
     */
    public Audioplayer_1604083848_9865eb65ac_PlaylistManager() {
        super("Audioplayer_1604083848_9865eb65ac_PlaylistManager");
    }

    /**
     * Initializes the broadcast manager.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Cancels any running loading or expansion operation.
     */
    @Override
    public void onDestroy() {
        // A running loader is left alone while saving, because the loader field then holds the
        // saving loader and marking it cancelled could interrupt the write.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isRunning() || loader.isPending()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }

        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Handles cancel requests immediately, before queued intents are processed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // process the start command
        if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
            // mark the current operation as cancelled, stop the running loader/expander
            // and finish this service
            cancelled = true;
            // Cancel is handled here on the main thread because onHandleIntent runs queued intents
            // one at a time on the worker thread. A cancel queued behind a long load would
            // otherwise not run until the load had finished.
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        // The cancel intent is still passed on and queued, where onHandleIntent ignores it. The
        // cancelled flag is never reset, so every later intent handled by this instance counts as
        // cancelled.
        return super.onStartCommand(intent, flags, startId);
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            if (ACTION_LOAD.equals(intent.getAction())) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra defaults to one day; createLoadIntent always sets it to 0.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if ((filename != null) && (!"".equals(filename))) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // only report the result, if neither this service nor the loader
                    // or the expander has been cancelled
                    if (!cancelled) {
                        // Besides the service flag, the loader and expander are checked too, since
                        // onDestroy can cancel them without setting cancelled.
                        if (loader == null || !loader.isCancelled()) {
                            if (expander == null || !expander.isCancelled()) {
                                if (playlist != null) {
                                    if (playlist != null) {
                                        Intent broadcast = new Intent();
                                        broadcast.setAction(BROADCAST_LOADED);
                                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                        currentPlaylist = playlist;
                                        broadcast.putExtra(EXTRA_FILENAME, filename);
                                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                        broadcastManager.sendBroadcast(broadcast);
                                    }
                                }
                                else {
                                    Intent broadcast = new Intent();
                                    broadcast.setAction(BROADCAST_NOT_LOADED);
                                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                    // The status here is whatever loadPlaylist set, such as STALE,
                                    // NOT_FOUND or ERROR_LOADING, so receivers can tell why
                                    // nothing was loaded.
                                    broadcast.putExtra(EXTRA_STATUS, status.name());
                                    broadcast.putExtra(EXTRA_FILENAME, filename);
                                    broadcastManager.sendBroadcast(broadcast);
                                }
                            }
                            else {
                                setStatus(PlaylistStatus.CANCELLED_LOADING);
                                sendError(filename, null);
                            }
                        }
                        else {
                            setStatus(PlaylistStatus.CANCELLED_LOADING);
                            sendError(filename, null);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendError(filename, null);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(intent.getAction())) {
                setStatus(PlaylistStatus.EXPANDING);

                String playlistId = null;
                Playlist newPlaylist = null;
                // The static playlist is copied to a local first, so a concurrent change to
                // currentPlaylist cannot alter which playlist is expanded.
                Playlist originalPlaylist = currentPlaylist;
                if (originalPlaylist != null) {
                    playlistId = originalPlaylist.id;
                    // Each resource id defaults to 0 when missing, and getStringArray(0) throws
                    // Resources.NotFoundException, so expand intents must supply all four ids.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving after expansion is requested only when the filename is not empty; a
                    // null filename still passes this test, but savePlaylist rejects it and
                    // reports ERROR_SAVING.
                    boolean savePlaylist = ((!"".equals(filename)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)));

                    if (!cancelled) {
                        if (originalPlaylist != null) {
                            Resources res = getResources();
                            if (res != null) {
                                expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.name);
                                if (expander != null) {

                                    String[] files = res.getStringArray(filesResId);
                                    String[] titles = res.getStringArray(titlesResId);
                                    String[] descriptions = res.getStringArray(descriptionsResId);
                                    String[] types = res.getStringArray(trackTypesResId);
                                    // Playback state (repeat, shuffle, index, position) is copied
                                    // so the expanded playlist resumes where the original left
                                    // off.
                                    expander.repeat = originalPlaylist.repeat;
                                    expander.currentIndex = originalPlaylist.currentIndex;
                                    expander.shuffle = originalPlaylist.shuffle;
                                    expander.position = originalPlaylist.position;
                                    newPlaylist = expander.expand(files, titles, descriptions, types).build();
                                }
                            }
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendError(null, originalPlaylist.id);
                        return;
                    }

                    // The expander may have been cancelled from onStartCommand or onDestroy while
                    // expand ran; in that case the result is discarded.
                    if (!((expander != null) && (expander.isCancelled()))) {
                        if (newPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(newPlaylist);
                            if (newPlaylist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_EXPANDED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = newPlaylist;
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                                broadcastManager.sendBroadcast(broadcast);
                            }
                            if (savePlaylist) {
                                // The expanded playlist is saved only after EXPANDED has been
                                // broadcast, so the status then moves on to SAVING and SAVED or
                                // ERROR_SAVING.
                                savePlaylist(newPlaylist, filename);
                            }
                        }
                        else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            sendError(null, playlistId);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendError(null, playlistId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(intent.getAction())) {
                setStatus(PlaylistStatus.SAVING);
                // The playlist to save is always the shared current one; if none is set,
                // savePlaylist reports ERROR_SAVING.
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(intent.getAction())) {
                // nothing to do here, cancelling is handled by onStartCommand
            }
        }
    }




    /**
     * Loads the playlist with the name specified by the parameter <i>filename</i>,
     * which must also contain the path.
     *
     * @param filename The name (incl. path) of the playlist to load.
     * @param maxAgeMillis The maximum age of the playlist in milliseconds.
     *
     * @return The {@link Playlist} object created from the file specified by filename,
     *         or <b>null</b>, if an error occurred (file not found, io exception, ...),
     *         the loading operation was either aborted or cancelled
     *         or the stored playlist was too old.
     */
    @SuppressWarnings("SameParameterValue")
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long startTime = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled()) {
                    if (!loader.isAborted()) {
                        // The age is measured from the start of loading back to the timestamp
                        // stored in the file. A negative difference means the timestamp lies in
                        // the future and is also treated as stale. For example, with a max age of
                        // 86,400,000 ms, a file written 90,000,000 ms earlier is STALE.
                        long timeDifference = startTime - loader.timestamp;
                        boolean proceed = true;
                        // A max age of 0 or less accepts a playlist of any age.
                        if (maxAgeMillis > 0) {
                            if ((timeDifference < 0) || (timeDifference > maxAgeMillis)) {
                                proceed = false;
                                setStatus(PlaylistStatus.STALE);
                            }
                        }
                        if (proceed) {
                            playlist = loader.createPlaylist(this);
                            setStatus(PlaylistStatus.FRESH);
                            AudioService.onPlaylistLoaded(playlist);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
            } catch (FileNotFoundException e) {
                // This catch must stay before the IOException catch, because FileNotFoundException
                // is a subclass of it.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Saves the given playlist.
     *
     * @param playlist The playlist to save.
     *
     * @param filename The filename to save the playlist to.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            // The loader field is reused for saving, which is why onDestroy checks for SAVING
            // before cancelling the loader.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    sendPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    sendError(filename, null);
                }
            }
        }
        else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendError(filename, null);
        }
    }

    /**
     * Sets the status of the playlists to the value specified in the parameter
     * <i>status</i>.
     *
     * @param status The new status of the playlists.
     */
    @SuppressWarnings("SameParameterValue")
    private void setStatus(PlaylistStatus status) {
        // update status variable
        this.status = status;

        // persist status
        persistStatus(PLAYLIST_MANAGER_STATUS, status);
    }

    /**
     * Stores the current status in the shared preferences storage.
     *
     * @param key    The key of the shared preferences storage value to store.
     * @param status The current status of the playlist.
     */
    private void persistStatus(String key, PlaylistStatus status) {
        // commit writes synchronously, so getStatus in another component sees the new status as
        // soon as setStatus returns. This is acceptable because it runs on the worker thread.
        SharedPreferences sharedPref = getSharedPreferences(PLAYLIST_MANAGER_PREFIX, Context.MODE_PRIVATE);
        if (sharedPref != null) {
            SharedPreferences.Editor editor = sharedPref.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts an intent to indicate that the playlist has been saved.
     *
     * @param filename The filename the playlist has been saved to.
     */
    private void sendPlaylistSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Broadcasts an intent to indicate that an error occurred while loading, expanding
     * or saving a playlist.
     *
     * @param filename The filename of the playlist.
     * @param playlistId The id of the playlist which was about to be expanded.
     */
    private void sendError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The broadcast carries the status that the caller set just before, which tells receivers
        // the kind of failure: cancelled, error, not found and so on.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }
}
