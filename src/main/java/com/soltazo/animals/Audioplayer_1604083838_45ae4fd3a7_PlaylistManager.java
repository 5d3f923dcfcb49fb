/*
 * Runs playlist work on an IntentService worker thread, one intent at a time: LOAD reads a
 * playlist file, EXPAND builds a larger playlist from the current one plus string-array resources,
 * and SAVE writes the current playlist to a file. The loaded or expanded playlist is kept in a
 * static field so other classes can fetch it after a broadcast. Every status change is written to
 * SharedPreferences so the static status queries work from any context, even after the service has
 * stopped. Results go out as local broadcasts, and a CANCEL intent is acted on at once in
 * onStartCommand.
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

public class Audioplayer_1604083838_45ae4fd3a7_PlaylistManager extends IntentService {
    /**
     * Mirrors the value last written by setStatus; volatile because onDestroy reads it on the main
     * thread while onHandleIntent writes it on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced by each load and each save, so a cancel or onDestroy acts on whichever loader is
     * current.
     */
    private volatile Playlist.PlaylistLoader fileLoader;
    private volatile Playlist.PlaylistExpander playlistBuilder;
    private android.support.v4.content.LocalBroadcastManager broadcaster;
    /**
     * Set only by a CANCEL intent in onStartCommand and never cleared, so once it is set every
     * later LOAD or EXPAND handled by this instance reports a cancelled status.
     */
    private volatile boolean cancelRequested;
    /**
     * Static, so the playlist outlives the service instance; LOAD and EXPAND replace it, while
     * EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;

    public Audioplayer_1604083838_45ae4fd3a7_PlaylistManager() {
        super("Audioplayer_1604083838_45ae4fd3a7_PlaylistManager");
    }

    /**
     * Every action and broadcast action string in this class starts with this prefix; the extra
     * keys use a different prefix.
     */
    public static String getActionPrefix() {
        return "com.soltazo.animals.Audioplayer_1604083838_45ae4fd3a7.PlaylistManager.";
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist
    ) {

        Audioplayer_1604083838_45ae4fd3a7_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * These queries read the persisted status, so they report the last status any instance wrote,
     * even after the service has stopped.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);

        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);

        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * A max age of 0 makes loadPlaylist skip its age check, so a playlist of any age is accepted;
     * an intent without this extra falls back to one day in onHandleIntent.
     */
    static Intent createLoadIntent(Context context,
                                   String filename
    ) {
        Intent result;
        final Class<?> thisClass = Audioplayer_1604083838_45ae4fd3a7_PlaylistManager.class;

        result = new Intent("com.soltazo.animals.Audioplayer_1604083838_45ae4fd3a7.PlaylistManager.action.LOAD",
                null, context, thisClass);

        result.putExtra("com.soltazo.animals.PlaylistManager.extra.FILENAME", filename);
        result.putExtra("com.soltazo.animals.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

        return result;
    }

    /**
     * Reads the value that saveStatus stores under "STATUS" in the same preferences file, and
     * gives UNKNOWN until anything has been stored; a stored name that is not a PlaylistStatus
     * constant makes valueOf throw.
     */
    static PlaylistStatus getStatus(ContextWrapper notifier) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPref;

        sharedPref = notifier.getSharedPreferences(
                "com.soltazo.animals.Audioplayer_1604083838_45ae4fd3a7.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPref != null) {
            if (sharedPref.contains("STATUS"))
                result = PlaylistStatus.valueOf(sharedPref.getString("STATUS",
                        PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // LocalBroadcastManager delivers only to receivers in this app's process; every broadcast
        // helper depends on this field being set here.
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // An ongoing load is cancelled; an ongoing save is allowed
        // to finish.
        if (status != PlaylistStatus.SAVING) {
            if (fileLoader != null) {
                if (fileLoader.isRunning() || fileLoader.isPending())
                    fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        // The expander is cancelled whatever the status, provided it is still running or pending.
        if (playlistBuilder != null) {
            if (playlistBuilder.isRunning() || playlistBuilder.isPending())
                playlistBuilder.cancel();
        }

        super.onDestroy();
    }

    /**
     * Runs on the IntentService worker thread, one queued intent at a time; CANCEL has already
     * done its work in onStartCommand by the time it arrives here.
     */
    @Override
    protected void onHandleIntent(Intent intent
    ) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.soltazo.animals.Audioplayer_1604083838_45ae4fd3a7.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is written before the filename is checked, so a null or empty filename
                // moves the status straight from LOADING to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra("com.soltazo.animals.PlaylistManager.extra.FILENAME");
                // When the extra is absent, the default 86400000 ms is 24 hours.
                final long maxAgeMillis = intent.getLongExtra("com.soltazo.animals.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);

                if (filename != null && !"".equals(filename)) {
                    Playlist result = null;

                    result = loadPlaylist(filename, maxAgeMillis);

                    // loadPlaylist returns null on cancellation without setting a status, so
                    // cancellation must be checked before a null result is treated as a failure.
                    if (cancelRequested || (fileLoader != null && fileLoader.isCancelled()) ||
                            (playlistBuilder != null && playlistBuilder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (result == null) {
                        final Intent notLoadedIntent;

                        notLoadedIntent = new Intent();
                        notLoadedIntent.setAction("com.soltazo.animals.Audioplayer_1604083838_45ae4fd3a7.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoadedIntent.putExtra("com.soltazo.animals.PlaylistManager.extra.STATUS", status.name());
                        notLoadedIntent.putExtra("com.soltazo.animals.PlaylistManager.extra.FILENAME", filename);

                        broadcaster.sendBroadcast(notLoadedIntent);
                    } else if (result != null) {
                        final Intent loadedIntent;

                        loadedIntent = new Intent();
                        loadedIntent.setAction("com.soltazo.animals.Audioplayer_1604083838_45ae4fd3a7.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // The current playlist is replaced before the broadcast, so a receiver
                        // that calls getCurrentPlaylist sees the new one.
                        setCurrentPlaylist(result);
                        loadedIntent.putExtra("com.soltazo.animals.PlaylistManager.extra.FILENAME", filename);
                        loadedIntent.putExtra("com.soltazo.animals.PlaylistManager.extra.PLAYLIST_ID", result.id);

                        broadcaster.sendBroadcast(loadedIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.soltazo.animals.Audioplayer_1604083838_45ae4fd3a7.PlaylistManager.action.EXPAND".equals(action)) {
                Playlist playlist;

                // EXPANDING is written before the current playlist is checked; with no playlist,
                // the else branch below reports ERROR_EXPANDING with neither a filename nor an id.
                setStatus(PlaylistStatus.EXPANDING);

                playlist = getCurrentPlaylist();
                if (playlist != null) {
                    final String playlistId = playlist.id;
                    final boolean saveAfterExpanding;
                    Playlist result = null;

                    int filesResId;
                    int titlesResId;
                    int descriptionsResId;
                    int trackTypesResId;

                    String filename;

                    // Each resource id defaults to Resources.ID_NULL, which names no resource, so
                    // getStringArray below throws Resources.NotFoundException unless all four
                    // extras are supplied.
                    filesResId =
                            intent.getIntExtra("com.soltazo.animals.PlaylistManager.extra.FILES_RES_ID",
                                    Resources.ID_NULL);
                    titlesResId =
                            intent.getIntExtra("com.soltazo.animals.PlaylistManager.extra.TITLES_RES_ID",
                                    Resources.ID_NULL);
                    descriptionsResId =
                            intent.getIntExtra("com.soltazo.animals.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                                    Resources.ID_NULL);
                    trackTypesResId =
                            intent.getIntExtra("com.soltazo.animals.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                                    Resources.ID_NULL);

                    filename = intent.getStringExtra(
                            "com.soltazo.animals.PlaylistManager.extra.FILENAME");
                    // An empty filename turns the save off; a null filename passes this test, and
                    // savePlaylist then rejects it with ERROR_SAVING.
                    saveAfterExpanding = !"".equals(filename) &&
                            intent.getBooleanExtra(
                                    "com.soltazo.animals.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false
                            );

                    // The flag catches a cancel that arrived before building began; a cancel
                    // during the build shows up through playlistBuilder.isCancelled below.
                    if (cancelRequested) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();

                        if (resources != null) {
                            // The expander takes its id and name from the current playlist, and
                            // the other descriptive fields are copied below, so the expanded
                            // playlist keeps them.
                            playlistBuilder = new Playlist.PlaylistExpander(
                                    playlist.id,
                                    playlist.name
                            );

                            if (playlistBuilder != null) {
                                String[] files;
                                String[] titles;
                                String[] descriptions;
                                String[] trackTypes;

                                files = resources.getStringArray(filesResId);
                                titles = resources.getStringArray(titlesResId);
                                descriptions = resources.
                                        getStringArray(descriptionsResId);
                                trackTypes = resources.
                                        getStringArray(trackTypesResId);

                                playlistBuilder.folder = playlist.folder;
                                playlistBuilder.author = playlist.author;
                                playlistBuilder.description = playlist.description;
                                playlistBuilder.artwork = playlist.artwork;

                                result = playlistBuilder.addTracks(
                                        files,
                                        titles,
                                        descriptions,
                                        trackTypes
                                ).build();
                            }
                        }
                    }

                    // playlistId was captured earlier, so error broadcasts carry the id of the
                    // playlist that was being expanded.
                    if (playlistBuilder != null && playlistBuilder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (result != null) {
                        Intent expandedIntent;

                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told before the current playlist is replaced and before
                        // the broadcast goes out.
                        AudioService.onPlaylistExpanded(result);

                        if (result != null) {
                            expandedIntent = new Intent();
                            expandedIntent.setAction("com.soltazo.animals.Audioplayer_1604083838_45ae4fd3a7.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            setCurrentPlaylist(result);
                            expandedIntent.putExtra("com.soltazo.animals.PlaylistManager.extra.PLAYLIST_ID", result.id);

                            broadcaster.sendBroadcast(expandedIntent);
                        }

                        // Saving runs inside the same intent, so the status moves from EXPANDED
                        // through SAVING to SAVED or ERROR_SAVING, and the save broadcast follows
                        // PLAYLIST_EXPANDED.
                        if (saveAfterExpanding)
                            savePlaylist(result, filename);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.soltazo.animals.Audioplayer_1604083838_45ae4fd3a7.PlaylistManager.action.SAVE".equals(action)) {
                Playlist playlist;
                String filename;

                // Writes whatever playlist is current; a null playlist or a missing filename ends
                // in ERROR_SAVING inside savePlaylist.
                setStatus(PlaylistStatus.SAVING);

                playlist = getCurrentPlaylist();
                filename = intent.getStringExtra("com.soltazo.animals.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);
            } else if ("com.soltazo.animals.Audioplayer_1604083838_45ae4fd3a7.PlaylistManager.action.CANCEL".equals(action)) {
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before IntentService queues it, so a CANCEL
     * interrupts work already running on the worker instead of waiting its turn.
     */
    @Override
    public int onStartCommand(Intent intent,
                              int flags,
                              int startId
    ) {
        if (intent != null) {
            if ("com.soltazo.animals.Audioplayer_1604083838_45ae4fd3a7.PlaylistManager.action.CANCEL".equals(intent.getAction()))
            {
                // The flag covers an intent that has not yet created its loader or expander; the
                // direct calls below stop those that already exist.
                cancelRequested = true;
                if (fileLoader != null)
                    fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (playlistBuilder != null)
                    playlistBuilder.cancel();
                // stopSelf destroys the service, and IntentService's onDestroy quits its looper,
                // so intents still in the queue are not handled.
                stopSelf();
            }
        }

        // The superclass queues every intent, CANCEL included; its branch in onHandleIntent does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns null after setting ERROR_LOADING, STALE or NOT_FOUND on each failure, but leaves the
     * status at LOADING when the loader was cancelled, so the caller can report the cancellation.
     */
    private Playlist loadPlaylist(final String filename,
                                  final long maxAgeMillis
    ) {
        Playlist result = null;

        fileLoader = new Playlist.PlaylistLoader();
        if (fileLoader != null) {
            try {
                final long now = System.currentTimeMillis();
                final long timeStamp;

                fileLoader.load(this, filename);
                if (fileLoader.isCancelled() || fileLoader.hasFailed() ) {
                    // Leave it like this if the load was interrupted;
                    // a failed load is an error.
                    if (fileLoader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }
                // Still here so either it's now up-to-date or it can be loaded.
                timeStamp = fileLoader.timestamp;
                // Example: with maxAgeMillis 86400000 and a timestamp 90000000 ms before now, the
                // difference exceeds the limit and gives STALE; a timestamp after now gives a
                // negative difference and also gives STALE; a maxAgeMillis of 0 skips the check.
                if (maxAgeMillis > 0
                        && (
                        (now - timeStamp) < 0 /* playlist made in future?! */
                                || (now - timeStamp) > maxAgeMillis)
                ) {
                    // The playlist is older than the allowed age.
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }

                // Now ready to build the playlist.
                result = fileLoader.buildPlaylist(this);
            } catch (FileNotFoundException exNotFound) {
                setStatus(PlaylistStatus.NOT_FOUND);

                return null;
            } catch (IOException exIO) {
                exIO.printStackTrace();

                setStatus(PlaylistStatus.ERROR_LOADING);

                return null;
            }

            // FRESH is set only after buildPlaylist returns, and AudioService hears of the
            // playlist before the caller broadcasts PLAYLIST_LOADED.
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(result);
        }

        return result;
    }

    private void savePlaylist(Playlist playlist,
                              String filename
    ) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);

            // The new loader wraps the playlist and replaces fileLoader, so a CANCEL reaches it,
            // but onDestroy leaves it running while the status is SAVING.
            fileLoader = new Playlist.PlaylistLoader(playlist);
            if (fileLoader != null) {
                try {
                    fileLoader.save(this, filename);

                    setStatus(PlaylistStatus.SAVED);

                    broadcastPlaylistSaved(filename);
                } catch (IOException exIO) {
                    exIO.printStackTrace();

                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * commit writes synchronously, so the stored status is up to date before the caller's next
     * step or broadcast, and getStatus reads this same key and file.
     */
    private void saveStatus(String key, PlaylistStatus newStatus) {
        SharedPreferences sharedPref;

        sharedPref = getSharedPreferences(
                "com.soltazo.animals.Audioplayer_1604083838_45ae4fd3a7.PlaylistManager", MODE_PRIVATE);
        if (sharedPref != null) {
            SharedPreferences.Editor editor;

            editor = sharedPref.edit();
            if (editor != null) {
                editor.putString(key, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Every status change goes through here, keeping the in-memory field and the persisted value
     * equal.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus("STATUS", newStatus);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent savedIntent = new Intent();

        savedIntent.setAction("com.soltazo.animals.Audioplayer_1604083838_45ae4fd3a7.PlaylistManager.broadcast.PLAYLIST_SAVED");
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);

        savedIntent.putExtra("com.soltazo.animals.PlaylistManager.extra.FILENAME", filename);
        broadcaster.sendBroadcast(savedIntent);
    }

    /**
     * The STATUS extra carries the current status, so callers set the status first; the filename
     * and id are added only when they are non-null.
     */
    private void broadcastError(String filename,
                                String playlistId
    ) {
        Intent errorIntent;

        errorIntent = new Intent();
        errorIntent.setAction("com.soltazo.animals.Audioplayer_1604083838_45ae4fd3a7.PlaylistManager.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);

        errorIntent.putExtra("com.soltazo.animals.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            errorIntent.putExtra("com.soltazo.animals.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            errorIntent.putExtra("com.soltazo.animals.PlaylistManager.extra.PLAYLIST_ID", playlistId);

        broadcaster.sendBroadcast(errorIntent);
    }
}
