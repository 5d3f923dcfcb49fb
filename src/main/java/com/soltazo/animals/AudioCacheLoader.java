/*
 * Loads a saved audio cache on a worker thread and announces how it went. The request names a
 * cache file; its entries, capped at the service's default capacity, are registered in
 * AudioCacheService under that same name. A local broadcast whose action ends in LOADED,
 * FILE_NOT_FOUND or ERROR then goes out with all of the request's extras, so the asker can match
 * the answer to its request.
 */
package com.soltazo.animals;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME, registers what it read under that name
 * (AudioCacheService.registerCache), and answers LOADED, FILE_NOT_FOUND or ERROR with the
 * request's extras.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null) {
            return;
        }
        final String name = intent.getStringExtra(AudioCacheSaver.EXTRA_FILENAME);
        String result;
        try {
            AudioCacheService.registerCache(name,
                    AudioCacheMap.read(this, name, AudioCacheService.defaultCapacity()));
            result = "LOADED";
        } catch (final FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (final IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.soltazo.animals.AudioCacheLoader.broadcast." + result)
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtras(intent));
    }
}
