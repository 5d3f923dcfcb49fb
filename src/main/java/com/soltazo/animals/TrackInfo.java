package com.soltazo.animals;

/**
 * What is known of a fetched track: where its file came from, and the MIME type and codecs read
 * from the track's type, such as "audio/wav; codecs=1".
 */
public class TrackInfo {
    static final String SOURCE_CACHE = "cache";
    static final String SOURCE_DOWNLOAD = "download";

    public final String sourceType;
    public final String mimeType;
    public final String codecs;

    TrackInfo(final String sourceType, final String trackType) {
        // "audio/wav; codecs=\"1\"" gives mimeType "audio/wav" and codecs "1". Without a codecs
        // parameter, codecs is "".
        final String[] parts = trackType.split(";");
        String codecs = "";
        for (int i = 1; i < parts.length; i++) {
            final String[] parameter = parts[i].split("=", 2);
            // The parameter name matches in any case. If codecs appears more than once, the last
            // one wins.
            if (parameter.length == 2 && parameter[0].trim().equalsIgnoreCase("codecs")) {
                codecs = parameter[1].trim().replace("\"", "");
            }
        }
        this.sourceType = sourceType;
        this.mimeType = parts[0].trim();
        this.codecs = codecs;
    }

    /** The info of a track of that type, or null when the track has no type. */
    static TrackInfo of(final String trackType, final String sourceType) {
        // A null or blank type gives null, so the constructor always receives some text.
        return trackType == null || trackType.trim().isEmpty() ? null : new TrackInfo(sourceType, trackType);
    }
}
