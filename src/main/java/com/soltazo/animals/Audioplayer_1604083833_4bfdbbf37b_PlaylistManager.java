/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * chosen by the intent action, and reports each outcome as a local broadcast. Progress is kept as
 * a PlaylistStatus both in a volatile field and in private SharedPreferences, so the static
 * isLoading, isSaving and getStatus checks work from any ContextWrapper without a live service
 * instance. The playlist produced by a load or expansion goes into a static field, and expand and
 * save both read that field, so a successful load or a setCurrentPlaylist call must come first.
 * Cancel intents are acted on in onStartCommand on the main thread, and the worker checks the
 * resulting flags after loading or expanding.
 */
package com.soltazo.animals;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1604083833_4bfdbbf37b_PlaylistManager extends IntentService {
    /**
     * An {@link IntentService} subclass for managing a playlist asynchronously in a service on a
     * separate handler thread.
     */

    //constants for expressing intent action and extras
    public static final String ACTION_PREFIX = "com.soltazo.animals.Audioplayer_1604083833_4bfdbbf37b.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String EXTRA_PREFIX = "com.soltazo.animals.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    /**
     * When this extra is absent, onHandleIntent falls back to one day; loadPlaylist treats any
     * value at or below zero as no age limit.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    /**
     * Private preferences file holding the last status under the key "STATUS" as an enum name; it
     * outlives each service instance, so status queries still answer after the service has
     * stopped.
     */
    private static final String PREFERENCES_NAME = "com.soltazo.animals.Audioplayer_1604083833_4bfdbbf37b.PlaylistManager";

    /**
     * Static so the loaded or expanded playlist stays available to callers after the service
     * instance is gone; it is written by the worker thread and by setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;

    private LocalBroadcastManager broadcastManager;

    /**
     * Loader and expander of the job in progress, volatile because the worker thread assigns them
     * while onStartCommand and onDestroy read them on the main thread to cancel; savePlaylist also
     * reuses playlistFile, so it may hold a saving loader.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set by a cancel intent and never reset in this class, so once raised, every later load and
     * expand on this instance ends as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status passed to setStatus; broadcastError and the not-loaded
     * broadcast send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audioplayer_1604083833_4bfdbbf37b_PlaylistManager() {
        super("Audioplayer_1604083833_4bfdbbf37b_PlaylistManager");
    }

    /**
     * Builds an explicit intent addressed to this service that asks it to load the named file.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1604083833_4bfdbbf37b_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        //a max age of zero disables the staleness check when loading
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    /**
     * isLoading and isSaving both count EXPANDING as busy; all three checks read the persisted
     * status rather than asking a running service.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus currentStatus = getStatus(contextWrapper);
        return currentStatus == PlaylistStatus.LOADING ||
                currentStatus == PlaylistStatus.EXPANDING;
    }
    static boolean isExpanding(ContextWrapper contextWrapper) {
            return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus currentStatus = getStatus(contextWrapper);
        return currentStatus == PlaylistStatus.SAVING ||
                currentStatus == PlaylistStatus.EXPANDING;
    }
    /**
     * Returns UNKNOWN until a status has been stored; stored values are enum names written by
     * saveStatus, which valueOf turns back into a PlaylistStatus.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(
                PREFERENCES_NAME, MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    /**
     * Lets callers replace the shared playlist that later expand and save requests work on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel is handled here, on the main thread, because onHandleIntent processes queued
        // intents one at a time; a cancel waiting in that queue would only be seen after the
        // running load or expansion had finished.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistFile != null) {
                playlistFile.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            // stopSelf leads to onDestroy, which also cancels a loader or expander still at work;
            // super.onStartCommand still queues this intent, but onHandleIntent does nothing with
            // it.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        //cancel a running load so that it doesn't continue after the service has been destroyed,
        //unless the playlist is being saved; a running expansion is always cancelled
        if (status != PlaylistStatus.SAVING && playlistFile != null
                && (playlistFile.isLoading() || playlistFile.isSaving()) ) {
            playlistFile.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        if (playlistExpander != null &&
                (playlistExpander.isExpanding() || playlistExpander.isSaving()) ) {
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
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, loads reject files older than one day, which is 86,400,000
                // ms.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DateUtils.DAY_IN_MILLIS);
                // An empty or missing filename fails at once with ERROR_LOADING; a null name is
                // simply left out of the error broadcast.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                // Cancellation is checked only after loadPlaylist returns, so a cancel arriving
                // after the read finished still reports CANCELLED_LOADING, replacing the FRESH
                // status loadPlaylist may have set after already handing the playlist to
                // AudioService.
                if (cancelled || ((playlistFile != null) && playlistFile.isCancelled())
                        || ((playlistExpander != null) && playlistExpander.isCancelled()) ) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        Intent successIntent = new Intent();
                        successIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        successIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        setCurrentPlaylist(playlist);
                        successIntent.putExtra(EXTRA_FILENAME, filename);
                        successIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(successIntent);
                    }
                } else {
                    // A null playlist that wasn't cancelled carries the reason loadPlaylist left
                    // in status, such as STALE, NOT_FOUND or ERROR_LOADING.
                    Intent errorIntent = new Intent();
                    errorIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    errorIntent.putExtra(EXTRA_STATUS, status.name());
                    errorIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(errorIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expansion builds a new playlist from four string-array resources, keeping the
                // current playlist's id, name and playback settings; with no current playlist it
                // fails at once with ERROR_EXPANDING.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                String playlistIdString;
                if (currentPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                } else  {
                    playlistIdString = currentPlaylist.id;
                }
                // Each id defaults to 0 when its extra is absent, so callers must pass all four
                // array ids for getStringArray to find them.
                int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving afterwards needs the flag and a non-empty filename; a null filename
                // passes this test and then ends in ERROR_SAVING inside savePlaylist.
                boolean saveAfterExpanding = !"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                // The cancel flag is checked here before any work; after expanding, only the
                // expander's own cancelled state is checked.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.id);
                    return;
                } else {
                    if (currentPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            //create an expander for the id and name of the current playlist
                            playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id,
                                    currentPlaylist.name);
                            if (playlistExpander != null) {
                                //convert resource ids to string arrays
                                String[] filenameValues = resources.getStringArray(filesResourceId);
                                String[] titles = resources.getStringArray(titlesResourceId);
                                String[] descriptions = resources.getStringArray(descriptionsResourceId);
                                String[] trackTypeNames = resources.getStringArray(trackTypesResourceId);
                                //update shared values of the expander so they match those of the current playlist
                                playlistExpander.repeatMode = currentPlaylist.repeatMode;
                                playlistExpander.shuffle = currentPlaylist.shuffle;
                                playlistExpander.autoPlay = currentPlaylist.autoPlay;
                                playlistExpander.defaultTrackType = currentPlaylist.defaultTrackType;
                                //expand the arrays into a new playlist
                                playlist = playlistExpander.expand(filenameValues, titles, descriptions, trackTypeNames).build();
                            }
                        }
                    }
                }
                // An expander cancelled during expand reports CANCELLED_EXPANDING with the id
                // captured before expansion, even if a playlist was built.
                if ((playlistExpander != null) && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistIdString);
                } else if (playlist != null) {
                    // AudioService receives the new playlist before it becomes current and is
                    // broadcast; a requested save then moves the status on to SAVED or
                    // ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        Intent successIntent = new Intent();
                        successIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        successIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        setCurrentPlaylist(playlist);
                        successIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(successIntent);
                    }
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    // Reached when resources were unavailable or no playlist was built.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistIdString);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever playlist is current under the given filename; with no current
                // playlist or no filename this ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                //cancelling is handled in onStartCommand()
            }
        }
    }

    /**
     * Reads the file through a new loader kept in playlistFile so a cancel can reach it, and
     * returns a playlist only when the read was neither cancelled nor failed and the file is young
     * enough; otherwise it returns null with the reason left in status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null) {
            try {
                // The current time is taken before reading, so time spent reading doesn't add to
                // the file's age.
                long expireTime = System.currentTimeMillis();
                playlistFile.read(this, filename);
                if (!playlistFile.isCancelled() && !playlistFile.isFailed()) {
                    // Example: with a one-day limit of 86,400,000 ms and a timestamp two hours
                    // old, elapsedTime is 7,200,000 and the playlist is used; a timestamp in the
                    // future makes elapsedTime negative and marks it STALE.
                    long elapsedTime = expireTime - playlistFile.timestamp;
                    //if there is a maximum expiration time specified, then ignore the playlist if it
                    //is either expired or the system time is set to before the playlist's creation date
                    if (maxAgeMillisecs <= 0 ||
                            (elapsedTime >= 0 && elapsedTime <= maxAgeMillisecs)) {
                        playlist = playlistFile.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is notified here, before onHandleIntent checks for
                        // cancellation.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (playlistFile.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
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
     * Writes the playlist through a new loader kept in playlistFile, which onDestroy leaves
     * running while status is SAVING. Only a completed write broadcasts PLAYLIST_SAVED; a null
     * playlist, a null or empty filename or a write error all fall through to ERROR_SAVING and an
     * error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistLoader(playlist);
            if (playlistFile == null) {
                return;
            }
            try {
                playlistFile.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    /**
     * Every status change goes through here so the field and the stored preference stay equal.
     */
    private void setStatus(PlaylistStatus value) {
        status = value;
        saveStatus("STATUS", status);
    }
    /**
     * commit writes synchronously, so a getStatus call made after setStatus returns sees the new
     * value.
     */
    private void saveStatus(String name, PlaylistStatus value) {
        //save the preference record to the service
        SharedPreferences preferences = getSharedPreferences(
                PREFERENCES_NAME, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(name, value.name());
                editor.commit();
            }
        }
    }
    private void broadcastPlaylistSaved(String filename) {
        Intent savedIntent = new Intent();
        savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(savedIntent);
    }
    /**
     * Always carries the current status name; filename and playlist id are added only when
     * non-null, so receivers must allow for either to be missing.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }
}
