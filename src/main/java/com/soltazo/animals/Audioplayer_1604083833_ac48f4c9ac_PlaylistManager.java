/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast. Each step records a PlaylistStatus both in the status
 * field and in SharedPreferences under the key STATUS, so the static helpers can query progress
 * from any ContextWrapper without an instance of the service. A loaded or expanded playlist is
 * kept in the static currentPlaylist, which later EXPAND and SAVE requests read, so EXPAND needs a
 * successful LOAD or a setCurrentPlaylist call first. Cancel requests skip the queue:
 * onStartCommand sets flags on the loader and expander, and the worker thread checks them.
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

public class Audioplayer_1604083833_ac48f4c9ac_PlaylistManager extends IntentService {
    /**
     * Actions and broadcasts share this prefix, and getActionPrefix returns it to callers outside
     * the class.
     */
    private static final String ACTION_PREFIX =
                                    "com.soltazo.animals.Audioplayer_1604083833_ac48f4c9ac.PlaylistManager.";
    // Extras use a shorter prefix than actions and broadcasts
    private static final String EXTRA_PREFIX = "com.soltazo.animals.PlaylistManager.";
    /**
     * Name of the SharedPreferences file that holds the persisted status; saveStatus and
     * readStatus both open it in private mode.
     */
    public static final String PREFS_NAME = "com.soltazo.animals.Audioplayer_1604083833_ac48f4c9ac.PlaylistManager";

    // Maximum playlist age used when a load request does not give one (one day)
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    // Actions the PlaylistManager can handle ...
    private static final String ACTION_CANCEL =
                                    ACTION_PREFIX + "action.CANCEL";
    /**
     * LOAD, EXPAND and SAVE are handled in arrival order on the worker thread; CANCEL, declared
     * above, takes effect at once in onStartCommand.
     */
    private static final String ACTION_LOAD =
                                    ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND =
                                    ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE =
                                    ACTION_PREFIX + "action.SAVE";

    // Extras passed to the PlaylistManager (Actions)
    private static final String EXTRA_FILENAME =
                                    EXTRA_PREFIX + "extra.FILENAME";
    /**
     * The four resource ids name string arrays that EXPAND reads; a missing extra yields 0.
     */
    private static final String EXTRA_FILES_RES_ID =
                                    EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
                                    EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
                                    EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
                                    EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    /**
     * Only LOAD reads this. createLoadIntent sets it to 0, which turns the staleness check off,
     * while an intent without it gets the one-day default.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS =
                                    EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    /**
     * Read only when the EXPAND intent's filename is not the empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
                                    EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    // Broadcasts the PlaylistManager can issue ...
    private static final String BROADCAST_ERROR =
                                    ACTION_PREFIX + "broadcast.ERROR";
    /**
     * LOADED and EXPANDED carry the playlist id, while NOT_LOADED and ERROR carry the status name,
     * which gives the reason for the outcome.
     */
    private static final String BROADCAST_PLAYLIST_LOADED =
                                    ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
                                    ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
                                    ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
                                    ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    // Extras passed with broadcasts from the PlaylistManager ...
    private static final String EXTRA_STATUS =
                                    EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID =
                                    EXTRA_PREFIX + "extra.PLAYLIST_ID";

    private LocalBroadcastManager broadcastManager;
    /**
     * Last status set on this instance; broadcastError and the NOT_LOADED broadcast read it, so
     * setStatus must run before them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and cancel these while
     * onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set by a CANCEL request and never cleared in this class, so once it is true every later LOAD
     * or EXPAND handled by this instance ends as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives any single service instance; it is the input to EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;

    public Audioplayer_1604083833_ac48f4c9ac_PlaylistManager() {
        super("Audioplayer_1604083833_ac48f4c9ac_PlaylistManager");
    } 

    /**
     * Builds an explicit LOAD intent for this service with a max age of 0, so loadPlaylist accepts
     * the file however old it is.
     */
    static Intent createLoadIntent(Context context, final String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1604083833_ac48f4c9ac_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the built playlist only when the load succeeded and the file is fresh enough;
     * otherwise it returns null and leaves the reason in status. Example: with maxAge 86400000 and
     * loadedAt 90000000 ms before now, age is 90000000, which is over the limit, so the status
     * becomes STALE and null comes back. A loadedAt in the future gives a negative age, which is
     * also STALE.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                // A load that is cancelled but not failed matches neither branch, so status stays
                // LOADING and null is returned; onHandleIntent then detects the cancellation
                // itself.
                if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
                    long age = now - playlistLoader.loadedAt;
                    if (maxAge > 0L && (age < 0L || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        playlist = playlistLoader.build(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is notified here, before onHandleIntent stores the playlist
                        // in currentPlaylist and broadcasts LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
                else if (playlistLoader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException f) {
                // A missing file is reported as NOT_FOUND rather than ERROR_LOADING; this catch
                // must come before the IOException one because FileNotFoundException is a subclass
                // of it.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException i) {
                i.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * With no stored value the answer is UNKNOWN, which is also what callers get before any
     * request has run.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus s = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            s = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return s;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Lets other code supply the playlist that EXPAND and SAVE work on without a LOAD.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Writes the playlist to filename through a loader that wraps it and broadcasts SAVED on
     * success. A null playlist, a null or empty filename, or an IOException all end as
     * ERROR_SAVING with an ERROR broadcast; a null filename, for instance, skips the write and
     * broadcasts ERROR without a filename extra.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        boolean saved = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Keeping the loader in the shared field makes it visible to onDestroy, but the SAVING
            // status set just above makes onDestroy leave it running.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, filename);
                saved = true;
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            }
            catch (IOException i) {
                i.printStackTrace();
            }
        }
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Keeps the in-memory and persisted status in step; every status change in this class goes
     * through here.
     */
    private void setStatus(final PlaylistStatus st) {
        status = st;
        saveStatus("STATUS", st);
    }

    private void broadcastPlaylistSaved(final String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(final String key, final PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, blocking the calling thread until the value is
                // stored.
                editor.commit();
            }
        }
    }

    /**
     * A null filename or playlistId leaves that extra out; the status extra reflects whatever
     * setStatus stored just before the call.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(final ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * These helpers read the persisted status, so they report the last step recorded by any
     * instance, even when no instance is running.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must exist before any broadcast; onCreate runs before any intent reaches onHandleIntent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is still running or pending is marked cancelled unless a save is in
        // progress; an active expander is cancelled the same way.
        if (status != PlaylistStatus.SAVING && playlistLoader != null
                && (playlistLoader.isRunning() || playlistLoader.isPending())) {
            playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing max age falls back to one day, while the explicit 0 from
                // createLoadIntent disables the check.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                // A null or empty filename skips loading and ends as ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation takes priority over a result, so even a built playlist is
                    // dropped and CANCELLED_LOADING is broadcast. playlistExpander may still hold
                    // the one from an earlier EXPAND, and if that one was cancelled, this load is
                    // reported as cancelled too.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
                                  || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is set before the broadcast, so getCurrentPlaylist
                        // already returns the new playlist when receivers get it.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status gives the reason nothing was loaded, such as STALE, NOT_FOUND
                        // or ERROR_LOADING.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // With no current playlist, EXPAND ends as ERROR_EXPANDING and broadcasts an error
                // with neither filename nor id.
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    final String id = playlist.id;
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descrResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = false;
                    // A null filename passes this test, so saveAfterExpanding can be true, and
                    // savePlaylist then ends as ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    Playlist expanded = null;
                    // Checked once before any work; a cancel that arrives later shows up through
                    // playlistExpander.isCancelled below.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (playlistExpander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] desc = resources.getStringArray(descrResId);
                                String[] types = resources.getStringArray(trackTypesResId);
                                // Carries the source playlist's folder, format, mode and flags
                                // into the expansion.
                                playlistExpander.folder = playlist.folder;
                                playlistExpander.format = playlist.format;
                                playlistExpander.mode = playlist.mode;
                                playlistExpander.flags = playlist.flags;
                                expanded = playlistExpander.expand(files, titles, desc, types).build();
                            }
                        }
                    }
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    }
                    else if (expanded != null) {
                        // On success the order is status, then AudioService notice, then
                        // currentPlaylist, then broadcast, then the optional save, whose own
                        // status replaces EXPANDED.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expanded);
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expanded;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                        if (saveAfterExpanding) {
                            savePlaylist(expanded, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // SAVE stores currentPlaylist; if none is set, savePlaylist ends as ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is done in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // IntentService calls onStartCommand on the main thread before queueing the intent, so a
        // CANCEL reaches these flags while an earlier request is still running on the worker
        // thread.
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // The CANCEL intent is still passed to super.onStartCommand below, and
                // onHandleIntent does nothing with it.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
