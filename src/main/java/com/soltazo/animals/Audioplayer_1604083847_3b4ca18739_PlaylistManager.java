/*
 * Runs playlist load, expand, save and cancel requests and reports each outcome through local
 * broadcasts. Every step records a PlaylistStatus in a volatile field and in private
 * SharedPreferences, so other components can poll progress through readStatus and the is* helpers
 * without binding to the service. A loaded or expanded playlist is kept in the static
 * lastPlaylist, which later EXPAND and SAVE intents work from, so one of those needs a prior
 * successful load or a setLastPlaylist call. Cancels arrive through onStartCommand on the main
 * thread and set flags on the current loader and expander, which the worker checks after each long
 * step.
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
 * IntentService hands intents to onHandleIntent one at a time on a single worker thread, so loader
 * and expander are only replaced there while onStartCommand reads them from the main thread, which
 * is why those fields are volatile.
 */
public class Audioplayer_1604083847_3b4ca18739_PlaylistManager extends IntentService {
    // actions this IntentService can perform
    public static final String ACTION_LOAD                  = "com.soltazo.animals.Audioplayer_1604083847_3b4ca18739.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND                = "com.soltazo.animals.Audioplayer_1604083847_3b4ca18739.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE                  = "com.soltazo.animals.Audioplayer_1604083847_3b4ca18739.PlaylistManager.action.SAVE";
    /**
     * Acted on in onStartCommand before the intent is queued, so a cancel reaches a load or expand
     * already running instead of waiting behind it.
     */
    public static final String ACTION_CANCEL                = "com.soltazo.animals.Audioplayer_1604083847_3b4ca18739.PlaylistManager.action.CANCEL";

    // fields of extra data in the received Intent
    public static final String EXTRA_FILENAME               = "com.soltazo.animals.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_SAVE_AFTER_EXPANDING   = "com.soltazo.animals.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_FILES_RES_ID           = "com.soltazo.animals.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID          = "com.soltazo.animals.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID    = "com.soltazo.animals.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID     = "com.soltazo.animals.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * A value of zero or less turns off the staleness check in loadPlaylist; when the extra is
     * absent, DEFAULT_MAX_AGE_MILLISECS applies.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS      = "com.soltazo.animals.PlaylistManager.extra.MAX_AGE_MILLISECS";
    // fields of extra data in the broadcasted Intent
    public static final String EXTRA_STATUS                 = "com.soltazo.animals.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID            = "com.soltazo.animals.PlaylistManager.extra.PLAYLIST_ID";
    // the broadcast names of the broadcasts we send
    public static final String BROADCAST_PLAYLIST_NOT_LOADED= "com.soltazo.animals.Audioplayer_1604083847_3b4ca18739.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_LOADED    = "com.soltazo.animals.Audioplayer_1604083847_3b4ca18739.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED  = "com.soltazo.animals.Audioplayer_1604083847_3b4ca18739.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED     = "com.soltazo.animals.Audioplayer_1604083847_3b4ca18739.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR              = "com.soltazo.animals.Audioplayer_1604083847_3b4ca18739.PlaylistManager.broadcast.ERROR";

    /**
     * Private preferences file shared by updateStatus and readStatus, so the worker's latest
     * status is visible to any component with a context.
     */
    private static final String PREFS_NAME                  = "com.soltazo.animals.Audioplayer_1604083847_3b4ca18739.PlaylistManager";
    public static final String PREFS_STATUS                 = "STATUS";

    public static final long DEFAULT_MAX_AGE_MILLISECS      = 86400000; // 1000 * 60 * 60 * 24 = 1 day

    /**
     * broadcastError and broadcastPlaylistNotLoaded copy this value's name into EXTRA_STATUS, so
     * it must be updated before those broadcasts are sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Replaced for each load and each save; onStartCommand and onDestroy mark it cancelled from
     * another thread.
     */
    private volatile Playlist.PlaylistLoader  loader;
    private volatile Playlist.PlaylistExpander expander;

    private LocalBroadcastManager broadcastManager;

    /**
     * Max age 0 disables the staleness check, so any readable saved playlist is accepted however
     * old it is.
     */
    static Intent createLoadIntent(Context context, String file_name) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1604083847_3b4ca18739_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, file_name);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
        return intent;
    }

    // set from onStartCommand and read without locking while an intent is handled
    private volatile boolean  cancelled;
    /**
     * Static so it outlives the service instance, which IntentService stops once its queue is
     * empty; set by the loaded and expanded broadcasts and by setLastPlaylist, read by EXPAND and
     * SAVE.
     */
    private static Playlist   lastPlaylist;

    // constructor
    public Audioplayer_1604083847_3b4ca18739_PlaylistManager() {
        // The name is given to the worker thread.
        super("Audioplayer_1604083847_3b4ca18739_PlaylistManager");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (null != intent) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored first so isLoading reports true for the whole load.
                updateStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

                // A null or empty name fails at once with ERROR_LOADING; the error broadcast then
                // carries no filename when it was null.
                if (null == filename || "".equals(filename)) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = null;
                    playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // Any of three flags turns the result into CANCELLED_LOADING even when a
                    // playlist was read: the service's cancelled flag, the loader's state, or the
                    // expander field, which may still hold the one from an earlier EXPAND.
                    if (!cancelled && (null == loader || !loader.isCancelled()) && (null == expander || !expander.isCancelled())) {
                        if (null != playlist) {
                            broadcastPlaylistLoaded(filename, playlist);
                        } else {
                           // A null playlist here means stale, not found or failed; the status
                           // loadPlaylist already stored tells which and travels in EXTRA_STATUS.
                           broadcastPlaylistNotLoaded(filename);
                        }
                    } else {
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);

                // Without a kept playlist there is nothing to expand, so ERROR_EXPANDING is
                // broadcast with neither filename nor id.
                Playlist unexpanded_playlist = lastPlaylist;
                if (null == unexpanded_playlist) {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    final String unexpanded_id = unexpanded_playlist.id;
                    // Each extra is the resource id of a string array handed to setTracks; a
                    // missing extra reads as 0.
                    final int files_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titles_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptions_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int track_types_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Needs the flag set and a filename that is not the empty string; a null
                    // filename passes this test, but savePlaylist then ends in ERROR_SAVING.
                    final boolean save_after_expanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expanded_playlist = null;

                    // A cancel that arrived before this point stops the request before any
                    // resources are read.
                    if (cancelled) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpanded_playlist.id);
                        return;
                    } else if (null != unexpanded_playlist) {
                        final Resources res = getResources();
                        if (null != res) {
                            // A new expander per request takes the id and name, then the base URL,
                            // source, format and extras are copied from the kept playlist before
                            // tracks are set and expand runs.
                            expander = new Playlist.PlaylistExpander(unexpanded_playlist.id, unexpanded_playlist.name); // given id and name of playlist
                            if (null != expander) {
                                String[] files = res.getStringArray(files_id);
                                String[] titles = res.getStringArray(titles_id);
                                String[] descriptions = res.getStringArray(descriptions_id);
                                String[] track_types = res.getStringArray(track_types_id);
                                expander.baseUrl = unexpanded_playlist.baseUrl;
                                expander.source = unexpanded_playlist.source;
                                expander.format = unexpanded_playlist.format;
                                expander.extras = unexpanded_playlist.extras;
                                expanded_playlist = expander.setTracks(files, titles, descriptions, track_types).expand();
                            }
                        }
                    }

                    // A cancel during expand wins over any result it returned.
                    if (null != expander && expander.isCancelled()) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpanded_id);
                    } else if (null != expanded_playlist) {
                        // The audio service is told first, then broadcastPlaylistExpanded replaces
                        // lastPlaylist, and only after that the optional save of the expanded
                        // playlist runs.
                        updateStatus(PlaylistStatus.EXPANDED);

                        // let the audio service know
                        AudioService.onPlaylistExpanded(expanded_playlist);

                        // keep hold of the expanded playlist, and inform others
                        broadcastPlaylistExpanded(expanded_playlist);

                        // A save here overwrites EXPANDED in the stored status with SAVING, then
                        // SAVED or ERROR_SAVING.
                        if (save_after_expanding) {
                            savePlaylist(expanded_playlist, filename);
                        }
                    } else {
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, unexpanded_id);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                updateStatus(PlaylistStatus.SAVING);
                // Saves whatever lastPlaylist holds at this moment; with none, savePlaylist
                // reports ERROR_SAVING.
                final Playlist last = lastPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(last, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (null != intent) {
            final String action = intent.getAction();
            // The loader is flagged by setting its state directly and the expander through cancel;
            // the cancelled flag covers the window before either exists.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (null != loader) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (null != expander) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The intent still goes to super, which queues it; onHandleIntent ignores CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override public void onCreate() {
        super.onCreate();

        // Every broadcast helper sends through this manager, so it must exist before the first
        // intent is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override public void onDestroy() {
        // A running load or save is cancelled on destroy, except while the stored step is SAVING,
        // when the loader is left untouched.
        if (status != PlaylistStatus.SAVING && null != loader && (loader.isLoading() || loader.isSaving())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (null != expander && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    public static String getPackagePrefix() {
        return "com.soltazo.animals.Audioplayer_1604083847_3b4ca18739.PlaylistManager.";
    }

    /**
     * Reads the status last committed by updateStatus and gives UNKNOWN when nothing is stored; a
     * stored name that is not a PlaylistStatus constant makes valueOf throw.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (null != prefs && prefs.contains(PREFS_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Returns a playlist only when the load succeeded and was fresh; otherwise it returns null
     * with the reason in status (NOT_FOUND, ERROR_LOADING or STALE), or leaves LOADING in place
     * when the loader was cancelled.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (null != loader) {
            try {
                // The clock is read before loading, so the age is measured from when the request
                // started.
                final long now = System.currentTimeMillis();
            	loader.load(this, filename);
                if (loader.isCancelled()) {
                    // do nothing
                } else if (loader.isFailed()) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                } else {
                    final long age = now - loader.timestamp;
                    // Stale when a positive limit is set and the stored timestamp is in the future
                    // or older than the limit. With a limit of 86400000, a timestamp 90000000 ms
                    // back gives age 90000000 > 86400000, so STALE; one 5000 ms ahead gives age
                    // -5000, also STALE.
                    final boolean stale = maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs);

                    if (stale) {
                        updateStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.toPlaylist(this);
                        updateStatus(PlaylistStatus.FRESH);

                        // The audio service gets the playlist before the loaded broadcast stores
                        // it in lastPlaylist.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * commit writes synchronously on the worker thread, so readStatus sees the new value as soon
     * as this returns.
     */
    private void updateStatus(PlaylistStatus s) {
        status = s;
        saveStatusPref(PREFS_STATUS, s);
    }

    /**
     * error starts true, so a null playlist, a null or empty filename, or an IOException all end
     * in ERROR_SAVING and an error broadcast; only a completed save clears it.
     */
    private void savePlaylist(Playlist playlist, String filename) {
    	boolean error = true;
        if (null != playlist && null != filename && !"".equals(filename)) {
            updateStatus(PlaylistStatus.SAVING);

            // The loader field now wraps the playlist, so onStartCommand and onDestroy act on this
            // saver while it runs.
            loader = new Playlist.PlaylistLoader(playlist);
            if (null != loader) {
                try
                {
                    loader.save(this, filename);
                    error = false;

                    updateStatus(PlaylistStatus.SAVED);

                    broadcastPlaylistSaved(filename);
                } catch (IOException e)
                {
                    error = true;
                    e.printStackTrace();
                }
            }
        }

        if (error) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Filename and id are added only when non-null, so receivers must treat both extras as
     * optional and use the status name to tell which step failed.
     */
    private void broadcastError(String filename, String id) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (null != filename) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (null != id) {
            intent.putExtra(EXTRA_PLAYLIST_ID, id);
        }

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries the status loadPlaylist left, so receivers can tell STALE from NOT_FOUND or
     * ERROR_LOADING.
     */
    private void broadcastPlaylistNotLoaded(String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * lastPlaylist is set before sending, so it is already in place when any receiver runs.
     */
    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        if (null != playlist) {
            final Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            lastPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistExpanded(Playlist expanded_playlist) {
        if (null != expanded_playlist) {
            final Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            lastPlaylist = expanded_playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, expanded_playlist.id);

            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatusPref(String prefs_status, PlaylistStatus s) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (null != prefs) {
            SharedPreferences.Editor edit = prefs.edit();
            if (null != edit) {
                edit.putString(prefs_status, s.name());
                edit.commit();
            }
        }
    }

    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }

    static void setLastPlaylist(Playlist playlist) {
        lastPlaylist = playlist;
    }

    /**
     * Based on the stored status, so it reflects the last recorded step even after the service has
     * stopped.
     */
    static boolean isExpanding(ContextWrapper context) {
        if (readStatus(context) == PlaylistStatus.EXPANDING) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * EXPANDING also counts as loading.
     */
    static boolean isLoading(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * EXPANDING also counts as saving, since an expand may end in a save.
     */
    static boolean isSaving(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
            return true;
        } else {
            return false;
        }
    }
}
