/*
 * Runs playlist loading, expansion and saving one request at a time on the IntentService worker
 * thread, choosing the work by the intent action. Each step records a PlaylistStatus both in a
 * field and in private shared preferences, so the static isLoading, isExpanding and isSaving
 * checks can read progress from outside the service. The loaded or expanded playlist lives in a
 * static field that persists between requests: expand and save both work on whatever a previous
 * load or expand left there. Results go out as local broadcasts. A cancel is acted on in
 * onStartCommand on the main thread, which flags the running loader or expander.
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
 * Manage a playlist in a separate thread.
 *
 */
public class Audioplayer_1604083841_4148f6bcdf_PlaylistManager extends IntentService {

    /** Actions */
    private static final String ACTION_PREFIX = "com.soltazo.animals.Audioplayer_1604083841_4148f6bcdf.PlaylistManager.";
    private static final String ACTION_CANCEL = ACTION_PREFIX +
            "action.CANCEL";
    private static final String ACTION_EXPAND = ACTION_PREFIX +
            "action.EXPAND";
    private static final String ACTION_LOAD = ACTION_PREFIX +
            "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX +
            "action.SAVE";

    /** Broadcasts */
    private static final String BROADCAST_ERROR = ACTION_PREFIX +
            "broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX +
            "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX +
            "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX +
            "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX +
            "broadcast.PLAYLIST_SAVED";

    /** Prefix of the extra tags. */
    private static final String EXTRA_PREFIX = "com.soltazo.animals.PlaylistManager.";

    /** Extra tag for the playlist id. */
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX +
            "extra.PLAYLIST_ID";

    /** Extra tag for the status. */
    private static final String EXTRA_STATUS = EXTRA_PREFIX +
            "extra.STATUS";

    /** Extra tag for the name of the file containing (or to contain) the
     * playlist. */
    private static final String EXTRA_FILENAME = EXTRA_PREFIX +
            "extra.FILENAME";

    /** Extra tag for the maximum age (in milliseconds) a playlist loaded
     * from file is considered fresh (optional). */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX +
            "extra.MAX_AGE_MILLISECS";

    /** Extra tag for the resource id for the files string array. */
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX +
            "extra.FILES_RES_ID";

    /** Extra tag for the resource id for the track titles string array. */
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX +
            "extra.TITLES_RES_ID";

    /** Extra tag for the resource id for the track descriptions string
     * array. */
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX +
            "extra.DESCRIPTIONS_RES_ID";

    /** Extra tag for the resource id for the track types string array. */
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX +
            "extra.TRACK_TYPES_RES_ID";

    /** Extra tag for the flag to indicate if a playlist should be saved to a
     * file after being expanded. */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX +
            "extra.SAVE_AFTER_EXPANDING";

    /** Preference name. */
    private static final String PREFERENCE_NAME = "com.soltazo.animals.Audioplayer_1604083841_4148f6bcdf.PlaylistManager";

    /** Preference keys. */
    private static final String PREFERENCE_STATUS = "STATUS";

    /** Playlist loaded and/or expanded. */
    private static Playlist loadedPlaylist;

    /**
     * Volatile because the worker thread assigns these tasks while onStartCommand and onDestroy
     * read and cancel them from the main thread; savePlaylist also reuses loadTask, so a cancel
     * reaches saves too.
     */
    private volatile Playlist.PlaylistLoader loadTask;
    private volatile Playlist.PlaylistExpander expandTask;

    /**
     * Set only by a cancel intent in onStartCommand and checked by the worker after loading and
     * before expanding.
     */
    private volatile boolean cancelled;
    /**
     * Mirror of the status most recently written to preferences by setStatus; error and not-loaded
     * broadcasts copy its name into EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcastManager;

    public Audioplayer_1604083841_4148f6bcdf_PlaylistManager() {
        // The string passed to super names the worker thread that IntentService creates.
        super("Audioplayer_1604083841_4148f6bcdf_PlaylistManager");
    }

    /**
     * Builds a load request with a maximum age of 0, which fails the maxAgeMillis > 0 test in
     * loadPlaylist, so a file loaded this way is never reported STALE whatever its timestamp.
     */
    static Intent buildLoadIntent(Context context, String fn) {
        Intent intent = new Intent(ACTION_LOAD, null,
                context, Audioplayer_1604083841_4148f6bcdf_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fn);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Returns the playlist only when the loader finishes without cancel or failure and the file is
     * fresh enough, and otherwise returns null with the reason left in status. A cancelled load
     * changes no status here, so it stays LOADING for the caller to detect.
     */
    private Playlist loadPlaylist(String fn, long maxAgeMillis) {
        Playlist playlist = null;

        /* Load from file. */
        loadTask = new Playlist.PlaylistLoader();
        if (loadTask != null) {
            try {
                // Taken before load() runs, so the time spent reading the file is not added to the
                // age.
                long timeNow = System.currentTimeMillis();

                loadTask.load(this, fn);
                if ((!loadTask.isCancelled()) && (!loadTask.hasFailed())) {
                    long age = timeNow - loadTask.timestamp;

                    /* Compare age of playlist file with maximum age and decide
                     * if we should refresh it (expand) or not. */
                    if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loadTask.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is told about the playlist here, before onHandleIntent
                        // stores it in loadedPlaylist and sends the loaded broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loadTask.hasFailed()) {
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
     * Returns the current playlist status.
     *
     * @param cw the context wrapper used to read the preferences
     *
     * @return the playlist status
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        // Stays UNKNOWN when nothing has been stored yet; a stored value must be the exact name of
        // a PlaylistStatus constant, or valueOf throws IllegalArgumentException.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = cw.getSharedPreferences(
                PREFERENCE_NAME, Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains(PREFERENCE_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREFERENCE_STATUS,
                            PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Returns the action prefix associated with this class.
     *
     * @return the action prefix
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Sets the current playlist.
     *
     * @param newPlaylist the playlist
     */
    static void setLoadedPlaylist(Playlist newPlaylist)
    {
        loadedPlaylist = newPlaylist;
    }

    /**
     * Save a playlist into a file.
     *
     * @param playlist the playlist to save
     * @param fn the name of the file
     */
    private void savePlaylist(Playlist playlist, String fn) {
        // A null or empty filename, or no playlist, goes straight to ERROR_SAVING with an error
        // broadcast, without touching loadTask.
        if ((playlist == null) || (fn == null) || ("".equals(fn))) {
            setStatus(PlaylistStatus.ERROR_SAVING);

            /* still need to broadcast the error */
            sendErrorBroadcast(fn, null);

            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // The saver goes into loadTask, so a cancel in onStartCommand also marks a save as
        // cancelled.
        loadTask = new Playlist.PlaylistLoader(playlist);
        if (loadTask != null) {
            try {
                loadTask.save(this, fn);
                setStatus(PlaylistStatus.SAVED);
                sendSavedBroadcast(fn);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Reached only when save() threw an IOException, because the success path returns early.
        setStatus(PlaylistStatus.ERROR_SAVING);

        /* still need to broadcast the error */
        sendErrorBroadcast(fn, null);
    }

    private void setStatus(PlaylistStatus newStatus) {
        // Every status change is persisted right away, so other components polling readStatus see
        // it while the request is still running.
        status = newStatus;

        /* save status in the preferences */
        saveStatusPref(PREFERENCE_STATUS, status);
    }

    private void sendSavedBroadcast(String fn) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, fn);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void saveStatusPref(String preference, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFERENCE_NAME,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(preference, status.name());
                // commit() writes synchronously, so the stored status is in place before the
                // caller goes on to broadcast or to the next step.
                editor.commit();
            }
        }
    }

    private void sendErrorBroadcast(String fileName, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The current status tells receivers which failure happened, for example ERROR_SAVING,
        // CANCELLED_LOADING or ERROR_EXPANDING; the file name and playlist id are added only when
        // known.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static boolean isExpanding(ContextWrapper cw) {
        // Reads the persisted status rather than the instance field, so it works without a
        // reference to the running service.
        return readStatus(cw) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        // EXPANDING also counts as loading.
        return ((status == PlaylistStatus.LOADING) ||
                (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSaving(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        // EXPANDING also counts as saving, since an expand request may end with a save.
        return ((status == PlaylistStatus.SAVING) ||
                (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must be set here, before any intent is handled, because every broadcast path
        // dereferences broadcastManager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        /* stop a running loader unless it is saving */
        if (status != PlaylistStatus.SAVING) {
            if ((loadTask != null) && (loadTask.isLoading() || loadTask.isSaving())) {
                loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // The expander is cancelled whenever it is still fetching or processing, with no exception
        // for a save in progress.
        if ((expandTask != null) && (expandTask.isFetching() || expandTask.isProcessing())) {
            expandTask.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // A missing or empty filename ends with ERROR_LOADING before any loader is created.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String fn = intent.getStringExtra(EXTRA_FILENAME);
                // If the extra is absent, the maximum age defaults to 86,400,000 ms (24 hours);
                // buildLoadIntent always supplies 0 instead.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);

                if ((fn == null) || ("".equals(fn))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);

                    /* still need to broadcast the error */
                    sendErrorBroadcast(fn, null);

                    return;
                }

                Playlist newPlaylist = loadPlaylist(fn, maxAgeMillis);
                // Checked after loadPlaylist returns, so a cancel that arrived during the load
                // still wins over a playlist that was loaded anyway.
                if (cancelled ||
                        ((loadTask != null) && (loadTask.isCancelled())) ||
                        ((expandTask != null) && (expandTask.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);

                    sendErrorBroadcast(fn, null);

                    return;
                }
                if (newPlaylist != null) {
                    /* Publish playlist in a broadcast intent. */

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    /* Set loaded playlist. */
                    setLoadedPlaylist(newPlaylist);

                    broadcastIntent.putExtra(EXTRA_FILENAME, fn);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                            newPlaylist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                } else {
                    Intent broadcastIntent = new Intent();
                    // Sent for stale, missing or failed files; EXTRA_STATUS carries which of these
                    // it was.
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, fn);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                int filesResId;
                int titlesResId;
                int descriptionsResId;
                int trackTypesResId;
                String fn;
                boolean saveAfterExpanding;
                Playlist newPlaylist = null;
                boolean expansionSuccessful = true;

                setStatus(PlaylistStatus.EXPANDING);

                // Expansion starts from the playlist a previous load or expand stored; with none
                // stored it ends with ERROR_EXPANDING and an error broadcast carrying neither
                // filename nor id.
                Playlist loadedPlaylist = getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    String loadedPlaylistId = loadedPlaylist.id;

                    /* Retrieve the ids of the string arrays describing the
                     * tracks. */
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(
                            EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(
                            EXTRA_TRACK_TYPES_RES_ID, 0);
                    fn = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving is requested only when the flag is set and the filename is not empty;
                    // a null filename passes this test, and savePlaylist then reports
                    // ERROR_SAVING.
                    saveAfterExpanding = (!"".equals(fn))
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        /* cancelled before the expander task was created */
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        sendErrorBroadcast(null, loadedPlaylist.id);
                        return;
                    } else if (loadedPlaylist != null) {
                        /* Expand playlist. */
                        Resources r = getResources();
                        if (r != null) {
                            expandTask = new Playlist.PlaylistExpander(loadedPlaylist.id,
                                    loadedPlaylist.name);
                            if (expandTask != null) {
                                String[] files = r.getStringArray(filesResId);
                                String[] titles = r.getStringArray(titlesResId);
                                String[] descriptions = r.getStringArray(descriptionsResId);
                                String[] trackTypes = r.getStringArray(trackTypesResId);
                                // These fields are copied from the loaded playlist onto the
                                // expander before expand() runs.
                                expandTask.description = loadedPlaylist.description;
                                expandTask.category = loadedPlaylist.category;
                                expandTask.topics = loadedPlaylist.topics;
                                expandTask.channels = loadedPlaylist.channels;
                                newPlaylist = expandTask.expand(files, titles,
                                        descriptions, trackTypes)
                                        .toPlaylist();
                            } else {
                                expansionSuccessful = false;
                            }
                        } else {
                            expansionSuccessful = false;
                        }
                    } else {
                        expansionSuccessful = false;
                    }

                    // Checked after expand() returns, so a cancel during expansion discards its
                    // result even if a playlist was built.
                    if ((expandTask != null) && (expandTask.isCancelled())) {
                        /* cancelled playlist expansion */
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        sendErrorBroadcast(null, loadedPlaylistId);

                        return;
                    }

                    if ((newPlaylist != null) && expansionSuccessful) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService gets the expanded playlist before the static field is
                        // replaced and the broadcast is sent.
                        AudioService.onPlaylistExpanded(newPlaylist);

                        if (newPlaylist != null) {
                            /* Publish playlist in a broadcast intent. */

                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            /* Set loaded playlist. */
                            setLoadedPlaylist(newPlaylist);

                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                                    newPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        if (saveAfterExpanding) {
                            // Runs after the expanded broadcast has been sent, and it reports its
                            // own saved or error broadcast.
                            savePlaylist(newPlaylist, fn);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);

                        sendErrorBroadcast(null, loadedPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    sendErrorBroadcast(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever playlist is stored at the moment; when none is stored,
                // savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                String fn = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(getLoadedPlaylist(), fn);
            } else if (ACTION_CANCEL.equals(action)) {
                /* handled in onStartCommand() */
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel can reach a task the
        // worker thread is still running.
        if ((intent != null) && (intent.getAction() != null)) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (loadTask != null) {
                    // The loader is marked cancelled by setting its state directly, while the
                    // expander is stopped through cancel().
                    loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expandTask != null) {
                    expandTask.cancel();
                }

                stopSelf();
            }
        }

        // The cancel intent is still passed to super and queued, and it reaches onHandleIntent,
        // where the cancel branch does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
