/*
 * Checks rules with plain JUnit and no Robolectric host: how TrackInfo splits a track type, how
 * PlaylistExpander pairs its arrays by index and honours a cancel, and how AudioCacheMap evicts
 * entries and names files.
 */
package com.soltazo.animals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The rules the jobs rest on that need no Android host. */
public class RulesTest {

    @Test
    public void trackInfoReadsTypeAndCodecsFromTheTrackType() {
        // The type is split at ';': the part before it is the MIME type, codecs loses its quotes,
        // and other parameters such as rate are ignored.
        final TrackInfo vorbis = TrackInfo.of("audio/ogg; rate=44100; codecs=\"vorbis\"", TrackInfo.SOURCE_CACHE);
        assertEquals("audio/ogg", vorbis.mimeType);
        assertEquals("vorbis", vorbis.codecs);
        assertEquals("cache", vorbis.sourceType);
        assertEquals("", TrackInfo.of("audio/mpeg", TrackInfo.SOURCE_DOWNLOAD).codecs);
        // A null or empty track type yields no info at all, not an empty one.
        assertNull(TrackInfo.of("", TrackInfo.SOURCE_DOWNLOAD));
        assertNull(TrackInfo.of(null, TrackInfo.SOURCE_DOWNLOAD));
    }

    @Test
    public void expanderMatchesShorterArraysByIndexAndStopsWhenCancelled() {
        // Three files, two titles, no descriptions and one type give three tracks, because files
        // set the count; missing entries stay null, and resultId is the index as text, so the
        // third track gets "2".
        final Playlist playlist = new Playlist.PlaylistExpander("id", "title")
                .expand(new String[] {"a", "b", "c"}, new String[] {"A", "B"}, null, new String[] {"audio/wav"})
                .toPlaylist();
        assertEquals(3, playlist.tracks.size());
        assertEquals("B", playlist.tracks.get(1).title);
        assertEquals("2", playlist.tracks.get(2).resultId);
        assertNull(playlist.tracks.get(2).title);
        assertNull(playlist.tracks.get(0).description);
        assertNull(playlist.tracks.get(1).trackType);

        final Playlist.PlaylistExpander cancelled = new Playlist.PlaylistExpander("id", "title");
        // Cancelling before expand yields no tracks, and afterwards the expander reports only the
        // cancelled state.
        cancelled.cancel();
        assertEquals(0, cancelled.expand(new String[] {"a"}, null, null, null).toPlaylist().tracks.size());
        assertTrue(cancelled.isCancelled());
        assertFalse(cancelled.isExpanding() || cancelled.isMatching());
    }

    @Test
    public void leastRecentlyUsedEntryFallsOutWithItsFile() throws IOException {
        final List<String> removed = new ArrayList<>();
        // With 2 as the first argument, the trace keeps two entries and passes each eviction to
        // the listener.
        final AudioCacheMap map = new AudioCacheMap(2,
                (key, path, didDelete) -> removed.add(key + " " + didDelete));
        final File a = Files.createTempFile("a", ".wav").toFile();
        map.setPath("a", a.getPath());
        map.setDownloaded("a", true);
        map.setStatus("b", CacheItem.Status.QUEUED);
        // Reading a's status makes it recent, so adding c evicts b; b never had a path and leaves
        // without a listener call.
        map.getStatus("a");
        map.setStatus("c", CacheItem.Status.QUEUED);
        assertTrue(map.contains("a"));
        assertFalse(map.contains("b"));
        assertEquals(List.of(), removed);

        map.setStatus("d", CacheItem.Status.QUEUED);
        // Adding d evicts a, and its downloaded file is deleted; e then evicts c, which again had
        // no path.
        map.setStatus("e", CacheItem.Status.QUEUED);
        assertFalse(map.contains("a"));
        assertFalse(a.exists());
        assertEquals(List.of("a true"), removed);
        // The file name keeps the URL's last segment with the space turned into '_', and two calls
        // for the same URL give different paths.
        assertTrue(map.generatePath("http://host/x y.wav").endsWith("-x_y.wav"));
        assertFalse(map.generatePath("u").equals(map.generatePath("u")));
    }
}
