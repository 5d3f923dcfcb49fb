package com.soltazo.animals;

/**
 * What the audio cache offers; AudioCacheService implements it.
 */
public interface AudioCacheController {

    /** Told of each change of an entry's status. */
    interface StatusListener {
        /**
         * Called outside the map's lock, and only when the stored status actually changed.
         */
        void onStatusChanged(String uri, CacheItem.Status status);
    }
}
