/*
 * Runs playlist work as an IntentService: load intents read a saved playlist file, expand intents
 * build a fuller playlist from four string-array resources, and save intents write the held
 * playlist to a file. Results go out as local broadcasts carrying the file name, the playlist id
 * or the status name. The held playlist sits in a static field shared with setPlaylist and
 * getPlaylist. Each status change is also committed to shared preferences so the static getStatus
 * helpers can read it from any context. A cancel intent is acted on in onStartCommand, before it
 * is queued, and flags the running loader or expander.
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
 * onHandleIntent handles queued intents one at a time on the IntentService worker thread, while
 * onStartCommand and onDestroy touch the same cancel state, which is why those fields are
 * volatile.
 */
public class Audioplayer_1604083844_61def655f8_PlaylistManager extends IntentService {
    private static final String PREFS_NAME = "com.soltazo.animals.Audioplayer_1604083844_61def655f8.PlaylistManager";
    private static final String ACTION_LOAD = "com.soltazo.animals.Audioplayer_1604083844_61def655f8.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.soltazo.animals.Audioplayer_1604083844_61def655f8.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.soltazo.animals.Audioplayer_1604083844_61def655f8.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.soltazo.animals.Audioplayer_1604083844_61def655f8.PlaylistManager.action.CANCEL";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.soltazo.animals.Audioplayer_1604083844_61def655f8.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.soltazo.animals.Audioplayer_1604083844_61def655f8.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.soltazo.animals.Audioplayer_1604083844_61def655f8.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.soltazo.animals.Audioplayer_1604083844_61def655f8.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.soltazo.animals.Audioplayer_1604083844_61def655f8.PlaylistManager.broadcast.ERROR";
    private static final String EXTRA_FILENAME = "com.soltazo.animals.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.soltazo.animals.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.soltazo.animals.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.soltazo.animals.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.soltazo.animals.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.soltazo.animals.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.soltazo.animals.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.soltazo.animals.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.soltazo.animals.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Static, so it is shared by every instance and by the static accessors; it is replaced after
     * a successful load or expand and read by expand and save.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set by loadPlaylist for reading and by savePlaylist for writing; onStartCommand and
     * onDestroy mark it CANCELLED.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a cancel intent and never cleared, so any later load or expand handled by the same
     * instance reports cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the last value written by setStatus; this is what broadcasts put in EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audioplayer_1604083844_61def655f8_PlaylistManager() {
        super("Audioplayer_1604083844_61def655f8_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so the saved file is read
     * whatever its timestamp.
     */
    static Intent createLoadIntent(Context context, String str) {
        return new Intent(ACTION_LOAD, null, context, Audioplayer_1604083844_61def655f8_PlaylistManager.class).putExtra(EXTRA_FILENAME, str).putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    }

    /**
     * Reads the status persisted by setStatus and returns UNKNOWN when nothing has been stored;
     * valueOf throws if the stored string is not a PlaylistStatus name.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return (sharedPreferences == null || !sharedPreferences.contains("STATUS")) ? playlistStatus : PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", playlistStatus.name()));
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * These checks read only the persisted status, so a status left at LOADING or EXPANDING stays
     * that way until another intent changes it.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = getStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = getStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    public static String getPrefix() {
        return PREFS_NAME + ".";
    }

    /**
     * Lets other code supply the playlist that later expand and save intents work on.
     */
    static void setPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast below goes through this manager, so the results stay inside the app's
        // own process.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A cancel intent flags the loader and expander as it arrives, while an earlier intent may
     * still be running; it is still passed to super and queued, where onHandleIntent does nothing
     * with it.
     */
    @Override
    public int onStartCommand(Intent intent, int i2, int i3) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, i2, i3);
    }

    @Override
    public void onDestroy() {
        // A pending or running loader is cancelled unless the status is SAVING, because
        // savePlaylist reuses the loader field for the write.
        if (!(this.status == PlaylistStatus.SAVING || this.loader == null || (!this.loader.isPending() && !this.loader.isRunning()))) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (!(this.expander == null || (!this.expander.isPending() && !this.expander.isRunning()))) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent the max age defaults to 86400000 ms, one day;
                // createLoadIntent always passes 0.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                // loadPlaylist sets FRESH, STALE, NOT_FOUND or ERROR_LOADING itself; a cancelled
                // open returns null and leaves LOADING in place.
                Playlist playlist = loadPlaylist(fileName, maxAge);
                // Cancellation is checked after the load, so a cancel that arrives mid-read wins
                // even if a playlist came back; that playlist is then dropped and not stored.
                if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                    return;
                } else if (playlist != null) {
                    if (playlist != null) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        loadedIntent.addCategory("android.intent.category.DEFAULT");
                        // Stored only on success; a stale, missing or failed load leaves the
                        // previous playlist in place.
                        currentPlaylist = playlist;
                        loadedIntent.putExtra(EXTRA_FILENAME, fileName);
                        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        this.broadcastManager.sendBroadcast(loadedIntent);
                    }
                    return;
                } else {
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                    // Carries the status left by loadPlaylist, for example STALE when the file is
                    // older than the max age or NOT_FOUND when it is absent.
                    notLoadedIntent.putExtra(EXTRA_STATUS, this.status.name());
                    notLoadedIntent.putExtra(EXTRA_FILENAME, fileName);
                    this.broadcastManager.sendBroadcast(notLoadedIntent);
                    return;
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from the playlist held by the last load, expand or setPlaylist;
                // with none held, it ends in ERROR_EXPANDING with no id in the broadcast.
                Playlist source = currentPlaylist;
                if (source != null) {
                    String playlistId = source.id;
                    boolean saveAfterExpanding = false;
                    // Missing resource ids default to 0, and getStringArray then throws
                    // Resources.NotFoundException, which propagates out of this method.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving after expanding needs the extra set and a non-empty file name. A null
                    // name also passes this test, and savePlaylist then reports ERROR_SAVING.
                    if (!"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
                        saveAfterExpanding = true;
                    }
                    Playlist expanded;
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, source.id);
                        expanded = null;
                        return;
                    } else if (source != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander takes the source id and name and copies folder, album,
                            // artist and artwork from it; the four arrays go to expand together.
                            this.expander = new Playlist.PlaylistExpander(source.id, source.name);
                            if (this.expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                Playlist.PlaylistExpander currentExpander = this.expander;
                                currentExpander.folder = source.folder;
                                currentExpander.album = source.album;
                                currentExpander.artist = source.artist;
                                currentExpander.artwork = source.artwork;
                                expanded = currentExpander.expand(files, titles, descriptions, trackTypes).build();
                            } else {
                                expanded = null;
                            }
                        } else {
                            expanded = null;
                        }
                    } else {
                        expanded = null;
                    }
                    // A cancel that arrives during expand drops the result, even if build returned
                    // a playlist.
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told first, and currentPlaylist is replaced before
                        // listeners receive the new id.
                        AudioService.onPlaylistExpanded(expanded);
                        if (expanded != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory("android.intent.category.DEFAULT");
                            currentPlaylist = expanded;
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                            this.broadcastManager.sendBroadcast(expandedIntent);
                        }
                        // The save runs on the same worker thread, so the EXPANDED status is
                        // overwritten by SAVING and then by SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expanded, fileName);
                        }
                        return;
                    }
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is held now; a null playlist or a missing name gives
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
                return;
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
                return;
            }
        }
    }

    // Returns null when the saved playlist is missing, stale, cancelled or unreadable.
    private Playlist loadPlaylist(String str, long j) {
        // str is the file name and j the maximum age in ms; a j of 0 or less accepts any
        // timestamp.
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader == null) {
            return null;
        }
        Playlist playlist = null;
        try {
            long currentTimeMillis = System.currentTimeMillis();
            this.loader.open(this, str);
            // A cancelled open returns without changing the status; the caller's cancel check then
            // replaces LOADING with CANCELLED_LOADING.
            if (this.loader.isCancelled() || this.loader.isFailed()) {
                if (this.loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return null;
            }
            // The age is now minus the file's timestamp. Example: with j at 86400000 and a file
            // written two hours ago, the age is 7200000, within range, so the file is read. A
            // future timestamp gives a negative age and counts as stale.
            currentTimeMillis -= this.loader.timestamp;
            if (j <= 0 || (currentTimeMillis >= 0 && currentTimeMillis <= j)) {
                playlist = this.loader.readPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // Only a fresh read notifies AudioService, and that happens before the caller's
                // cancel check can still discard the result.
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            }
            setStatus(PlaylistStatus.STALE);
            return playlist;
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
            return playlist;
        } catch (IOException e2) {
            e2.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
            return playlist;
        }
    }

    /**
     * Keeps the volatile field and the shared preference in step; commit writes synchronously, so
     * getStatus elsewhere sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        this.status = playlistStatus;
        SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("STATUS", playlistStatus.name());
                edit.commit();
            }
        }
    }

    private void broadcastSaved(String str) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_FILENAME, str);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Either id may be null and is then left out; the status extra holds whatever the caller set
     * just before.
     */
    private void broadcastError(String str, String str2) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (str != null) {
            intent.putExtra(EXTRA_FILENAME, str);
        }
        if (str2 != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, str2);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Replaces the loader field with one wrapping the playlist, and SAVING is set first so that
     * onDestroy leaves this loader alone.
     */
    private void savePlaylist(Playlist playlist, String str) {
        if (playlist != null && str != null && !"".equals(str)) {
            setStatus(PlaylistStatus.SAVING);
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader == null) {
                return;
            }
            try {
                this.loader.save(this, str);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(str);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(str, null);
    }
}
