/*
 * Runs playlist load, expand and save jobs one at a time on an IntentService worker thread, and
 * reports each outcome through local broadcasts whose actions start with getActionPrefix(). Every
 * step goes through setStatus, which keeps the status in a field and in SharedPreferences, so the
 * static getStatus and isLoadingOrExpanding-style helpers can read it without a service instance.
 * LOAD reads a stored playlist through PlaylistLoader and makes it the static currentPlaylist.
 * EXPAND builds a new playlist from currentPlaylist plus string-array resources and can chain into
 * a save, and SAVE writes currentPlaylist to a file. CANCEL is handled in onStartCommand, which
 * flags the running loader and expander and stops the service.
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

public class Audioplayer_1604083832_6374327e56_PlaylistManager
extends IntentService {
    private static final String ACTION_CANCEL = "com.soltazo.animals.Audioplayer_1604083832_6374327e56.PlaylistManager.action.CANCEL";
    private static final String ACTION_EXPAND = "com.soltazo.animals.Audioplayer_1604083832_6374327e56.PlaylistManager.action.EXPAND";
    private static final String ACTION_LOAD = "com.soltazo.animals.Audioplayer_1604083832_6374327e56.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.soltazo.animals.Audioplayer_1604083832_6374327e56.PlaylistManager.action.SAVE";
    private static final String BROADCAST_ERROR = "com.soltazo.animals.Audioplayer_1604083832_6374327e56.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.soltazo.animals.Audioplayer_1604083832_6374327e56.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.soltazo.animals.Audioplayer_1604083832_6374327e56.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.soltazo.animals.Audioplayer_1604083832_6374327e56.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.soltazo.animals.Audioplayer_1604083832_6374327e56.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * Set only by a CANCEL intent on the main thread and read by onHandleIntent on the worker
     * thread, hence volatile; nothing here resets it, so once true it stays true for this service
     * instance.
     */
    private volatile boolean cancelled;
    /**
     * Static so it outlives the service instance: LOAD and EXPAND replace it, EXPAND and SAVE read
     * it, and other classes reach it through getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * The expander and loader are kept in fields so that onStartCommand and onDestroy, which run
     * on the main thread, can cancel the job the worker thread is running.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader store;
    private LocalBroadcastManager broadcastManager;
    /**
     * Starts as UNKNOWN and changes only through setStatus; broadcastError and the not-loaded
     * broadcast send its name as the STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audioplayer_1604083832_6374327e56_PlaylistManager() {
        super("Audioplayer_1604083832_6374327e56_PlaylistManager");
    }

    /**
     * Builds a LOAD intent aimed at this service; the max age of 0 turns off the staleness check
     * in loadPlaylist, so a stored playlist of any age is accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.soltazo.animals.Audioplayer_1604083832_6374327e56.PlaylistManager.action.LOAD", null, context, Audioplayer_1604083832_6374327e56_PlaylistManager.class);
        intent.putExtra("com.soltazo.animals.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.soltazo.animals.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns the stored playlist, or returns null after recording why: NOT_FOUND, ERROR_LOADING
     * or STALE. On a plain cancel it leaves the status at LOADING so that onHandleIntent can mark
     * it CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        this.store = new Playlist.PlaylistLoader();
        if (null == this.store) {
            return null;
        }
        try {
            // Taken before reading, so the time spent reading does not count toward the playlist's
            // age.
            long startTime = System.currentTimeMillis();
            this.store.read(this, filename);
            if (this.store.isCancelled() || this.store.hasFailed()) {
                if (this.store.hasFailed()) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return null;
            }
            // Example: with maxAgeMillis 86400000, a start time of 1,000,000,000 and a stored
            // timestamp of 900,000,000 give an age of 100,000,000, which is over the limit, so the
            // result is STALE; a timestamp later than the start time gives a negative age and is
            // also STALE.
            long age = startTime - this.store.timestamp;
            // a maximum age of zero or less accepts a stored playlist of any age
            if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                this.setStatus(PlaylistStatus.STALE);
                return null;
            }
            Playlist playlist = this.store.buildPlaylist(this);
            this.setStatus(PlaylistStatus.FRESH);
            // AudioService is told about the playlist here, before the LOADED broadcast, which
            // onHandleIntent sends only after its own cancel check.
            AudioService.onPlaylistLoaded(playlist);
            return playlist;
        }
        catch (FileNotFoundException e) {
            this.setStatus(PlaylistStatus.NOT_FOUND);
            return null;
        }
        catch (IOException e) {
            e.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_LOADING);
            return null;
        }
    }

    /**
     * Reads the status that setStatus stored, so any component with a context can query it; with
     * no stored value the result is UNKNOWN. A stored name that matches no PlaylistStatus constant
     * makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.soltazo.animals.Audioplayer_1604083832_6374327e56.PlaylistManager", Context.MODE_PRIVATE);
        if (null != sharedPreferences && sharedPreferences.contains("STATUS")) {
            String name = sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            playlistStatus = PlaylistStatus.valueOf(name);
        }
        return playlistStatus;
    }

    /**
     * Every action and broadcast constant in this class begins with this string.
     */
    public static String getActionPrefix() {
        return "com.soltazo.animals.Audioplayer_1604083832_6374327e56.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename fails at once with ERROR_SAVING. Otherwise the
     * status moves from SAVING to SAVED or ERROR_SAVING, and a SAVED or error broadcast follows.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
            return;
        }
        this.setStatus(PlaylistStatus.SAVING);
        // Kept in the field so onDestroy can see the write; onDestroy leaves the loader alone
        // while the status is SAVING.
        this.store = new Playlist.PlaylistLoader(playlist);
        if (null == this.store) {
            return;
        }
        try {
            this.store.write(this, filename);
            this.setStatus(PlaylistStatus.SAVED);
            this.broadcastSaved(filename);
            return;
        }
        catch (IOException e) {
            e.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
            return;
        }
    }

    /**
     * Every status change goes through here, so the field and the stored copy stay in step.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        this.status = playlistStatus;
        this.saveStatus("STATUS", playlistStatus);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.soltazo.animals.PlaylistManager.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit() writes synchronously, so the new status is stored before the caller's next step,
     * such as a broadcast, runs.
     */
    private void saveStatus(String key, PlaylistStatus playlistStatus) {
        SharedPreferences sharedPreferences = this.getSharedPreferences("com.soltazo.animals.Audioplayer_1604083832_6374327e56.PlaylistManager", Context.MODE_PRIVATE);
        if (null != sharedPreferences) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (null != editor) {
                editor.putString(key, playlistStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra carries the current status so receivers can tell which step failed. The
     * filename and playlist id extras are added only when non-null, so a receiver reading an
     * absent one gets null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.soltazo.animals.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            intent.putExtra("com.soltazo.animals.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.soltazo.animals.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the stored value and not a live flag, so they report whatever status the
     * last setStatus stored, even after the service has stopped.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return PlaylistStatus.EXPANDING == getStatus(contextWrapper);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = getStatus(contextWrapper);
        return PlaylistStatus.LOADING == playlistStatus || PlaylistStatus.EXPANDING == playlistStatus;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = getStatus(contextWrapper);
        return PlaylistStatus.SAVING == playlistStatus || PlaylistStatus.EXPANDING == playlistStatus;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled, because every broadcast path uses it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A pending or running loader is marked cancelled unless a save is in progress, so
        // stopping the service does not interrupt a write; a live expander is cancelled in every
        // case.
        if (this.status != PlaylistStatus.SAVING && null != this.store && (this.store.isPending() || this.store.isRunning())) {
            this.store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (null != this.expander && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.soltazo.animals.PlaylistManager.extra.FILENAME");
                // Without the extra, the limit defaults to 86,400,000 ms (one day);
                // createLoadIntent sets 0 instead.
                long maxAgeMillis = intent.getLongExtra("com.soltazo.animals.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000);
                // A missing or empty filename is reported as ERROR_LOADING without touching the
                // loader.
                if (filename == null || "".equals(filename)) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                    return;
                }
                Playlist playlist = this.loadPlaylist(filename, maxAgeMillis);
                // Cancellation is checked before the result, so a playlist built just before a
                // CANCEL arrived is discarded and reported as CANCELLED_LOADING.
                if (this.cancelled || null != this.store && this.store.isCancelled() || null != this.expander && this.expander.isCancelled()) {
                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    this.broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    if (playlist != null) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is replaced before the LOADED broadcast goes out, so
                        // receivers that call getCurrentPlaylist see the new playlist.
                        currentPlaylist = playlist;
                        loadedIntent.putExtra("com.soltazo.animals.PlaylistManager.extra.FILENAME", filename);
                        loadedIntent.putExtra("com.soltazo.animals.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        this.broadcastManager.sendBroadcast(loadedIntent);
                    }
                    return;
                }
                // Reached when loadPlaylist returned null without a cancel; the STATUS extra then
                // holds the STALE, NOT_FOUND or ERROR_LOADING set there.
                Intent notLoadedIntent = new Intent();
                notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                notLoadedIntent.putExtra("com.soltazo.animals.PlaylistManager.extra.STATUS", this.status.name());
                notLoadedIntent.putExtra("com.soltazo.animals.PlaylistManager.extra.FILENAME", filename);
                this.broadcastManager.sendBroadcast(notLoadedIntent);
                return;
            }
            if (ACTION_EXPAND.equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                // EXPAND works on the static currentPlaylist; with none loaded it ends as
                // ERROR_EXPANDING with no filename or id in the error broadcast.
                Playlist playlist = currentPlaylist;
                if (null != playlist) {
                    String playlistId = playlist.id;
                    Playlist expandedPlaylist = null;
                    // Each extra names a string-array resource, and the four arrays are passed
                    // together to addTracks.
                    int filesResId = intent.getIntExtra("com.soltazo.animals.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.soltazo.animals.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.soltazo.animals.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.soltazo.animals.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.soltazo.animals.PlaylistManager.extra.FILENAME");
                    // A null filename passes this test, so with the flag set, savePlaylist later
                    // rejects it as ERROR_SAVING after the EXPANDED broadcast.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.soltazo.animals.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    // A CANCEL that arrived before this job began stops it before any resources
                    // are read.
                    if (this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlist.id);
                        return;
                    } else if (null != playlist) {
                        Resources resources = this.getResources();
                        if (null != resources) {
                            // The expander takes the current playlist's id and name and copies its
                            // title, description, author and version, so the built playlist keeps
                            // that metadata and gets the tracks from the four arrays.
                            this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (null != this.expander) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                this.expander.title = playlist.title;
                                this.expander.description = playlist.description;
                                this.expander.author = playlist.author;
                                this.expander.version = playlist.version;
                                expandedPlaylist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Checked after building, so a cancel that landed during addTracks or build
                    // wins over the result; playlistId was captured earlier, so the error still
                    // names the original playlist.
                    if (null != this.expander && this.expander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                        return;
                    }
                    if (expandedPlaylist != null) {
                        // Order: status EXPANDED, then AudioService notified, then currentPlaylist
                        // replaced and broadcast, then the optional save, which moves the status
                        // on to SAVING and then SAVED or ERROR_SAVING.
                        this.setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            expandedIntent.putExtra("com.soltazo.animals.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            this.broadcastManager.sendBroadcast(expandedIntent);
                        }
                        if (saveAfterExpanding) {
                            this.savePlaylist(expandedPlaylist, filename);
                        }
                        return;
                    }
                    // Reached when no expanded playlist was built and no cancel was seen.
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, playlistId);
                    return;
                }
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, null);
                return;
            }
            if (ACTION_SAVE.equals(action)) {
                // SAVE uses whatever currentPlaylist holds; if nothing was loaded, savePlaylist
                // reports ERROR_SAVING.
                this.setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra("com.soltazo.animals.PlaylistManager.extra.FILENAME");
                this.savePlaylist(playlist, filename);
                return;
            }
            if (ACTION_CANCEL.equals(action)) {
                // cancelling is done in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (null != intent && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if (null != this.store) {
                this.store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (null != this.expander) {
                this.expander.cancel();
            }
            // stopSelf ends the service; the CANCEL intent is still passed to super, so it is
            // queued, and onHandleIntent treats it as a no-op.
            this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
