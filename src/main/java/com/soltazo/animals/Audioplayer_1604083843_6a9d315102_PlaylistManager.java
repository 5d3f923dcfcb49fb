/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through LocalBroadcastManager broadcasts. Load reads a file through
 * Playlist.PlaylistLoader and builds a playlist only if the file is recent enough. Expand builds a
 * new playlist from the current one plus four string-array resources with
 * Playlist.PlaylistExpander, and can go on to save it. Save writes a playlist through a loader
 * built around it. The current playlist lives in a static field that the loaded and expanded
 * broadcasts replace, and each status change is kept in a volatile field and also committed to
 * private SharedPreferences for the static status helpers; a CANCEL intent is acted on in
 * onStartCommand so it can reach work already running on the worker thread.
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

public class Audioplayer_1604083843_6a9d315102_PlaylistManager extends IntentService {
    private static final String ACTION_PREFIX = "com.soltazo.animals.Audioplayer_1604083843_6a9d315102.PlaylistManager";
    public static final String ACTION_LOAD = ACTION_PREFIX + ".action.LOAD";
    public static final String ACTION_SAVE = ACTION_PREFIX + ".action.SAVE";
    public static final String ACTION_EXPAND = ACTION_PREFIX + ".action.EXPAND";
    public static final String ACTION_CANCEL = ACTION_PREFIX + ".action.CANCEL";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX
            + ".broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX
            + ".broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX
            + ".broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX
            + ".broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = ACTION_PREFIX + ".broadcast.ERROR";
    /**
     * The preferences file shares its name with the action prefix, and both readStatus and
     * saveStatusPref must open this same file for the status to be visible across components.
     */
    public static final String PLAYLIST_SHARED_PREFS = ACTION_PREFIX;
    public static final String PLAYLIST_STATUS_PREF = "STATUS";

    public static final String EXTRA_FILENAME = "com.soltazo.animals.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.soltazo.animals.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = "com.soltazo.animals.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.soltazo.animals.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.soltazo.animals.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.soltazo.animals.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.soltazo.animals.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.soltazo.animals.PlaylistManager.extra.STATUS";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.soltazo.animals.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Static so it outlives each service instance and can be read and replaced by other classes
     * through getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Volatile because onStartCommand and onDestroy touch these fields on the main thread while
     * onHandleIntent uses them on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a CANCEL intent and checked by the load and expand paths; nothing in this class sets
     * it back to false.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    public Audioplayer_1604083843_6a9d315102_PlaylistManager() {
        // The name handed to IntentService labels its worker thread.
        super(Audioplayer_1604083843_6a9d315102_PlaylistManager.class.getSimpleName());
    }

    /**
     * Adds the dot that separates the prefix from the ".action" and ".broadcast" suffixes, so the
     * result begins every action and broadcast string above.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX + ".";
    }

    /**
     * Builds an explicit intent for this service. The max age of 0 makes loadPlaylist accept the
     * file whatever its timestamp, while an intent without this extra gets the one-day default in
     * onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent result = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1604083843_6a9d315102_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return result;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist list) {
        currentPlaylist = list;
    }

    /**
     * Reads the status last committed by setStatus in any instance, or returns UNKNOWN when the
     * key is absent. valueOf needs the exact enum name that saveStatusPref writes.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        String statusPref = PlaylistStatus.UNKNOWN.name();
        SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_SHARED_PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PLAYLIST_STATUS_PREF)) {
                statusPref = prefs.getString(PLAYLIST_STATUS_PREF, PlaylistStatus.UNKNOWN.name());
                result = PlaylistStatus.valueOf(statusPref);
            }
        }

        return result;
    }

    /**
     * Each helper does a fresh preference read, so it reflects the last committed status and not
     * the in-memory field of a running instance.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because every broadcast helper uses it from onHandleIntent, which only runs
        // after onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING, the loader field holds the saver built in savePlaylist. It
        // is left alone so that a write in progress is not marked cancelled.
        if (status != PlaylistStatus.SAVING && loader != null) { // Stop a load still in progress:
            if (loader.isPending() || loader.isRunning()) {
                loader.state =
                        Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // The expander is cancelled whatever the status; the EXPAND path checks isCancelled after
        // building and reports CANCELLED_EXPANDING.
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * Runs on the worker thread, one intent at a time in arrival order. Each branch first sets its
     * working status so that readStatus reports LOADING, EXPANDING or SAVING while the work runs.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the age limit defaults to 86400000 ms, which is one day;
                // createLoadIntent always sends 0, meaning no limit.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation takes precedence over the load result. A CANCEL handled by
                    // onStartCommand during loadPlaylist sets one of these flags, and
                    // CANCELLED_LOADING then replaces even a FRESH status.
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) { // success
                            broadcastPlaylistLoaded(playlist, filename);
                        } else { // error
                            // A null result is reported with whatever status loadPlaylist left,
                            // such as STALE, NOT_FOUND or ERROR_LOADING, and
                            // broadcastPlaylistNotLoaded puts that status in the broadcast.
                            broadcastPlaylistNotLoaded(filename);
                        }
                    }
                } else {
                    // A null or empty filename is rejected before any loader is created.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expansion starts from the static current playlist; without one there is nothing
                // to extend, and ERROR_EXPANDING is broadcast with neither a filename nor an id.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist originalPlaylist = Audioplayer_1604083843_6a9d315102_PlaylistManager
                        .getCurrentPlaylist();
                if (originalPlaylist != null) {
                    // Kept in a local so that the error broadcasts below can name the playlist.
                    String originalPlaylistId = originalPlaylist.id;
                    // The four ids default to 0 when absent, and getStringArray throws
                    // Resources.NotFoundException for an id it cannot find, so callers must supply
                    // all four.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving afterwards needs the flag set and a filename other than the empty
                    // string; savePlaylist also rejects a null filename.
                    boolean saveAfterExpansion =
                            !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                                    false);

                    Playlist result = null;
                    // A CANCEL that arrived before this intent was handled skips the build
                    // entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylist.id);
                        return;
                    } else {
                        Resources res = getResources();
                        if (res != null) {
                            // Stored in the field before the build starts, so that onStartCommand
                            // or onDestroy can cancel it while addItems runs.
                            expander = new Playlist.PlaylistExpander(originalPlaylist.id,
                                    originalPlaylist.description);
                            if (expander != null) {
                                String[] filesArray = res.getStringArray(filesResId);
                                String[] titlesArray = res.getStringArray(titlesResId);
                                String[] descriptionsArray = res.getStringArray(descriptionsResId);
                                String[] trackTypesArray = res.getStringArray(trackTypesResId);

                                // The expander receives the original's id and description through
                                // its constructor and its image URLs and item prototype here;
                                // addItems takes the four resource arrays and build returns the
                                // new Playlist.
                                Playlist.PlaylistExpander currentExpander = expander;
                                currentExpander.imageUrl = originalPlaylist.imageUrl;
                                currentExpander.thumbnailUrl = originalPlaylist.thumbnailUrl;
                                currentExpander.smallThumbnailUrl = originalPlaylist.smallThumbnailUrl;
                                currentExpander.itemPrototype = originalPlaylist.itemPrototype;

                                result = currentExpander.addItems(filesArray, titlesArray, descriptionsArray,
                                        trackTypesArray).build();
                            }
                        }
                    }

                    // Checked after the build because a cancel on the main thread can arrive while
                    // addItems runs.
                    if (expander != null && expander.isCancelled()) { // cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    } else {
                        if (result != null) {
                            // On success, AudioService is notified, broadcastPlaylistExpanded
                            // makes the result the current playlist, and only then is it
                            // optionally saved, so SAVED or ERROR_SAVING replaces EXPANDED as the
                            // final status.
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.notifyPlaylistExpanded(result);
                            broadcastPlaylistExpanded(result);
                            if (saveAfterExpansion) {
                                savePlaylist(result, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, originalPlaylistId);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Writes whichever playlist is current when this intent reaches the worker thread;
                // a null playlist or a missing filename ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = Audioplayer_1604083843_6a9d315102_PlaylistManager
                        .getCurrentPlaylist();
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as soon as an intent is delivered, before the intent waits in the
     * IntentService queue, so a CANCEL can reach work that is already running.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // The flag stops a queued EXPAND from starting its build, and the loader and
                // expander are flagged directly for the work in progress.
                cancelled = true;
                if (loader != null) {
                    loader.state =
                            Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // The CANCEL intent is still passed to super and queued, and onHandleIntent does
                // nothing with it.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns a built playlist only when the loader finishes without a cancel or an error and the
     * file is recent enough. It sets a matching status in every other outcome except a cancel
     * without an error, which leaves LOADING for onHandleIntent to replace.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist result = null;

        // Stored in the field before load starts, so that a CANCEL on the main thread can mark it.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // now is taken before load runs, so the age is measured from the start of this
                // request.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasError()) {
                    final long age = now - loader.timestamp;
                    // A limit of zero or less turns the check off. Example: with a limit of
                    // 86400000 and a timestamp 3600000 ms before now, the age is 3600000 and the
                    // file is FRESH. An age of 90000000 is STALE, and a timestamp later than now
                    // gives a negative age, which is also STALE.
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                        result = loader.buildPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.notifyPlaylistLoaded(result);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasError()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Used by ACTION_SAVE and by EXPAND with save-after. Success returns early after SAVED. Every
     * other path, including invalid arguments and an IOException, ends in ERROR_SAVING and an
     * error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The save reuses the loader field, which is why onDestroy leaves the loader alone
            // while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            // The playlist becomes current before the broadcast is sent, so a receiver that calls
            // getCurrentPlaylist gets this playlist.
            setCurrentPlaylist(playlist);

            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            // Same ordering as in broadcastPlaylistLoaded: receivers of the expanded broadcast
            // find the new playlist through getCurrentPlaylist.
            setCurrentPlaylist(playlist);

            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name is read from the in-memory field, so it is whatever setStatus stored
        // last.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        // The filename and the id are added only when non-null, so receivers must treat both
        // extras as optional.
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Updates this instance's volatile field and commits the preference synchronously, so
     * readStatus in another component sees the change once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatusPref(PLAYLIST_STATUS_PREF, status);
    }

    private void saveStatusPref(String prefName, PlaylistStatus stuff) {
        SharedPreferences prefs = getSharedPreferences(PLAYLIST_SHARED_PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(prefName, stuff.name());
                editor.commit();
            }
        }
    }
}
