/*
 * Records a finished download in an audio cache and saves that cache. It uses the cache registered
 * under the given name, or else reads it from its file, or else starts an empty one at the default
 * capacity. It sets KEY's path, downloaded flag and DOWNLOADED status, writes the whole cache
 * back, then broadcasts SAVED or ERROR with the request's extras. A cache read here is not
 * registered, so only its file changes.
 */
package com.soltazo.animals;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Marks KEY as downloaded to PATH in the cache named AUDIO_CACHE_FILENAME, in memory when that
 * cache is registered, and in its file; answers SAVED or ERROR with the request's extras.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String EXTRA = "com.soltazo.animals.extra.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null) {
            return;
        }
        final String name = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra(EXTRA + "KEY");
        String result = "ERROR";
        try {
            AudioCacheMap cache = AudioCacheService.getCache(name);
            // Only a missing file falls back to an empty cache; an unreadable one goes to the
            // outer catch and the answer is ERROR.
            if (cache == null) {
                try {
                    cache = AudioCacheMap.read(this, name, AudioCacheService.defaultCapacity());
                } catch (final FileNotFoundException e) {
                    cache = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
                }
            }
            // The path and flag are set before the status, so a status listener told of DOWNLOADED
            // already sees both. The first setter may add the entry and push out the least
            // recently used one, whose file is then deleted.
            cache.setPath(key, intent.getStringExtra(EXTRA + "PATH"));
            cache.setDownloaded(key, true);
            cache.setStatus(key, CacheItem.Status.DOWNLOADED);
            // Any failure while reading or writing leaves result as ERROR.
            cache.write(this, name);
            result = "SAVED";
        } catch (final IOException e) {
            e.printStackTrace();
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.soltazo.animals.AudioCacheUpdater.broadcast." + result)
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtras(intent));
    }
}
