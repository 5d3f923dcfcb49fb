/*
 * Saves a registered audio cache to its file on a worker thread, running as a foreground service
 * while it works. The cache is looked up in AudioCacheService by the FILENAME extra and written
 * under that same name. A local broadcast ending in SAVED or ERROR then goes out. The notification
 * built here is also used by AudioCacheUpdater.
 */
package com.soltazo.animals;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache registered under FILENAME (AudioCacheService.getCache) to the app's file of
 * that name, and answers SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {

    /**
     * Used by AudioCacheLoader as well, so a cache is loaded and saved under the same file name.
     */
    static final String EXTRA_FILENAME = "com.soltazo.animals.extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** The notification of a cache service that runs in the foreground. */
    static Notification notification(final Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .build();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Foreground starts with each request, before the request joins the IntentService queue.
        startForeground(R.id.audio_cache_notification, notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null) {
            return;
        }
        final String name = intent.getStringExtra(EXTRA_FILENAME);
        final AudioCacheMap cache = AudioCacheService.getCache(name);
        String result = "ERROR";
        // A name with no registered cache gets ERROR, and the file is left untouched.
        if (cache != null) {
            try {
                cache.write(this, name);
                result = "SAVED";
            } catch (final IOException e) {
                e.printStackTrace();
            }
        }
        // Unlike the loader's answer, only the file name goes back, not the rest of the request's
        // extras.
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.soltazo.animals.AudioCacheSaver.broadcast." + result)
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtra(EXTRA_FILENAME, name));
    }
}
