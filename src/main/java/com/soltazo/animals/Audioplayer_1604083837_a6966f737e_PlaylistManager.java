/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. onHandleIntent picks the branch by action: load
 * reads a file through a PlaylistLoader and checks its age, expand builds a new playlist from four
 * string-array resources using the static currentPlaylist as a template, and save writes a
 * playlist back through a PlaylistLoader. Every status change goes through setStatus, which keeps
 * it in a volatile field and commits it to SharedPreferences so that other components can query it
 * through readStatus and the is… helpers. Cancel requests are caught in onStartCommand on the main
 * thread, which sets a flag and cancels the active loader or expander; the worker checks these
 * once its current step returns.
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
 * An {@link IntentService} subclass for loading, expanding, and saving Playlists.
 */

public class Audioplayer_1604083837_a6966f737e_PlaylistManager extends IntentService {
    public static final String packagePrefix = "com.soltazo.animals.Audioplayer_1604083837_a6966f737e.";
    public static final String actionPrefix = packagePrefix + "PlaylistManager.";
    public static final String extraPrefix = "com.soltazo.animals.PlaylistManager.extra.";

    public static final String ACTION_PLAYLIST_LOAD = actionPrefix + "action.LOAD";
    public static final String ACTION_PLAYLIST_EXPAND = actionPrefix + "action.EXPAND";
    public static final String ACTION_PLAYLIST_SAVE = actionPrefix + "action.SAVE";
    public static final String ACTION_PLAYLIST_CANCEL = actionPrefix + "action.CANCEL";

    public static final String EXTRA_PLAYLIST_FILENAME = extraPrefix + "FILENAME";
    public static final String EXTRA_PLAYLIST_FILES_RES_ID = extraPrefix + "FILES_RES_ID";
    public static final String EXTRA_PLAYLIST_TITLES_RES_ID = extraPrefix + "TITLES_RES_ID";
    public static final String EXTRA_PLAYLIST_DESCRIPTIONS_RES_ID = extraPrefix + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_PLAYLIST_TRACK_TYPES_RES_ID = extraPrefix + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_PLAYLIST_ID = extraPrefix + "PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = extraPrefix + "SAVE_AFTER_EXPANDING";
    public static final String EXTRA_MAX_AGE_MILLISECS   = extraPrefix + "MAX_AGE_MILLISECS"; // negative/zero means "unlimited"
    public static final String EXTRA_STATUS = extraPrefix + "STATUS";

    public static final String BROADCAST_PLAYLIST_LOADED = packagePrefix + "PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = packagePrefix + "PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = packagePrefix + "PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = packagePrefix + "PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_ERROR = packagePrefix + "PlaylistManager.broadcast.ERROR";


    /**
     * Volatile because the worker thread writes it while onDestroy and onStartCommand read it on
     * the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the in-flight task so a cancel can reach it; the same field is reused for saving.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives each service instance and backs the static getter and setter;
     * broadcastLoaded and broadcastExpanded replace it.
     */
    private static Playlist currentPlaylist;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader running a save is not cancelled here, so destroying the service does not cut a
        // save short.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * A constructor is required, and must call the super IntentService(String)
     * constructor with a name for the worker thread.
     */
    public Audioplayer_1604083837_a6966f737e_PlaylistManager() {
        super("Audioplayer_1604083837_a6966f737e_PlaylistManager");
    }

    /**
     * Creates an intent that makes this service load the given playlist file,
     * regardless of its age.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String param1) {
        Intent intent = new Intent(ACTION_PLAYLIST_LOAD, null, context, com.soltazo.animals.Audioplayer_1604083837_a6966f737e_PlaylistManager.class);
        intent.putExtra(com.soltazo.animals.Audioplayer_1604083837_a6966f737e_PlaylistManager.EXTRA_PLAYLIST_FILENAME, param1);
        // A maximum age of 0 is treated as unlimited by loadPlaylist, so the file is accepted
        // however old it is.
        intent.putExtra(com.soltazo.animals.Audioplayer_1604083837_a6966f737e_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_PLAYLIST_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
                // When the extra is absent the limit is 86,400,000 ms.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000L); // 24 hours
                if (filename != null && !"".equals(filename)) {
                    Playlist p = loadPlaylist(filename, maxAgeMillisecs);
                    // Checked after the load returns because a cancel arrives on the main thread
                    // while this call blocks; a cancelled request is reported as an error even if
                    // a playlist was built.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if (p != null) {
                        broadcastLoaded(p, filename);
                    } else {
                        // A null result covers STALE, NOT_FOUND and ERROR_LOADING; the status name
                        // in EXTRA_STATUS lets receivers tell them apart.
                        Intent result = new Intent();
                        result.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        result.addCategory(Intent.CATEGORY_DEFAULT);
                        String statusName = status.name();
                        result.putExtra(EXTRA_STATUS, statusName);
                        result.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
                        broadcastManager.sendBroadcast(result);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_PLAYLIST_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                String playlistID;
                Playlist expanded = null;
                boolean save = false;
                // Expanding needs a playlist from an earlier load, expand or setCurrentPlaylist;
                // without one the error broadcast carries no playlist ID.
                if (currentPlaylist != null) {
                    playlistID = currentPlaylist.id;
                    // All four IDs must name string-array resources; 0 is only the value used when
                    // an extra is absent.
                    final int resID_files = intent.getIntExtra(Audioplayer_1604083837_a6966f737e_PlaylistManager.EXTRA_PLAYLIST_FILES_RES_ID, 0);
                    final int resID_titles = intent.getIntExtra(Audioplayer_1604083837_a6966f737e_PlaylistManager.EXTRA_PLAYLIST_TITLES_RES_ID, 0);
                    final int resID_descs = intent.getIntExtra(Audioplayer_1604083837_a6966f737e_PlaylistManager.EXTRA_PLAYLIST_DESCRIPTIONS_RES_ID, 0);
                    final int resID_types = intent.getIntExtra(Audioplayer_1604083837_a6966f737e_PlaylistManager.EXTRA_PLAYLIST_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
                    // A null filename passes this test, but savePlaylist then reports
                    // ERROR_SAVING.
                    save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else if (currentPlaylist != null) {
                        Resources r = this.getResources();
                        if (r != null) {
                            expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.owner);
                            if (expander != null) {
                                String[] files = r.getStringArray(resID_files);
                                String[] titles = r.getStringArray(resID_titles);
                                String[] descs = r.getStringArray(resID_descs);
                                String[] types = r.getStringArray(resID_types);

                                // Only the track arrays are new; root, folder, extra and options
                                // come from the current playlist, so the expanded playlist keeps
                                // its settings.
                                expander.root = currentPlaylist.root;
                                expander.folder = currentPlaylist.folder;
                                expander.extra = currentPlaylist.extra;
                                expander.options = currentPlaylist.options;
                                expanded = expander.expand(files, titles, descs, types).build();
                            }
                        }
                    }
                    // A cancelled expander takes precedence over any result it produced.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                    } else if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // broadcastExpanded also makes the expanded playlist current, so a later
                        // SAVE intent writes the expanded version.
                        AudioService.onPlaylistExpanded(expanded);
                        if (expanded != null) {
                            broadcastExpanded(expanded);
                        }
                        if (save) {
                            savePlaylist(expanded, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                } else {
                    playlistID = null;
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistID);
                }
            } else if (ACTION_PLAYLIST_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
                // Saves whatever is current at this point; a null playlist or an empty filename
                // yields ERROR_SAVING and an error broadcast.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_PLAYLIST_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Returns a playlist only when the load neither failed nor was cancelled and its age is within
     * the limit. A cancelled load that did not fail leaves the status at LOADING and returns null.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist p = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so age is measured from when the request
                // started.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: loadedAt = now − 90,000,000 gives age 90,000,000, which is above
                    // the default 86,400,000, so the playlist is STALE. A negative age, meaning
                    // loadedAt is after now, is also stale unless the limit is unlimited.
                    long age = now - loader.loadedAt;
                    if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
                        p = loader.build(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(p);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return p;
    }

    private void savePlaylist(final Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The playlist is wrapped in a loader to write it, and that loader is stored in the
            // shared field; onDestroy skips cancelling it while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // The status is persisted on every change, so readStatus in another component sees it even
        // after this service instance is gone.
        saveStatus(PREF_STATUS_KEY, status);
    }

    private static final String PREF_PLAYLIST_STATE = packagePrefix + "PlaylistManager";
    private static final String PREF_STATUS_KEY = "STATUS";

    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PREF_PLAYLIST_STATE, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously on the worker thread, so the stored status is
                // already updated before any broadcast that follows.
                editor.commit();
            }
        }
    }

    private void broadcastLoaded(Playlist p, String filename) {
        Intent result = new Intent();
        result.setAction(BROADCAST_PLAYLIST_LOADED);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // Besides notifying receivers, this makes the loaded playlist current for later expand and
        // save requests.
        currentPlaylist = p;
        result.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
        result.putExtra(EXTRA_PLAYLIST_ID, p.id);
        broadcastManager.sendBroadcast(result);
    }

    private void broadcastExpanded(Playlist p) {
        Intent result = new Intent();
        result.setAction(BROADCAST_PLAYLIST_EXPANDED);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        currentPlaylist = p;
        result.putExtra(EXTRA_PLAYLIST_ID, p.id);
        broadcastManager.sendBroadcast(result);
    }

    private void broadcastSaved(String filename) {
        Intent result = new Intent();
        result.setAction(BROADCAST_PLAYLIST_SAVED);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
        broadcastManager.sendBroadcast(result);
    }

    private void broadcastError(String filename, String playlistID) {
        Intent result = new Intent();
        result.setAction(BROADCAST_PLAYLIST_ERROR);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is read when the broadcast is sent, so callers set the status before calling
        // this method.
        result.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            result.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
        }
        if (playlistID != null) {
            result.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        broadcastManager.sendBroadcast(result);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread, so it can flag a cancel while the worker is still busy. The
        // flag belongs to this instance, so a new service instance starts uncancelled.
        if (intent != null && ACTION_PLAYLIST_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist value) {
        currentPlaylist = value;
    }

    /**
     * Returns UNKNOWN if no status has ever been written. PlaylistStatus.valueOf throws
     * IllegalArgumentException if the stored name is not a constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREF_PLAYLIST_STATE, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREF_STATUS_KEY)) {
                String statusName = prefs.getString(PREF_STATUS_KEY, PlaylistStatus.UNKNOWN.name());
                result = PlaylistStatus.valueOf(statusName);
            }
        }
        return result;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * These helpers read the persisted value rather than the instance field, so they can be called
     * without a running service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    public static String getActionPrefix() {
        return actionPrefix;
    }
}
