package com.soltazo.animals;

import java.io.File;

/**
 * A fetched track: its local file and its info (null when the track has no type).
 */
public class AudioResult {
    public final File file;
    public final TrackInfo trackInfo;

    /**
     * AudioFetcher builds one from TO_PATH of the cache's answer.
     */
    AudioResult(final File file, final TrackInfo trackInfo) {
        this.file = file;
        this.trackInfo = trackInfo;
    }
}
