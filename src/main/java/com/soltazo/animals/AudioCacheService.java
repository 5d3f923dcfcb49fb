/*
 * Runs an Android service that owns the live AudioCacheMap for the currently selected cache file,
 * starts audio downloads through FileDownloader, and hands saving and loading of named cache files
 * to the AudioCacheSaver and AudioCacheLoader services. All coordination is by local broadcasts:
 * onCreate registers four receivers that turn downloader, saver, loader and updater results into
 * changes to the map and into AudioCache.broadcast.* actions for clients. The static cachesByName
 * registry, currentKey, the pendingDownloads set and the activeDownloads counter are the shared
 * state. activeDownloads keeps the service in the foreground while downloads run. onCreate must
 * run before any broadcast is sent, because it sets localBroadcastManager.
 */
package com.soltazo.animals;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Clients either bind through onBind and call the public methods directly, or send action intents
 * that onStartCommand maps onto the same methods.
 */
public class AudioCacheService extends Service implements AudioCacheController {

    /**
     * Assigned in onCreate; every broadcast helper and receiver registration dereferences it, so
     * none of them may run before onCreate.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Attached to every map this service creates or adopts. It turns the map's removal reports
     * into a DELETED broadcast on success, or into an ERROR broadcast whose message is formatted
     * with the file path on failure.
     */
    private AudioCacheMap.FileRemovalListener fileDeleteListener =
            new AudioCacheMap.FileRemovalListener() {
        @Override
        public final void onFileRemoved(final String key, String path,
                                        boolean didDelete) {
            if (didDelete) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key,
                        getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * fileDeleteListener is declared above, so it is already set when this initializer runs.
     * statusListener is initialized later in textual order, so it would still be null here;
     * onCreate attaches it instead.
     */
    private AudioCacheMap cache = new AudioCacheMap(defaultCapacity(), fileDeleteListener);
    /**
     * Name of the cache file the live map belongs to. Empty means no file has been chosen, and
     * switchToFileInternal then merges the unnamed map into the first file it switches to.
     */
    private String currentKey = "";
    /**
     * A load that waits for the running save to finish. The saver receiver starts it after any
     * SAVED, CANCELLED or ERROR result for the file being saved.
     */
    private String pendingLoadName = "";
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Wall-clock milliseconds of the last status change or load. hasChangesSinceSave compares it
     * with lastSaveTime. Both start at 0, so nothing counts as unsaved until some change is
     * recorded.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Name of the one save in flight. It blocks a second start for the same name and filters saver
     * results for other names. onCreate resets it to "", and so does onDestroy.
     */
    private String savingFileName;
    /**
     * Name of the one regular load in flight, used like savingFileName. Preloads started by
     * preloadCache do not set it.
     */
    private String loadingFileName;
    /**
     * URIs whose downloads this service still expects results for. The ArraySet is created on
     * first add and set back to null whenever it empties, so every reader checks for null first.
     */
    private Set<String> pendingDownloads;
    /**
     * When set, it receives each status change after the STATUS_CHANGE broadcast has been sent.
     */
    private AudioCacheController.StatusListener externalStatusListener;
    /**
     * Raised once per startForegroundNotification call. Each result that settles a tracked
     * download lowers it, and at zero or below it is clamped to 0, pending changes are saved and
     * the foreground notification is removed.
     */
    private int activeDownloads;

    /**
     * Process-wide map from cache file name to map, created on first registration. It is static,
     * so lookups by name work from outside a service instance and survive one.
     */
    private static Map<String,AudioCacheMap> cachesByName;

    /**
     * Null or empty keys are ignored. A null cache removes the entry, and any other cache replaces
     * the one stored under that key; for example, registerCache("zoo", null) drops "zoo".
     */
    public static void registerCache(String key, AudioCacheMap cache) {
        if (key != null && key.length() > 0) {
            if (cachesByName == null) {
                cachesByName = new ConcurrentHashMap<>();
            }
            if (cachesByName != null) {
                if (cache != null) {
                    cachesByName.put(key, cache);
                } else {
                    cachesByName.remove(key);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty key, before any registration, or when nothing is stored
     * under the key.
     */
    public static AudioCacheMap getCache(String key) {
        AudioCacheMap cache = null;

        if (key != null && key.length() > 0 && cachesByName != null) {
            cache = cachesByName.get(key);
        }
        return cache;
    }

    /**
     * Records the boolean "notfound_<key>" in the private "AudioCacheService" preferences, for
     * example "notfound_zoo" for key "zoo". preloadCache reads the same key and skips such files.
     * apply() writes asynchronously.
     */
    private static void markNotFound(Context context, String key) {
        if (key != null && key.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(
                    "AudioCacheService",
                    Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + key, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Every call counts one more active download, even when the service is already in the
     * foreground. Reusing the same notification id replaces the shown notification instead of
     * adding another.
     */
    private void startForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * A second request for the name already being saved is dropped. Only the name travels in the
     * intent; the map is reachable through cachesByName under that name, which is why it is
     * registered before the service starts. ContextCompat picks startForegroundService on API 26
     * and later.
     */
    private void startSaving(String name, AudioCacheMap map) {
        if (name != null && name.length() > 0 &&
                map != null &&
                !name.equals(savingFileName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCache(name, map);
            intent.putExtra("com.soltazo.animals.extra.FILENAME", name);
            savingFileName = name;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Dropped when the same name is already loading. When the name matches the deferred load, the
     * deferral is cleared so the saver receiver does not start it again.
     */
    final void startLoad(String name) {
        if (name != null && name.length() > 0 &&
                !name.equals(loadingFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.soltazo.animals.extra.FILENAME", name);
            loadingFileName = name;
            startService(intent);
            if (name.equals(pendingLoadName)) {
                pendingLoadName = "";
            }
        }
    }

    /**
     * With no registered map for the name, a fresh empty map is made, registered and filled by a
     * load, and the merge flag is ignored. With a registered map, it gets this service's listeners
     * and, when merging, absorbs the entries of the outgoing map before it becomes live. For
     * example, an unnamed map holding two URIs, switched to a registered "zoo" with merge true,
     * leaves those URIs in the "zoo" map. currentKey is updated in both cases.
     */
    private void switchCache(String name, boolean merge) {
        AudioCacheMap foundCache = getCache(name);
        if (foundCache == null) {
            cache = new AudioCacheMap(defaultCapacity(), fileDeleteListener);
            cache.statusListener = statusListener;
            registerCache(name, cache);
            startLoad(name);
        } else {
            foundCache.fileRemovalListener = fileDeleteListener;
            foundCache.statusListener = statusListener;
            if (merge && cache != null && foundCache != cache) {
                foundCache.mergeFrom(cache);
            }
            cache = foundCache;
        }
        currentKey = name;
    }

    private void saveCache(String name) {
        startSaving(name, cache);
    }

    /**
     * name must not be null, because length() is called on it before any check. Switching to the
     * current name does nothing.
     */
    public final void switchToFileInternal(String name) {
        if (name.length() > 0) {
            if (cache != null) {
                if (name.equals(currentKey)) {
                    return;
                }
                // The outgoing map is re-registered under its own name and a save is started
                // before the switch, and the target is then entered without merging. With no
                // current name, the unnamed map's entries are merged into the target instead; for
                // example, currentKey "" and name "zoo" call switchCache("zoo", true).
                if (currentKey != null && currentKey.length() > 0) {
                    registerCache(currentKey, cache);
                    saveCache(currentKey);
                } else {
                    switchCache(name, true);
                    return;
                }
            }
            // Also reached when there is no live map at all, for example after onDestroy.
            switchCache(name, false);
        }
    }

    /**
     * Every map this service creates uses this capacity.
     */
    static int defaultCapacity() {
        return 1024;
    }

    /**
     * Tells clients that a cache file has been applied, both for a regular load and for a preload
     * that merged into the live map.
     */
    final void broadcastLoaded(String name) {
        Intent intent = new Intent();

        intent.setAction("com.soltazo.animals.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.soltazo.animals.extra.FILENAME", name);

        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String name) {
        Intent intent = new Intent();

        intent.setAction("com.soltazo.animals.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.soltazo.animals.extra.FILENAME", name);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends ERROR with an empty FILE extra and no ERROR_MESSAGE, unlike broadcastErrorMessage,
     * which carries both the name and a message.
     */
    final void broadcastError() {
        Intent intent = new Intent();

        intent.setAction("com.soltazo.animals.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.soltazo.animals.extra.FILE", "");

        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String name, String message) {
        Intent intent = new Intent();

        intent.setAction("com.soltazo.animals.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.soltazo.animals.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.soltazo.animals.extra.FILE", name);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * DOWNLOADED, DELETED and ALREADY_IN_CACHE all carry the URI in FROM_URI and the local file
     * path in TO_PATH.
     */
    final void broadcastDownloaded(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.soltazo.animals.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.soltazo.animals.extra.FROM_URI", key);
        intent.putExtra("com.soltazo.animals.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.soltazo.animals.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.soltazo.animals.extra.FROM_URI", key);
        intent.putExtra("com.soltazo.animals.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.soltazo.animals.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.soltazo.animals.extra.FROM_URI", key);
        intent.putExtra("com.soltazo.animals.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Recording the change time first is what lets saveIfChanged and the ONLY_IF_CHANGED save see
     * this change. The status travels as the enum constant's name() and the URI in the FILE extra.
     */
    private AudioCacheController.StatusListener statusListener =
            new AudioCacheController.StatusListener() {
        @Override
        public final void onStatusChanged(String uri, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();
            Intent statusIntent = new Intent();
            statusIntent.setAction("com.soltazo.animals.AudioCache.broadcast.STATUS_CHANGE");
            statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
            statusIntent.putExtra("com.soltazo.animals.extra.STATUS",
                    status.name());
            statusIntent.putExtra("com.soltazo.animals.extra.FILE",
                    uri);
            localBroadcastManager.sendBroadcast(statusIntent);
            if (externalStatusListener != null) {
                externalStatusListener.onStatusChanged(uri, status);
            }
        }
    };

    /**
     * Built once and reused. Each later setContentText or setProgress mutates this shared builder,
     * so settings from one caller stay on it for the next build. The channel id "audio_cache"
     * matches the channel created in onCreate.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Saves under currentKey. startSaving ignores an empty name, so nothing happens while no cache
     * file is selected.
     */
    private void saveIfChanged() {
        if (hasChangesSinceSave()) {
            startSaving(currentKey, cache);
        }
    }

    /**
     * Strictly greater, so a change stamped in the same millisecond as the last save counts as
     * saved.
     */
    private boolean hasChangesSinceSave() {
        return (lastChangeTime > lastSaveTime);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new LocalBinder wrapping this service instance.
        return new LocalBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Set first, because all four receivers below are registered through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26. This one is low importance, hidden on the
        // lock screen, and has no badge, lights or vibration.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Replaces a missing map or the AudioCacheMap.EMPTY map, then attaches statusListener,
        // which the field initializer could not do.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(defaultCapacity(), fileDeleteListener);
        }
        cache.statusListener = statusListener;

        // Each receiver is created and registered only while its field is null, so a repeated
        // onCreate on the same instance does not register it twice.
        if (fileDownloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.soltazo.animals.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.soltazo.animals.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.soltazo.animals.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.soltazo.animals.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.soltazo.animals.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.soltazo.animals.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.soltazo.animals.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.soltazo.animals.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.soltazo.animals.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.soltazo.animals.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.soltazo.animals.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.soltazo.animals.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFileName = "";
            }
        }
        // The field for this receiver is declared further down, next to its class.
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.soltazo.animals.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.soltazo.animals.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.soltazo.animals.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are removed first. The in-flight names are cleared here, so the following
        // saveIfChanged is not blocked by startSaving's duplicate check.
        if (fileDownloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        // Detaching both listeners stops a map that is still held in the static registry from
        // calling back into this destroyed service.
        if (cache != null) {
            cache.statusListener = null;
            cache.fileRemovalListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent and its action must be non-null, because the first comparison calls equals on
        // the action itself.
        String action = intent.getAction();

        if (action.equals("com.soltazo.animals.AudioCache.action.START")) {
            // Nothing to do
        } else if ("com.soltazo.animals.AudioCache.action.SAVE_CACHE".equals(action)) {
            // A missing or empty FILENAME falls back to currentKey. When both are empty,
            // startSaving ignores the request.
            String filename =
                    intent.getStringExtra("com.soltazo.animals.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                if (currentKey != null && currentKey.length() > 0) {
                    filename = currentKey;
                }
            }
            // With ONLY_IF_CHANGED, the save runs only when a change was recorded after the last
            // completed save.
            if (intent.getBooleanExtra("com.soltazo.animals.extra.ONLY_IF_CHANGED", false)) {
                if (hasChangesSinceSave()) {
                    saveCache(filename);
                }
            } else {
                saveCache(filename);
            }

        } else if ("com.soltazo.animals.AudioCache.action.LOAD_CACHE".equals(action)) {
            // Same fallback as for saving. startLoad ignores an empty name and a name that is
            // already loading.
            String filename =
                    intent.getStringExtra("com.soltazo.animals.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                if (currentKey != null && currentKey.length() > 0) {
                    filename = currentKey;
                }
            }
            startLoad(filename);
        }
        else if ("com.soltazo.animals.AudioCache.action.SET_ITEM".equals(action)) {
            // Nothing to do
        }
        else if ("com.soltazo.animals.AudioCache.action.DOWNLOAD".equals(action)) {
            // The boolean that requestDownload returns is not reported back to the sender of this
            // intent.
            String uri = intent.getStringExtra("com.soltazo.animals.extra.FROM_URI");

            boolean overWrite = intent.getBooleanExtra("com.soltazo.animals.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.soltazo.animals.extra.AUTOPLAY", false);
            PendingIntent pendingIntent = intent.getParcelableExtra("com.soltazo.animals.extra.AUTOPLAY_INTENT");
            requestDownload(uri, overWrite, autoplay, pendingIntent);
        }
        else if ("com.soltazo.animals.AudioCache.action.DELETE".equals(action)) {
            String uri = intent.getStringExtra("com.soltazo.animals.extra.FROM_URI");
            deleteCachedFile(uri);
        }

        // START_NOT_STICKY means the system does not recreate the service with a null intent after
        // killing it.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again later.
        return true;
    }

    /**
     * Being a set, repeated adds of the same URI collapse into one entry.
     */
    private void addPendingDownload(String uri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(uri);
    }

    /**
     * Null-safe for both a missing set and a null URI.
     */
    final boolean isPending(String uri) {
        boolean result = false;
        if (pendingDownloads != null && uri != null) {
            result = pendingDownloads.contains(uri);
        }
        return result;
    }

    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Handles results from AudioCacheUpdater, which the downloader receiver starts for downloads
     * tagged with a cache file other than the current one. For SAVED, autoplay is fired and
     * DOWNLOADED is broadcast whether or not the URI is tracked here. The download counter is
     * lowered only when the URI is still in pendingDownloads.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.soltazo.animals.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String uri = intent.getStringExtra("com.soltazo.animals.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    String path = intent.getStringExtra("com.soltazo.animals.extra.PATH");

                    boolean autoplay = intent.getBooleanExtra("com.soltazo.animals.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.soltazo.animals.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            // A cancelled PendingIntent only skips autoplay; the download is still
                            // reported.
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException ex) {
                                ;
                            }
                        }
                    }

                    if (isPending(uri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(uri, path);

                        activeDownloads--;

                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(uri, path);
                    }
                }
            } else if ("com.soltazo.animals.AudioCacheUpdater.broadcast.CANCELLED".equals(action)
                    || "com.soltazo.animals.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // Cancelled and failed updates send nothing to clients. They only release a
                // tracked URI and its share of the download counter.
                String uri = intent.getStringExtra("com.soltazo.animals.extra.KEY");
                if (uri != null && uri.length() > 0 && isPending(uri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(uri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    activeDownloads--;

                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Only results for the file in savingFileName count, so a stale result for another name, for
     * example SAVED for "b" while "a" is being saved, is ignored. A successful save stamps
     * lastSaveTime and is rebroadcast as AudioCache SAVED.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.soltazo.animals.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String name = intent.getStringExtra("com.soltazo.animals.extra.FILENAME");
                if (name != null && name.equals(savingFileName)) {
                    lastSaveTime = System.currentTimeMillis();
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.soltazo.animals.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.soltazo.animals.extra.FILENAME", name);
                    localBroadcastManager.sendBroadcast(savedIntent);
                    savingFileName = "";
                    // startLoad clears pendingLoadName itself only when it actually starts.
                    // Clearing it here also covers the case where that name was already loading
                    // and startLoad returned early.
                    if (pendingLoadName != null && pendingLoadName.length() > 0) {
                        startLoad(pendingLoadName);
                        pendingLoadName = "";
                    }
                }

            } else if ("com.soltazo.animals.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String name = intent.getStringExtra("com.soltazo.animals.extra.FILENAME");
                if (name != null && name.equals(savingFileName)) {
                    broadcastCancelled(name);
                    savingFileName = "";
                    if (pendingLoadName != null && pendingLoadName.length() > 0) {
                        startLoad(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
            } else if ("com.soltazo.animals.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String name = intent.getStringExtra("com.soltazo.animals.extra.FILENAME");
                if (name != null && name.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (pendingLoadName != null && pendingLoadName.length() > 0) {
                        startLoad(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
            }

        }
    }

    /**
     * Handles two kinds of loads. Those flagged MERGE_AND_DELETE come from preloadCache and fold
     * an older cache file into the live map. The others are regular loads, which apply only when
     * they still match currentKey.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.soltazo.animals.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.soltazo.animals.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    if (intent.getBooleanExtra("com.soltazo.animals.extra.MERGE_AND_DELETE", false)) {
                        boolean removed = false;
                        // For example, with currentKey "zoo" and a preload of "legacy": the
                        // "legacy" map takes the listeners and absorbs the entries of the live
                        // map. It then becomes live, is registered under "zoo", has its file
                        // deleted and is marked not found. Finally its "legacy" entry is removed
                        // from the registry. When no map is registered under the name, nothing
                        // changes and no broadcast is sent.
                        if (filename != null && filename.length() > 0 &&
                                !filename.equals(currentKey)) {
                            AudioCacheMap oldCache = getCache(filename);

                            if (oldCache != null) {
                                oldCache.fileRemovalListener = fileDeleteListener;
                                oldCache.statusListener = statusListener;
                                if (oldCache != cache && cache != null) {
                                    oldCache.mergeFrom(cache);
                                }
                                cache = oldCache;
                                registerCache(currentKey, cache);

                                File file =
                                        getFileStreamPath(filename);
                                String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    // The deletion runs asynchronously and its result is ignored.
                                    // The notfound mark below prevents a retry either way.
                                    FileDeleteTask deleteTask =
                                            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                                @Override
                                                public final void onDeleteResult(boolean success) {
                                                    // Result is ignored
                                                }
                                            });
                                    deleteTask.execute(path);
                                }

                                markNotFound(AudioCacheService.this, filename);

                                removed = true;
                                if (filename != null && filename.length() > 0) {
                                    if (cachesByName != null) {
                                        cachesByName.remove(filename);
                                    }
                                }
                            }
                        }
                        if (removed) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }

                    } else {
                        // A load that finishes for a file that is no longer current is ignored,
                        // and loadingFileName then stays set. switchCache picks up the registered
                        // map for the name and merges the map that was live during loading into
                        // it.
                        if (filename.equals(currentKey)) {
                            switchCache(filename, true);
                            if (filename.equals(pendingLoadName)) {
                                pendingLoadName = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            // Cleared only after switchCache. While it still holds this name, a
                            // startLoad from switchCache's not-found branch is dropped as a
                            // duplicate.
                            loadingFileName = "";
                        }
                    }
                }
            } else if ("com.soltazo.animals.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.soltazo.animals.extra.FILENAME");
                if (filename != null && filename.equals(loadingFileName)) {
                    broadcastCancelled(filename);
                    loadingFileName = "";
                }
            }
            else if ("com.soltazo.animals.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.soltazo.animals.extra.FILENAME");
                // A missing preload file is recorded so preloadCache never asks for it again. A
                // missing regular load is an error only if it is the load in flight.
                if (intent.getBooleanExtra("com.soltazo.animals.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
            else if ("com.soltazo.animals.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.soltazo.animals.extra.FILENAME");
                // Errors from preloads are dropped silently. Only the in-flight regular load
                // reports one.
                if (!intent.getBooleanExtra("com.soltazo.animals.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null && filename.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }

        }
    }

    /**
     * requestDownload tags each download with currentKey, so isCurrent tells whether a result
     * belongs to the live cache file. Downloading, progress, cancel and error events are handled
     * when isCurrent is true or when the live map already holds the URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String filename =
                    intent.getStringExtra("com.soltazo.animals.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrent = (filename != null && filename.equals(currentKey));

            if ("com.soltazo.animals.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("com.soltazo.animals.extra.FROM_URI");

                if (uri != null && uri.length() > 0 &&
                        (isCurrent || cache.contains(uri))) {
                    String path = intent.getStringExtra("com.soltazo.animals.extra.TO_PATH");

                    // Adding the URI to pendingDownloads also covers downloads started elsewhere,
                    // so their later result lowers the counter.
                    cache.setStatus(uri, CacheItem.Status.DOWNLOADING);
                    addPendingDownload(uri);

                    Intent callBackIntent = new Intent();
                    callBackIntent.setAction("com.soltazo.animals.AudioCache.broadcast.DOWNLOADING");
                    callBackIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    callBackIntent.putExtra("com.soltazo.animals.extra.FROM_URI", uri);
                    callBackIntent.putExtra("com.soltazo.animals.extra.TO_PATH", path);
                    localBroadcastManager.sendBroadcast(callBackIntent);
                }

            }
            if ("com.soltazo.animals.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra("com.soltazo.animals.extra.FROM_URI");

                if (uri != null && uri.length() > 0) {
                    if (isCurrent || cache.contains(uri)) {
                        String path = intent.getStringExtra("com.soltazo.animals.extra.TO_PATH");

                        // The entry is marked downloaded before its status changes to DOWNLOADED.
                        cache.setDownloaded(uri, true);
                        cache.setStatus(uri, CacheItem.Status.DOWNLOADED);

                        // A download for another cache is reported once, by the updater's SAVED.
                        boolean autoplay = isCurrent && intent.getBooleanExtra("com.soltazo.animals.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.soltazo.animals.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException ex) {
                                    ;
                                }
                            }
                        }

                        // Downloads for the current file were counted by requestDownload. For
                        // other files, only URIs tracked in pendingDownloads count, so the counter
                        // is lowered only for downloads that raised or joined it.
                        boolean wasPending = isCurrent;
                        if (!wasPending) {
                            wasPending = isPending(uri);
                        }

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        if (isCurrent) {
                            broadcastDownloaded(uri, path);
                        }

                        if (wasPending) {
                            activeDownloads--;

                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // Runs even when the live map does not hold the URI. The original extras are
                    // copied and the cache file name, KEY and PATH are added, so AudioCacheUpdater
                    // can record the download in that file. Its result comes back to
                    // AudioCacheUpdaterReceiver.
                    if (!isCurrent) {
                        String path =
                                intent.getStringExtra("com.soltazo.animals.extra.TO_PATH");
                        if (filename != null && filename.length() > 0 &&
                                uri != null && uri.length() > 0 &&
                                path != null && path.length() > 0) {
                            Intent serviceIntent = new Intent("com.soltazo.animals.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(),
                                    AudioCacheUpdater.class);
                            if (intent != null) {
                                serviceIntent.putExtras(intent.getExtras());
                            }
                            serviceIntent.putExtra("com.soltazo.animals.extra.AUDIO_CACHE_FILENAME",
                                    filename);
                            serviceIntent.putExtra("com.soltazo.animals.extra.KEY", uri);
                            serviceIntent.putExtra("com.soltazo.animals.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, serviceIntent);
                        }
                    }
                }
            }
            else if ("com.soltazo.animals.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("com.soltazo.animals.extra.FROM_URI");
                if (uri != null && uri.length() > 0 &&
                        (isCurrent || cache.contains(uri))) {
                    long progress =
                            intent.getLongExtra("com.soltazo.animals.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.soltazo.animals.extra.TOTAL_BYTES", 0);
                    String toPath = intent.getStringExtra("com.soltazo.animals.extra.TO_PATH");
                    // The notification shows only the last path segment: "/files/audio/lion.mp3"
                    // gives "lion.mp3". Backslashes are tried only when no '/' exists, and a path
                    // with neither separator is shown whole.
                    String statusText = "";
                    if (toPath != null) {
                        int indexSep = toPath.lastIndexOf('/');
                        if (indexSep < 0) {
                            indexSep = toPath.lastIndexOf('\\');
                        }
                        if (indexSep >= 0) {
                            statusText = toPath.substring(indexSep + 1);
                        } else {
                            statusText = toPath;
                        }
                    }
                    // Missing byte extras default to 0. Using the foreground notification's id
                    // replaces that notification with this progress view.
                    Notification notification = getNotificationBuilder()
                            .setContentText(statusText)
                            .setProgress((int) total, (int) progress, false)
                            .build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }

            }
            else if ("com.soltazo.animals.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.soltazo.animals.extra.FROM_URI");
                if (uri != null && uri.length() > 0 &&
                        (isCurrent || cache.contains(uri))) {
                    // Status is set before the counters are settled. Clients get no separate
                    // cancel broadcast here beyond the STATUS_CHANGE the map may report.
                    cache.setStatus(uri, CacheItem.Status.CANCELLED);

                    boolean wasPending = isCurrent;
                    if (!wasPending) {
                        wasPending = isPending(uri);
                    }
                    if (wasPending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;

                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }

            }
            else if ("com.soltazo.animals.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.soltazo.animals.extra.FROM_URI");

                if (uri != null && uri.length() > 0 &&
                        (isCurrent || cache.contains(uri))) {
                    // Each error reaching this branch produces exactly one ERROR broadcast for
                    // clients, with the message when the downloader supplied one and without it
                    // otherwise.
                    cache.setStatus(uri, CacheItem.Status.ERROR);

                    String errorMessage =
                            intent.getStringExtra("com.soltazo.animals.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        // The error message is passed on in the file extra
                        Intent callBackIntent = new Intent();
                        callBackIntent.setAction("com.soltazo.animals.AudioCache.broadcast.ERROR");
                        callBackIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        callBackIntent.putExtra("com.soltazo.animals.extra.FILE", errorMessage);
                        localBroadcastManager.sendBroadcast(callBackIntent);
                    } else {
                        broadcastError();
                    }

                    // Settled the same way as in the CANCELLED branch.
                    boolean wasPending = isCurrent;
                    if (!wasPending) {
                        wasPending = isPending(uri);
                    }
                    if (wasPending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;

                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }

            }
        }
    }

    /**
     * These setters and the getters below all guard against a null map, which exists after
     * onDestroy.
     */
    public final void setEntryDownloaded(String uri, boolean downloaded) {
        if (cache != null) {
            cache.setDownloaded(uri, downloaded);
        }
    }

    public final void setEntryStatus(String uri, CacheItem.Status status) {
        if (cache != null) {
            cache.setStatus(uri, status);
        }
    }

    public final void setEntrySize(String uri, int size) {
        if (cache != null) {
            cache.setSize(uri, size);
        }
    }

    public final void setEntrySizeAndStatus(String uri, int size, CacheItem.Status status) {
        if (cache != null) {
            cache.setSizeAndStatus(uri, size, status);
        }
    }

    /**
     * A plain download: no overwrite, no autoplay and no autoplay intent.
     */
    public final boolean downloadFile(String from) {
        return requestDownload(from, false, false, null);
    }

    /**
     * An already pending URI returns true at once without touching the counter or the
     * notification. Otherwise the foreground notification is raised only when a download is
     * queued, and each such call adds one to activeDownloads.
     */
    public final boolean requestDownload(String from, boolean overwrite,
                                         boolean autoplay,
                                         PendingIntent autoplayIntent) {
        // The pending check comes first, so repeated requests neither restart the download nor
        // raise the counter twice.
        if (isPending(from)) {
            return true;
        }

        if (cache != null) {
            if (from != null && from.length() > 0) {
                boolean isInCache = false;
                String previousPath = "";
                // The map's downloaded flag alone is not trusted. The file must also exist, so an
                // entry whose file was removed from disk is downloaded again. With overwrite true
                // the shortcut is skipped entirely.
                if (!overwrite && cache.isDownloaded(from)) {
                    isInCache = true;
                    previousPath = cache.getPath(from);
                    isInCache = new File(previousPath).exists();
                }
                if (isInCache) {
                    cache.setStatus(from, CacheItem.Status.READY);
                    broadcastAlreadyInCache(from, previousPath);
                    return true;
                } else if (!NetworkUtils.isOnline()) {
                    return false;
                } else {
                    // The foreground notification goes up before the download service starts, and
                    // every call reaching here raises activeDownloads by one.
                    startForegroundNotification(getNotificationBuilder()
                            .setContentText("")
                            .build());
                    cache.setStatus(from, CacheItem.Status.QUEUED);
                    // Creates the cache directory tree if needed; the boolean result is not
                    // checked.
                    new File(cache.getDirectory()).mkdirs();
                    // The generated path is stored in the map before the intent is built, so
                    // TO_PATH is read back from the map.
                    String path = cache.generatePath(from);
                    cache.setPath(from, path);
                    Intent intent = new Intent(AudioCacheService.this,
                            FileDownloader.class);
                    intent.putExtra("com.soltazo.animals.extra.FROM_URI", from);
                    intent.putExtra("com.soltazo.animals.extra.TO_PATH", cache.getPath(from));
                    intent.putExtra("com.soltazo.animals.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("com.soltazo.animals.extra.AUTOPLAY", autoplay);
                    // This tag is what FileDownloaderReceiver compares with currentKey to tell
                    // whether a result belongs to the live cache file.
                    intent.putExtra("com.soltazo.animals.extra.AUDIO_CACHE_FILENAME", currentKey);
                    intent.putExtra("com.soltazo.animals.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoplayIntent != null) {
                        intent.putExtra("com.soltazo.animals.extra.AUTOPLAY_INTENT", autoplayIntent);
                    }
                    // The downloader always receives false here. The overwrite argument only
                    // decides whether the cached-file shortcut above is skipped.
                    intent.putExtra("com.soltazo.animals.extra.OVERWRITE", false);
                    ArrayList<String> badMimeTypes = new ArrayList<String>();
                    badMimeTypes.add("text/html");
                    intent.putStringArrayListExtra(
                            "com.soltazo.animals.extra.UNACCEPTABLE_MIME_TYPES",
                            badMimeTypes);
                    startService(intent);
                    addPendingDownload(from);

                    return true;
                }
            }
        }

        // Reached when there is no live map or when the URI is null or empty.
        return false;
    }

    /**
     * isCached asks only whether the map holds an entry. hasCachedEntry below asks whether the
     * entry is marked downloaded. Neither checks the file on disk.
     */
    public final boolean isCached(String uri) {
        if (cache != null) {
            return cache.contains(uri);
        }
        return false;
    }

    public final boolean hasCachedEntry(String uri) {
        if (cache != null) {
            return cache.isDownloaded(uri);
        }
        return false;
    }

    /**
     * Returns "" instead of null when there is no live map. The same holds for the name and the
     * directory below.
     */
    public final String getEntryPath(String uri) {
        if (cache != null) {
            return cache.getPath(uri);
        }
        return "";
    }

    public final String getEntryName(String uri) {
        if (cache != null) {
            return cache.getName(uri);
        }
        return "";
    }

    public final String getCacheDirectory() {
        if (cache != null) {
            return cache.getDirectory();
        }
        return "";
    }

    /**
     * name must be non-null. Names marked notfound and the current name are skipped. The load is
     * flagged MERGE_AND_DELETE and leaves loadingFileName untouched, so its results go to the
     * preload branches of AudioCacheLoaderReceiver rather than the in-flight load checks.
     */
    public final void preloadCache(String name) {
        boolean markedNotFound = false;

        if (name.length() > 0) {
            if (name.length() > 0) {
                SharedPreferences prefs = getSharedPreferences(
                        "AudioCacheService",
                        Context.MODE_PRIVATE);
                if (prefs != null) {
                    String preferenceKey =
                            "notfound_" + name;
                    markedNotFound = prefs.getBoolean(preferenceKey, false);
                }
            }

            if (!markedNotFound && !name.equals(currentKey)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.soltazo.animals.extra.FILENAME", name);
                intent.putExtra("com.soltazo.animals.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    public final CacheItem getCacheItem(String uri) {
        if (cache != null) {
            return cache.getItem(uri);
        }
        // Falls back to CacheItem.empty() when there is no live map.
        return CacheItem.empty();
    }

    /**
     * Requires NetworkUtils.isOnline() to report true. Returns true for any entry marked
     * downloaded, even when its path is empty and nothing changes. A missing file only resets the
     * entry, with no broadcast. An existing file is deleted asynchronously, and the callback
     * updates the map and broadcasts the outcome.
     */
    public final boolean deleteCachedFile(final String from) {
        if (cache != null && from != null && from.length() > 0 &&
                NetworkUtils.isOnline()) {
            if (cache.isDownloaded(from)) {
                final String path = cache.getPath(from);
                if (path != null && path.length() > 0) {
                    boolean isInCache = new File(path).exists();
                    if (isInCache) {
                        FileDeleteTask deleteTask =
                                new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                    @Override
                                    public final void onDeleteResult(boolean success) {
                                        if (success) {
                                            cache.setDownloaded(from, false);
                                            cache.setStatus(from, CacheItem.Status.READY);
                                            broadcastDeleted(from, path);
                                        } else {
                                            broadcastErrorMessage(from,
                                                    getString(R.string.unable_to_delete_file, path));
                                        }
                                    }
                                });
                        deleteTask.execute(path);
                    } else {
                        cache.setDownloaded(from, false);
                        cache.setStatus(from, CacheItem.Status.READY);
                    }
                }

                return true;
            }
        }
        return false;
    }

    /**
     * Only QUEUED or DOWNLOADING entries are cancelled, and the map is not changed here. The
     * status and counters are updated when FileDownloader answers with its CANCELLED broadcast,
     * which carries the same currentKey tag.
     */
    public final void cancelDownload(String from) {
        if (cache != null) {
            if (from != null && from.length() > 0) {
                CacheItem.Status status = cache.getStatus(from);
                if (status == CacheItem.Status.QUEUED ||
                        status == CacheItem.Status.DOWNLOADING) {
                    Intent intent =
                            new Intent("com.soltazo.animals.FileDownloader.action.CANCEL", null,
                                    getApplicationContext(), FileDownloader.class);
                    intent.putExtra("com.soltazo.animals.extra.FROM_URI", from);
                    intent.putExtra("com.soltazo.animals.extra.TIMESTAMP", System.currentTimeMillis());
                    intent.putExtra("com.soltazo.animals.extra.AUDIO_CACHE_FILENAME", currentKey);
                    startService(intent);
                }
            }
        }
    }
}
