package com.soltazo.animals;

/**
 * Receives the info of a fetched track.
 */
public interface InfoCallback {
    void onTrackInfo(TrackInfo trackInfo);
}
