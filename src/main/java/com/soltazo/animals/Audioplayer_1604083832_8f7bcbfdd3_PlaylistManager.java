/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. Callers build intents with the ACTION_ and EXTRA_
 * constants, or use createLoadIntent for loads, and onHandleIntent dispatches them to
 * loadPlaylist, a PlaylistExpander or savePlaylist. Every status change goes through setStatus,
 * which updates the volatile field and a shared-preferences entry that readStatus and the static
 * is* helpers read from any component. The static currentPlaylist is shared state: a successful
 * load or expand replaces it, and expand and save work on it, so a load or setCurrentPlaylist must
 * come first. Cancel requests arrive in onStartCommand on the main thread and mark the current
 * loader, the expander and the cancelled flag, which the worker checks between steps.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_1604083832_8f7bcbfdd3_PlaylistManager extends IntentService
{

    public Audioplayer_1604083832_8f7bcbfdd3_PlaylistManager()
    {
        // The name passed to IntentService labels the worker thread that runs onHandleIntent.
        super("Audioplayer_1604083832_8f7bcbfdd3_PlaylistManager");
    }

    /**
     * Reads the status last written by putStatus, so callers need no reference to a running
     * service instance; it returns UNKNOWN when the preferences hold no STATUS entry yet.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // This must be the same preferences name that putStatus writes to, or readers would never
        // see the worker's status.
        SharedPreferences prefs = contextWrapper
                .getSharedPreferences("com.soltazo.animals.Audioplayer_1604083832_8f7bcbfdd3.PlaylistManager", Context.MODE_PRIVATE);

        if (prefs != null)
        {
            final String statusPrefKey = "STATUS";
            if (prefs.contains(statusPrefKey))
            {
                status = PlaylistStatus.valueOf(
                        prefs.getString(statusPrefKey, PlaylistStatus.UNKNOWN.name()));

            }
        }
        return status;

    }

    /**
     * Static so it outlives a single service instance and is reachable from the static getter and
     * setter; broadcastLoad and broadcastExpand replace it, while the expand and save actions read
     * it.
     */
    private static Playlist currentPlaylist;
    /**
     * Assigned in onCreate, before any intent is handled; every broadcast helper depends on it.
     */
    private LocalBroadcastManager broadcastManager;


    // volatile is used below because two threads (the UI thread and this service)
    // use/change this variable.
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Current loader, cancelled from onStartCommand and onDestroy
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Current expander, cancelled from onStartCommand and onDestroy
     */
    private volatile Playlist.PlaylistExpander expander;

    // volatile is used below because two threads (the UI thread and this service)
    // use/change this variable.
    private volatile boolean cancelled;

    /**
     * Returns the preferences name used for the status entry, followed by a trailing dot.
     */
    public static String getPrefix()
    {
        return "com.soltazo.animals.Audioplayer_1604083832_8f7bcbfdd3.PlaylistManager.";
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so any existing file is loaded
     * whatever its timestamp.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1604083832_8f7bcbfdd3_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Opens the file, checks failure, cancellation and age, and only then loads it; returns null
     * on any of those outcomes, leaving the reason in status (except cancellation, which
     * onHandleIntent reports).
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {

        Playlist playlist = null;
        PlaylistStatus loadFailureStatus = null;

        // Stored in the field rather than a local so onStartCommand and onDestroy can mark this
        // loader cancelled while open or load is running.
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try
            {
                // The clock is read before open, so the time spent opening does not count towards
                // the file's age.
                long nowMillis = System.currentTimeMillis();
                loader.open(this, filename);

                // A loader cancelled during open is not loaded, but no failure status is set here;
                // onHandleIntent turns it into CANCELLED_LOADING.
                boolean success = !loader.isCancelled() && !loader.hasFailed();
                if (loader.hasFailed())
                {
                    loadFailureStatus = PlaylistStatus.ERROR_LOADING;
                }
                if (success)
                {

                    // Example: maxAgeMillis 86400000 and a file modified 90000000 ms ago gives an
                    // age above the limit, so the status becomes STALE and nothing is loaded.
                    long ageMillis = nowMillis - loader.lastModifiedMillis;
                    if (maxAgeMillis > 0)
                    {
                        // a negative age means the timestamp lies in the future; treat it as stale
                        if ((ageMillis < 0) || (ageMillis > maxAgeMillis))
                        {
                            // stale: report it without loading
                            loadFailureStatus = PlaylistStatus.STALE;
                            success = false;
                        }
                    }

                }

                if (success)
                {
                    // Status turns FRESH and AudioService is told before the caller broadcasts the
                    // load and updates currentPlaylist.
                    playlist = loader.load(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
            }
            catch (FileNotFoundException ex)
            {
                loadFailureStatus = PlaylistStatus.NOT_FOUND;
            }
            catch (IOException ex)
            {
                loadFailureStatus = PlaylistStatus.ERROR_LOADING;
                ex.printStackTrace();
            }
            if (loadFailureStatus != null)
                setStatus(loadFailureStatus);
        }

        return playlist;
    }

    /**
     * Writes the field for this service's own broadcasts and the preferences entry for readStatus
     * in other components; the two always receive the same value.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        status = newStatus;
        putStatus("STATUS", newStatus);
    }

    private void broadcastSaved(String filename)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);

    }

    /**
     * Any path that does not reach the early return (null playlist, null or empty filename, or an
     * IOException from save) ends as ERROR_SAVING with an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {

        if ((playlist != null) && (filename != null) && (!"".equals(filename)))
        {

            setStatus(PlaylistStatus.SAVING);
            // Wrapping the playlist in a new loader replaces the field, so a later cancel or
            // onDestroy reaches the save in progress.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null)
            {
                try
                {

                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                    return;
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }

        }
        setStatus(PlaylistStatus.ERROR_SAVING);

        broadcastError(filename, null);
    }

    /**
     * The status extra comes from the field, so each caller sets the failure status before calling
     * this.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        // broadcast from within application using local broadcaster
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * These helpers read the persisted status, so they report the last value written even when no
     * service is running.
     */
    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING) ||
               (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING) ||
               (status == PlaylistStatus.EXPANDING);
    }

    private void putStatus(final String statusKey, PlaylistStatus value)
    {
        SharedPreferences sp = getSharedPreferences("com.soltazo.animals.Audioplayer_1604083832_8f7bcbfdd3.PlaylistManager", MODE_PRIVATE);
        if (sp != null)
        {
            SharedPreferences.Editor ed = sp.edit();
            if (ed != null)
            {
                ed.putString(statusKey, value.name());
                // commit writes synchronously, so once setStatus returns, readStatus on another
                // thread already sees the new value.
                ed.commit();
            }
        }

    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }


    @Override
    public void onDestroy()
    {
        // While the status is SAVING, the loader is not marked cancelled on destroy; only a loader
        // that is still loading or saving is otherwise stopped.
        if (status != PlaylistStatus.SAVING)
        {
            if ((loader != null)
                    && (loader.isLoading() || loader.isSaving()))
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if ((expander != null)
                && (expander.isStarting() || expander.isExpanding()))
            expander.cancel();

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            if (ACTION_CANCEL.equals(intent.getAction()))
            {
                cancelled = true;

                // request instant cancellation
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

                if (expander != null)
                    expander.cancel();
                stopSelf();
            }
        }
        // The cancel intent is still queued by the superclass; onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     * When all requests have been handled, the IntentService stops itself,
     * so you should not call {@link #stopSelf}.
     *
     * @param intent The value passed to {@link
     *               android.content.Context#startService(Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {


                // LOADING is written before the filename is checked, so an empty filename goes
                // LOADING then ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is missing, files older than one day (24 × 60 × 60 × 1000 ms) are
                // treated as stale; createLoadIntent always supplies 0 instead.
                long maxAgeToUseInMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);

                if ((filename != null) && (!"".equals(filename)))
                {
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAgeToUseInMillisecs);
                    // do not broadcast load if loader was canceled
                    if (cancelled ||
                            ((loader != null) && (loader.isCancelled())) ||
                            ((expander != null) && (expander.isCancelled())))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);

                        broadcastError(filename, null);
                        return;
                    }

                    if (loadedPlaylist != null)
                    {
                        broadcastLoad(filename, loadedPlaylist);

                    }
                    else
                    {
                        // The status extra carries the reason loadPlaylist recorded, such as
                        // NOT_FOUND, STALE or ERROR_LOADING.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                        // broadcast from within the application using local broadcast manager
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);

                    broadcastError(filename, null);
                }

            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist resultPlaylist = null;
                // Expansion starts from the shared current playlist; with none set, it fails
                // straight away with ERROR_EXPANDING.
                Playlist playlist = currentPlaylist;
                String playlistId = null;

                if (playlist != null)
                {
                    playlistId = playlist.id;
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // Each resource id defaults to 0 when the extra is absent; the four ids name
                // string arrays read in parallel by the expander.
                int itemsResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String fileToSaveTo =
                        intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes the empty-string test; savePlaylist then rejects it and
                // reports ERROR_SAVING.
                boolean saveAfterExpanding = (!("".equals(fileToSaveTo))) &&
                        (intent.getBooleanExtra(
                                EXTRA_SAVE_AFTER_EXPANDING, false));

                Resources resources = null;

                if (cancelled)
                {

                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                    broadcastError(null, playlist.id);
                    return;
                }
                else if ((resources = getResources()) != null)
                {
                    // The expander takes the playlist's id and title here, and its author,
                    // category, description and cover just below, so the expanded playlist keeps
                    // that metadata.
                    expander = new Playlist.PlaylistExpander(
                            playlist.id,
                            playlist.title);

                    if (expander != null)
                    {
                        String[] items = resources.getStringArray(itemsResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);

                        expander.author = playlist.author;
                        expander.category = playlist.category;
                        expander.description = playlist.description;
                        expander.cover = playlist.cover;

                        resultPlaylist = expander.expand(items, titles, descriptions, trackTypes).toPlaylist();
                    }
                }
                // Checked after expand returns, so a cancel that arrived during expansion discards
                // the result.
                if ((expander != null) && (expander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                    broadcastError(null, playlistId);
                    return;
                }
                else if (resultPlaylist != null)
                {
                    // Order matters: EXPANDED is recorded, AudioService is told, broadcastExpand
                    // makes the result the current playlist, and only then is the optional save
                    // run, which moves the status on to SAVING and SAVED.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(resultPlaylist);
                    broadcastExpand(resultPlaylist);

                    if (saveAfterExpanding)
                    {
                        savePlaylist(resultPlaylist, fileToSaveTo);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, playlistId);
                }

            }
            else if (ACTION_SAVE.equals(action))
            {
                // savePlaylist sets SAVING again; with no current playlist it goes straight to
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // cancellation is handled in onStartCommand
            }
        }

    }

    private void broadcastLoad(String filename, Playlist loadedPlaylist)
    {
        if (loadedPlaylist != null)
        {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The current playlist is replaced before the broadcast is sent, so receivers calling
            // getCurrentPlaylist get the newly loaded one.
            currentPlaylist = loadedPlaylist;
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);

            // send broadcast from within this app
            broadcastManager.sendBroadcast(broadcastIntent);
        }

    }


    /**
     * Intent actions accepted by onHandleIntent; the EXTRA_ keys below use a different, shorter
     * prefix from the actions and broadcasts.
     */
    static final String ACTION_LOAD = "com.soltazo.animals.Audioplayer_1604083832_8f7bcbfdd3.PlaylistManager.action.LOAD";
    static final String ACTION_EXPAND = "com.soltazo.animals.Audioplayer_1604083832_8f7bcbfdd3.PlaylistManager.action.EXPAND";
    static final String ACTION_SAVE = "com.soltazo.animals.Audioplayer_1604083832_8f7bcbfdd3.PlaylistManager.action.SAVE";
    final static String ACTION_CANCEL = "com.soltazo.animals.Audioplayer_1604083832_8f7bcbfdd3.PlaylistManager.action.CANCEL";
    final static String EXTRA_FILENAME = "com.soltazo.animals.PlaylistManager.extra.FILENAME";
    final static String EXTRA_STATUS = "com.soltazo.animals.PlaylistManager.extra.STATUS";
    public final static String BROADCAST_PLAYLIST_LOADED = "com.soltazo.animals.Audioplayer_1604083832_8f7bcbfdd3.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public final static String BROADCAST_PLAYLIST_NOT_LOADED = "com.soltazo.animals.Audioplayer_1604083832_8f7bcbfdd3.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public final static String BROADCAST_PLAYLIST_SAVED = "com.soltazo.animals.Audioplayer_1604083832_8f7bcbfdd3.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public final static String BROADCAST_PLAYLIST_EXPANDED = "com.soltazo.animals.Audioplayer_1604083832_8f7bcbfdd3.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public final static String BROADCAST_ERROR = "com.soltazo.animals.Audioplayer_1604083832_8f7bcbfdd3.PlaylistManager.broadcast.ERROR";
    /**
     * A value of 0 or less disables the age check in loadPlaylist.
     */
    public final static String EXTRA_MAX_AGE_MILLISECS = "com.soltazo.animals.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public final static String EXTRA_FILES_RES_ID = "com.soltazo.animals.PlaylistManager.extra.FILES_RES_ID";
    public final static String EXTRA_TITLES_RES_ID = "com.soltazo.animals.PlaylistManager.extra.TITLES_RES_ID";
    public final static String EXTRA_DESCRIPTIONS_RES_ID = "com.soltazo.animals.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public final static String EXTRA_TRACK_TYPES_RES_ID = "com.soltazo.animals.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public final static String EXTRA_PLAYLIST_ID = "com.soltazo.animals.PlaylistManager.extra.PLAYLIST_ID";
    public final static String EXTRA_SAVE_AFTER_EXPANDING = "com.soltazo.animals.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private void broadcastExpand(Playlist resultPlaylist)
    {
        if (resultPlaylist != null)
        {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // As in broadcastLoad, the shared playlist is swapped in before receivers are
            // notified.
            currentPlaylist = resultPlaylist;
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, resultPlaylist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
        }

    }
}
