/*
 * Runs playlist loading, expanding and saving one request at a time on the IntentService worker
 * thread, choosing the job from the intent action. Each job moves a status through setStatus,
 * which keeps it in a field and in shared preferences so the static isLoading, isSaving and
 * isExpanding checks work from other components. Each outcome goes out as a local broadcast
 * carrying the file name, playlist id or status. The static currentPlaylist links the jobs: LOAD
 * sets it, EXPAND reads and replaces it, and SAVE writes it, so EXPAND and SAVE need an earlier
 * LOAD or setCurrentPlaylist. CANCEL is acted on as it arrives in onStartCommand by flagging the
 * service and the active loader or expander, and the worker checks these flags between steps.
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

public class Audioplayer_1604083838_e8569bd3d3_PlaylistManager extends IntentService {
    /**
     * Shared by every instance and by other classes through getCurrentPlaylist and
     * setCurrentPlaylist; null until a load or a call to setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onDestroy reads it on the main thread while jobs write it on the worker;
     * setStatus updates it together with the persisted STATUS value.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    /**
     * Loader of the latest load or save, and below it the latest expander; onStartCommand and
     * onDestroy cancel them from the main thread, hence volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a CANCEL intent; LOAD checks it after loading and EXPAND checks it before expanding.
     */
    private volatile boolean cancelled;

    /**
     * Builds a LOAD intent with a maximum age of 0, which loadPlaylist takes as accepting a stored
     * playlist of any age instead of the one-day default.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent("com.soltazo.animals.Audioplayer_1604083838_e8569bd3d3.PlaylistManager.action.LOAD", null, context, Audioplayer_1604083838_e8569bd3d3_PlaylistManager.class);
        intent.putExtra("com.soltazo.animals.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.soltazo.animals.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns the playlist only if the load was neither cancelled nor failed and the playlist is
     * fresh enough; otherwise it returns null and leaves the reason in the status, such as STALE,
     * NOT_FOUND or ERROR_LOADING.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // Taken before the load, so the age is measured from when loading began.
                long currentTimeMillis = System.currentTimeMillis();
                this.loader.load(this, fileName);
                // A cancelled load returns without a status change, so the status stays LOADING
                // until onHandleIntent sets a later one.
                if (this.loader.isCancelled() || this.loader.isFailed()) {
                    if (this.loader.isFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }
                // Example: with the one-day default of 86,400,000 ms and a playlist stamped
                // 90,000,000 ms before now, the age exceeds the maximum and the result is STALE; a
                // stamp later than now gives a negative age, which is also STALE unless the
                // maximum is 0 or less.
                long ageMillis = currentTimeMillis - this.loader.timestampMillis;
                // A non-positive maximum age accepts a playlist of any age
                if (maxAgeMillis <= 0 || (ageMillis >= 0 && ageMillis <= maxAgeMillis)) {
                    playlist = this.loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told here, before onHandleIntent checks for cancellation and
                    // broadcasts.
                    AudioService.onPlaylistLoaded(playlist);
                } else {
                    setStatus(PlaylistStatus.STALE);
                    return null;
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
     * Common prefix of the action and broadcast names this service uses.
     */
    public static String getActionPrefix() {
        return "com.soltazo.animals.Audioplayer_1604083838_e8569bd3d3.PlaylistManager.";
    }

    /**
     * Reads the persisted status, so callers need no running service; it gives UNKNOWN when the
     * preferences are unavailable or hold no STATUS key, and Enum.valueOf throws
     * IllegalArgumentException if the stored text names no constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.soltazo.animals.Audioplayer_1604083838_e8569bd3d3.PlaylistManager", Context.MODE_PRIVATE);
        return (sharedPreferences == null || !sharedPreferences.contains("STATUS")) ? playlistStatus : PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }

    /**
     * Lets other code supply the playlist that EXPAND and SAVE act on without a LOAD.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Writes the playlist through a new loader that wraps it; a null playlist or a null or empty
     * file name ends with ERROR_SAVING and an error broadcast, without writing.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // onDestroy leaves this loader alone while the status is SAVING.
        this.loader = new Playlist.PlaylistLoader(playlist);
        if (this.loader != null) {
            try {
                this.loader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(fileName);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(fileName, null);
            }
        }
    }

    private void broadcastSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.soltazo.animals.Audioplayer_1604083838_e8569bd3d3.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.soltazo.animals.PlaylistManager.extra.FILENAME", fileName);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Every status change goes through here, so the field and the persisted copy read by the
     * static checks move together.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        this.status = playlistStatus;
        writeStatus("STATUS", playlistStatus);
    }

    private void writeStatus(String key, PlaylistStatus playlistStatus) {
        SharedPreferences sharedPreferences = getSharedPreferences("com.soltazo.animals.Audioplayer_1604083838_e8569bd3d3.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString(key, playlistStatus.name());
                // commit writes synchronously, so the new status is stored before the job goes on
                // to broadcast.
                edit.commit();
            }
        }
    }

    /**
     * Sends the current status, so callers set the failing status first; the file name and
     * playlist id are added only when non-null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.soltazo.animals.Audioplayer_1604083838_e8569bd3d3.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.soltazo.animals.PlaylistManager.extra.STATUS", this.status.name());
        if (fileName != null) {
            intent.putExtra("com.soltazo.animals.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            intent.putExtra("com.soltazo.animals.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus current = readStatus(contextWrapper);
        return current == PlaylistStatus.LOADING || current == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus current = readStatus(contextWrapper);
        return current == PlaylistStatus.SAVING || current == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any job runs, since every outcome is sent through it; onCreate
        // precedes onHandleIntent.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Before the service goes away, marks a running or pending loader cancelled unless a save
        // is in progress, and cancels a running or pending expander.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isRunning() || this.loader.isPending())) {
            this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.soltazo.animals.Audioplayer_1604083838_e8569bd3d3.PlaylistManager.action.LOAD".equals(action)) {
                // Set first, so isLoading is true for the whole request, including a rejected file
                // name.
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra("com.soltazo.animals.PlaylistManager.extra.FILENAME");
                // Defaults to one day
                long maxAgeMillis = intent.getLongExtra("com.soltazo.animals.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                Playlist loadedPlaylist = loadPlaylist(fileName, maxAgeMillis);
                // Cancellation wins over a loaded playlist: a flag set by onStartCommand discards
                // the result and reports CANCELLED_LOADING.
                if (this.cancelled || ((this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                } else if (loadedPlaylist != null) {
                    if (loadedPlaylist != null) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction("com.soltazo.animals.Audioplayer_1604083838_e8569bd3d3.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        loadedIntent.addCategory("android.intent.category.DEFAULT");
                        currentPlaylist = loadedPlaylist;
                        loadedIntent.putExtra("com.soltazo.animals.PlaylistManager.extra.FILENAME", fileName);
                        loadedIntent.putExtra("com.soltazo.animals.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
                        this.broadcastManager.sendBroadcast(loadedIntent);
                    }
                } else {
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction("com.soltazo.animals.Audioplayer_1604083838_e8569bd3d3.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                    // The status says why nothing loaded, for example STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    notLoadedIntent.putExtra("com.soltazo.animals.PlaylistManager.extra.STATUS", this.status.name());
                    notLoadedIntent.putExtra("com.soltazo.animals.PlaylistManager.extra.FILENAME", fileName);
                    this.broadcastManager.sendBroadcast(notLoadedIntent);
                }
            } else if ("com.soltazo.animals.Audioplayer_1604083838_e8569bd3d3.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist current = currentPlaylist;
                if (current != null) {
                    String playlistId = current.id;
                    boolean saveAfterExpanding = false;
                    // Each id defaults to 0 when the extra is missing; the four ids select string
                    // arrays passed to addTracks in the order files, titles, descriptions, track
                    // types.
                    int filesResId = intent.getIntExtra("com.soltazo.animals.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.soltazo.animals.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.soltazo.animals.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.soltazo.animals.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String fileName = intent.getStringExtra("com.soltazo.animals.PlaylistManager.extra.FILENAME");
                    // Saving needs the flag and a non-empty file name; a null name passes this
                    // check and is then refused by savePlaylist with ERROR_SAVING.
                    if (!"".equals(fileName) && intent.getBooleanExtra("com.soltazo.animals.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
                        saveAfterExpanding = true;
                    }
                    Playlist playlist = null;
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, current.id);
                        return;
                    } else if (current != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expanded playlist keeps the id, title, description, artwork,
                            // author and genre of the current one.
                            this.expander = new Playlist.PlaylistExpander(current.id, current.title);
                            if (this.expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                this.expander.description = current.description;
                                this.expander.artwork = current.artwork;
                                this.expander.author = current.author;
                                this.expander.genre = current.genre;
                                playlist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel during expansion discards the built playlist and leaves
                    // currentPlaylist unchanged.
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (playlist != null) {
                        // Order: status EXPANDED, AudioService notified, currentPlaylist replaced
                        // and the expansion broadcast, then the optional save, which moves the
                        // status on to SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction("com.soltazo.animals.Audioplayer_1604083838_e8569bd3d3.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory("android.intent.category.DEFAULT");
                            currentPlaylist = playlist;
                            expandedIntent.putExtra("com.soltazo.animals.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            this.broadcastManager.sendBroadcast(expandedIntent);
                        }
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, fileName);
                            return;
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    return;
                }
                // Reached only when there is no current playlist, so the error broadcast carries
                // neither a file name nor an id.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            } else if ("com.soltazo.animals.Audioplayer_1604083838_e8569bd3d3.PlaylistManager.action.SAVE".equals(action)) {
                // SAVE writes whatever currentPlaylist holds to the file named in the intent;
                // savePlaylist sets SAVING again and handles a null playlist or file name.
                setStatus(PlaylistStatus.SAVING);
                Playlist toSave = currentPlaylist;
                savePlaylist(toSave, intent.getStringExtra("com.soltazo.animals.PlaylistManager.extra.FILENAME"));
            } else if ("com.soltazo.animals.Audioplayer_1604083838_e8569bd3d3.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, while onHandleIntent may still be busy
        // with an earlier one, so a cancel reaches the running job instead of waiting its turn in
        // the queue.
        if (intent != null && "com.soltazo.animals.Audioplayer_1604083838_e8569bd3d3.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            // stopSelf asks the system to stop the service, which leads to onDestroy.
            stopSelf();
        }
        // The super call still queues the intent for onHandleIntent, CANCEL included, and
        // onHandleIntent does nothing with CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }

    public Audioplayer_1604083838_e8569bd3d3_PlaylistManager() {
        // The name is given to the IntentService worker thread.
        super("Audioplayer_1604083838_e8569bd3d3_PlaylistManager");
    }
}
