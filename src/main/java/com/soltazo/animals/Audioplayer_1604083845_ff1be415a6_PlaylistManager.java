/*
 * Runs playlist work on the IntentService worker thread: loading a stored playlist, expanding the
 * in-memory playlist from string-array resources, and saving it to a named file. Every outcome is
 * reported by local broadcast, and each step's status is written to SharedPreferences so static
 * helpers can read it from any context, even after this instance is gone. The static
 * currentPlaylist links the steps: a load fills it, an expand reads and replaces it, and a save
 * writes it out. Cancel intents are handled in onStartCommand on the main thread, which flags the
 * loader and expander that the worker thread checks once its current call returns.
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

public class Audioplayer_1604083845_ff1be415a6_PlaylistManager extends IntentService {
    private static final String ACTION_LOAD = "com.soltazo.animals.Audioplayer_1604083845_ff1be415a6.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.soltazo.animals.Audioplayer_1604083845_ff1be415a6.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.soltazo.animals.Audioplayer_1604083845_ff1be415a6.PlaylistManager.action.CANCEL";
    private static final String ACTION_SAVE = "com.soltazo.animals.Audioplayer_1604083845_ff1be415a6.PlaylistManager.action.SAVE";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.soltazo.animals.Audioplayer_1604083845_ff1be415a6.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.soltazo.animals.Audioplayer_1604083845_ff1be415a6.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.soltazo.animals.Audioplayer_1604083845_ff1be415a6.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.soltazo.animals.Audioplayer_1604083845_ff1be415a6.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.soltazo.animals.Audioplayer_1604083845_ff1be415a6.PlaylistManager.broadcast.ERROR";
    private static final String EXTRA_FILENAME = "com.soltazo.animals.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.soltazo.animals.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.soltazo.animals.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.soltazo.animals.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.soltazo.animals.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.soltazo.animals.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = "com.soltazo.animals.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.soltazo.animals.PlaylistManager.extra.STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.soltazo.animals.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String PREFS_NAME = "com.soltazo.animals.Audioplayer_1604083845_ff1be415a6.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";
    /**
     * 86400000 ms is 24 hours (24 × 3,600,000). It applies only when a load intent has no max-age
     * extra; newLoadIntent always puts 0.
     */
    private static final long DEFAULT_MAX_AGE_MILLIS = 86400000L;
    /**
     * Static, so it outlives the service instance and is shared by the load, expand and save paths
     * and by the static getter and setter.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;
    /**
     * The fields marked volatile are written on the main thread by onStartCommand and onDestroy,
     * and read on the worker thread by onHandleIntent.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    /**
     * Mirrors the last value given to setStatus; broadcastError and the not-loaded broadcast read
     * it for EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audioplayer_1604083845_ff1be415a6_PlaylistManager() {
        super("Audioplayer_1604083845_ff1be415a6_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness test, because loadPlaylist treats a file as stale
     * only when maxAgeMillis > 0.
     */
    static Intent newLoadIntent(Context cx, String filename) {
        Intent i = new Intent(ACTION_LOAD, null, cx, Audioplayer_1604083845_ff1be415a6_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    /**
     * Falls back to UNKNOWN when no status has been stored. If the stored string is not a
     * PlaylistStatus constant name, valueOf throws IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper cxw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = cxw.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(KEY_STATUS)) {
            String statusS = prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusS);
        }
        return status;
    }

    /**
     * Every ACTION_ and BROADCAST_ constant above begins with this prefix.
     */
    public static String getActionPrefix() {
        return "com.soltazo.animals.Audioplayer_1604083845_ff1be415a6.PlaylistManager.";
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist pl) {
        currentPlaylist = pl;
    }

    /**
     * This and the two checks below read the persisted status, so they report the last step any
     * instance recorded, not just this instance's field.
     */
    static boolean isExpanding(ContextWrapper cxw) {
        return getStatus(cxw) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper cxw) {
        PlaylistStatus status = getStatus(cxw);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper cxw) {
        PlaylistStatus status = getStatus(cxw);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Writes pl through a PlaylistLoader wrapped around it. A null pl, a null or empty name, or an
     * IOException all end in ERROR_SAVING and an error broadcast; success gives SAVED and a saved
     * broadcast.
     */
    private void savePlaylist(Playlist pl, String name) {
        if ((pl != null && name != null) && (!"".equals(name))) {
            setStatus(PlaylistStatus.SAVING);

            // Kept in the field so onDestroy can see it; onDestroy leaves the loader alone while
            // the status is SAVING, so a write in progress is not marked cancelled.
            this.loader = new Playlist.PlaylistLoader(pl);
            if (this.loader == null) {
                return;
            }
            try {
                this.loader.write(this, name);
                setStatus(PlaylistStatus.SAVED);

                // broadcast that the saving was successful
                broadcastSaved(name);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // error saving
        setStatus(PlaylistStatus.ERROR_SAVING);
        // Reached both for bad arguments and after a caught IOException; name may be null here,
        // and broadcastError then omits it.
        broadcastError(name, null);
    }

    /**
     * Returns the playlist only when the file opens without cancel or error and is not stale;
     * every other outcome returns null and leaves its reason in the status.
     */
    private Playlist loadPlaylist(String name, long maxAgeMillis) {
        Playlist readPl = null;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // Captured before open so the age is measured from when loading began. Example:
                // maxAge 86400000, start 100000000 and timestamp 10000000 give an age of 90000000,
                // which is over the limit, so the result is STALE, nothing is read, and null is
                // returned.
                long startMillis = System.currentTimeMillis();
                this.loader.open(this, name);
                if (!this.loader.isCancelled() && !this.loader.hasError()) {
                    long fileAge = startMillis - this.loader.timestamp;
                    // A negative age, meaning a timestamp later than the start, also counts as
                    // stale whenever a limit is set.
                    boolean isStale = ((maxAgeMillis > 0) && ((fileAge < 0) || (fileAge >
                            maxAgeMillis)));
                    if (isStale) {
                        // the stored playlist is older than allowed
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        readPl = this.loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before the caller checks for cancellation, so it
                        // can receive a playlist that is later reported as cancelled.
                        AudioService.onPlaylistLoaded(readPl);
                    }
                } else if (this.loader.hasError()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return readPl;
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends the current status name, so call setStatus first; the receiver can then tell which
     * step failed.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously, so the status is on disk before the broadcast that follows it,
     * and a receiver calling getStatus sees the new value.
     */
    private void saveStatus(String statusKey, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(statusKey, status.name());
                editor.commit();
            }
        }
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;

        saveStatus(KEY_STATUS, status);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The broadcast helpers depend on this manager; onCreate always runs before
        // onHandleIntent, so it is set by the time they are called.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running or pending load is marked cancelled unless a save is under way; a running or
        // pending expansion is always cancelled.
        if (this.status != PlaylistStatus.SAVING && this.loader != null
                && (this.loader.isRunning() || this.loader.isPending())) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
        // the worker while it is still busy. The cancel intent is still passed to super, and
        // onHandleIntent ignores it.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            // Nothing shown clears this flag, so it stays set for the rest of this instance.
            this.cancelled = true;

            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (this.expander != null) {
                this.expander.cancel();
            }

            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Stored before the filename is checked, so isLoadingOrExpanding is true for the
                // whole load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLIS);
                if (filename != null && !"".equals(filename)) {
                    Playlist readPl = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked only after loadPlaylist returns. If the service,
                    // loader or expander was cancelled, the result is CANCELLED_LOADING even when
                    // a playlist was read.
                    if (!this.cancelled && (this.loader == null || !this.loader.isCancelled())
                            && (this.expander == null || !this.expander.isCancelled())) {
                        if (readPl != null) {
                            if (readPl != null) {
                                // playlist loaded OK
                                Intent loadedIntent = new Intent();
                                loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                // track currently-loaded playlist in memory
                                currentPlaylist = readPl;

                                // broadcast that loading was successful
                                loadedIntent.putExtra(EXTRA_FILENAME, filename);
                                loadedIntent.putExtra(EXTRA_PLAYLIST_ID, readPl.id);
                                this.broadcastManager.sendBroadcast(loadedIntent);
                            }
                        } else {
                            // broadcast that the loading was not successful
                            Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries the reason loadPlaylist left, such as STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            notLoadedIntent.putExtra(EXTRA_STATUS, this.status.name());
                            notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                            this.broadcastManager.sendBroadcast(notLoadedIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    // error loading
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expansion works only from currentPlaylist; with none set, it ends in
                // ERROR_EXPANDING with neither a filename nor an id.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist inPl = currentPlaylist;
                if (inPl != null) {
                    String pId = inPl.id;
                    boolean saveAfterExpanding = false;
                    // These ids go straight to getStringArray, so each must name a string-array
                    // resource.
                    final int filesRes = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesRes = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descsRes = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int typesRes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, and savePlaylist then rejects it with
                    // ERROR_SAVING.
                    if (!"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
                        saveAfterExpanding = true;
                    }

                    Playlist outPl;
                    // A cancel that arrived before this intent was handled stops the expansion
                    // before any resources are read.
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError((String) null, inPl.id);
                        outPl = null;
                        return;
                    } else if (inPl != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // Stored in the field so onStartCommand and onDestroy can cancel it
                            // during expand; the input's metadata is copied onto it.
                            this.expander = new Playlist.PlaylistExpander(inPl.id, inPl.name);
                            if (this.expander != null) {
                                String[] fileDirs = res.getStringArray(filesRes);
                                String[] titles = res.getStringArray(titlesRes);
                                String[] reps = res.getStringArray(descsRes);
                                String[] trackTypes = res.getStringArray(typesRes);
                                Playlist.PlaylistExpander playlistExpander = this.expander;
                                playlistExpander.description = inPl.description;
                                playlistExpander.source = inPl.source;
                                playlistExpander.creator = inPl.creator;
                                playlistExpander.extras = inPl.extras;

                                // attempt to expand the playlist
                                outPl = playlistExpander.expand(fileDirs, titles, reps, trackTypes)
                                        .build();
                            } else {
                                outPl = null;
                            }
                        } else {
                            outPl = null;
                        }
                    } else {
                        outPl = null;
                    }

                    // Checked before success, so a cancelled expansion is reported as cancelled
                    // even if build produced a playlist.
                    if (this.expander != null && this.expander.isCancelled()) {
                        // broadcast that the expanding was cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError((String) null, pId);
                        return;
                    }

                    if (outPl != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the new playlist before the broadcast goes out and
                        // before currentPlaylist is replaced.
                        AudioService.onPlaylistExpanded(outPl);
                        if (outPl != null) {
                            // broadcast that the expanding was successful
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // track currently-loaded playlist in memory
                            currentPlaylist = outPl;

                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, outPl.id);
                            this.broadcastManager.sendBroadcast(expandedIntent);
                        }

                        // whether to immediately attempt to save the expanded playlist
                        if (saveAfterExpanding) {
                            // Runs on the same worker thread, so the status moves from EXPANDED to
                            // SAVING, then to SAVED or ERROR_SAVING, and a second broadcast
                            // follows the expanded one.
                            savePlaylist(outPl, filename);
                        }
                    } else {
                        // broadcast that the expanding failed
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError((String) null, pId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError((String) null, (String) null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again; this saves whatever currentPlaylist holds, and a
                // null playlist ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }
}
