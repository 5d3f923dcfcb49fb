package com.soltazo.animals;

/**
 * One track of a playlist.
 */
public class AudioItem {
    /** The URL of the track's audio. */
    public String feedUrl;
    /** The track's id in its playlist. */
    public String resultId;
    /**
     * Shown as the text of the track's cell in the Audioplayer grid.
     */
    public String title;
    public String description;
    /** A MIME type with its parameters, such as "audio/wav; codecs=1", or null. */
    public String trackType;
}
