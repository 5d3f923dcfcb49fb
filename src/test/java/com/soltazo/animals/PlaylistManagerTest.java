/*
 * Tests PlaylistManager's load, expand, save and cancel jobs through ServiceHost. Each test starts
 * the service with an intent, runs the host until everything is idle, then checks the broadcasts
 * Broadcasts recorded, the status readStatus returns, the static current playlist and the files in
 * the app's files dir. setUp builds the receiver after the host, so it listens on the freshly
 * reset broadcast manager. broadcasts.actions() builds up over a whole test, so its expected lists
 * cover every job the test sends.
 */
package com.soltazo.animals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import soundserver.SoundServer;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private ServiceHost host;
    private Context context;
    private Broadcasts broadcasts;

    @Before
    public void setUp() {
        host = new ServiceHost();
        context = host.app;
        broadcasts = new Broadcasts(context, PlaylistManager.BROADCAST_PLAYLIST_LOADED,
                PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED, PlaylistManager.BROADCAST_PLAYLIST_SAVED,
                PlaylistManager.BROADCAST_PLAYLIST_EXPANDED, PlaylistManager.BROADCAST_ERROR);
    }

    private void send(final Intent intent) {
        // startService only records the intent; run hands it to the PlaylistManager instance and
        // waits for its work.
        context.startService(intent);
        host.run();
    }

    /**
     * A one-track playlist whose id, creator and track fields are checked again after each round
     * trip.
     */
    private static Playlist playlist() {
        final Playlist playlist = new Playlist("zoo", "Zoo");
        playlist.creator = "keeper";
        final AudioItem item = new AudioItem();
        item.feedUrl = "http://localhost/lion.wav";
        item.resultId = "0";
        item.title = "Lion";
        item.trackType = "audio/wav";
        playlist.tracks.add(item);
        return playlist;
    }

    private Intent expandIntent(final String filename) {
        // The extras name resource arrays for files, titles, descriptions and types, and ask for a
        // save under the filename once expanding ends.
        return new Intent(PlaylistManager.ACTION_EXPAND, null, context, PlaylistManager.class)
                .putExtra(PlaylistManager.EXTRA_FILES_RES_ID, R.array.track_files)
                .putExtra(PlaylistManager.EXTRA_TITLES_RES_ID, R.array.track_titles)
                .putExtra(PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.track_descriptions)
                .putExtra(PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.track_types)
                .putExtra(PlaylistManager.EXTRA_FILENAME, filename)
                .putExtra(PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
    }

    private String notLoadedStatus() {
        // The status name carried by the newest NOT_LOADED broadcast.
        return broadcasts.last(PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED)
                .getStringExtra(PlaylistManager.EXTRA_STATUS);
    }

    @Test
    public void loadReadsAFreshPlaylist() throws IOException {
        new Playlist.PlaylistLoader(playlist()).write(context, "zoo.json");

        send(PlaylistManager.loadIntent(context, "zoo.json"));

        final Intent loaded = broadcasts.last(PlaylistManager.BROADCAST_PLAYLIST_LOADED);
        assertEquals("zoo", loaded.getStringExtra(PlaylistManager.EXTRA_PLAYLIST_ID));
        assertEquals(PlaylistStatus.FRESH, PlaylistManager.readStatus(host.app));
        final Playlist current = PlaylistManager.getCurrentPlaylist();
        assertEquals("keeper", current.creator);
        assertEquals("Lion", current.tracks.get(0).title);
        assertEquals("http://localhost/lion.wav", current.tracks.get(0).feedUrl);
        // Loading hands the very same object to AudioService.playlist, not a copy.
        assertSame(current, AudioService.playlist);
    }

    @Test
    public void loadReadsAPlaylistFromAUrl() throws IOException {
        new Playlist.PlaylistLoader(playlist()).write(context, "zoo.json");
        final Path folder = Files.createTempDirectory("playlists");
        // The written file is served from a temp folder; port 0 lets the server pick a free port,
        // which port() then reports.
        Files.copy(context.getFileStreamPath("zoo.json").toPath(), folder.resolve("zoo.json"));
        try (SoundServer server = new SoundServer(0, folder)) {
            final String url = "http://localhost:" + server.port() + "/";
            send(PlaylistManager.loadIntent(context, url + "zoo.json"));
            assertEquals("Lion", PlaylistManager.getCurrentPlaylist().tracks.get(0).title);

            send(PlaylistManager.loadIntent(context, url + "gone.json"));
            // A 404 for a URL gives the same NOT_FOUND status as a missing local file.
            assertEquals("NOT_FOUND", notLoadedStatus());
        }
    }

    @Test
    public void loadReportsStaleMissingUnreadableAndUnnamedPlaylists() throws Exception {
        new Playlist.PlaylistLoader(playlist()).write(context, "old.json");
        // The file is at least 20 ms old when loaded with a 10 ms maximum age, so the load reports
        // STALE.
        Thread.sleep(20);
        send(PlaylistManager.loadIntent(context, "old.json").putExtra(PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 10L));
        assertEquals("STALE", notLoadedStatus());

        send(PlaylistManager.loadIntent(context, "missing.json"));
        assertEquals("NOT_FOUND", notLoadedStatus());

        try (FileOutputStream out = context.openFileOutput("binary.json", Context.MODE_PRIVATE)) {
            out.write(new byte[] {(byte) 0xff, (byte) 0xfe, 0, 1});
        }
        send(PlaylistManager.loadIntent(context, "binary.json"));
        // Content that cannot be read as text and text that is not a playlist both end as
        // ERROR_LOADING.
        assertEquals("ERROR_LOADING", notLoadedStatus());

        try (FileOutputStream out = context.openFileOutput("text.json", Context.MODE_PRIVATE)) {
            out.write("not a playlist".getBytes());
        }
        send(PlaylistManager.loadIntent(context, "text.json"));
        assertEquals("ERROR_LOADING", notLoadedStatus());
        assertEquals(PlaylistStatus.ERROR_LOADING, PlaylistManager.readStatus(host.app));

        // An empty name sends ERROR rather than NOT_LOADED and leaves no current playlist.
        send(PlaylistManager.loadIntent(context, ""));
        assertEquals("ERROR_LOADING", broadcasts.last(PlaylistManager.BROADCAST_ERROR)
                .getStringExtra(PlaylistManager.EXTRA_STATUS));
        assertNull(PlaylistManager.getCurrentPlaylist());
        assertEquals(List.of("PLAYLIST_NOT_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_NOT_LOADED",
                "PLAYLIST_NOT_LOADED", "ERROR"), broadcasts.actions());
    }

    @Test
    public void expandBuildsTracksFromResourcesAndSavesThem() {
        PlaylistManager.setCurrentPlaylist(playlist());

        send(expandIntent("expanded.json"));

        // Expanding keeps the current playlist's id and creator, replaces its one track with the
        // four built from resources, and saves afterwards, so EXPANDED comes before SAVED.
        assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts.actions());
        assertEquals(PlaylistStatus.SAVED, PlaylistManager.readStatus(host.app));
        final Playlist expanded = PlaylistManager.getCurrentPlaylist();
        assertEquals("zoo", expanded.id);
        assertEquals("keeper", expanded.creator);
        assertEquals(4, expanded.tracks.size());
        assertSame(expanded, AudioService.playlist);
        final AudioItem dog = expanded.tracks.get(1);
        // The second entry of each resource array: the URL points at the local server on port
        // 8089, and the track type carries its codecs.
        assertEquals("http://localhost:8089/dog.wav", dog.feedUrl);
        assertEquals("Dog", dog.title);
        assertEquals("A dog barks", dog.description);
        assertEquals("audio/wav; codecs=1", dog.trackType);
        assertTrue(new File(context.getFilesDir(), "expanded.json").exists());
    }

    @Test
    public void expandWithoutPlaylistOrFilename() {
        send(expandIntent("none.json"));
        // With no current playlist, expand fails with ERROR_EXPANDING and sends only ERROR.
        assertEquals(PlaylistStatus.ERROR_EXPANDING, PlaylistManager.readStatus(host.app));
        assertEquals(List.of("ERROR"), broadcasts.actions());

        PlaylistManager.setCurrentPlaylist(playlist());
        send(expandIntent(""));
        // With an empty filename the expand succeeds but nothing is saved, so the status stays
        // EXPANDED; the failed expand before it wrote no none.json either.
        assertEquals(PlaylistStatus.EXPANDED, PlaylistManager.readStatus(host.app));
        assertFalse(new File(context.getFilesDir(), "none.json").exists());
    }

    @Test
    public void saveWritesTheCurrentPlaylistOrFails() {
        final Intent save = new Intent(PlaylistManager.ACTION_SAVE, null, context, PlaylistManager.class)
                .putExtra(PlaylistManager.EXTRA_FILENAME, "saved.json");
        send(save);
        // A save without a current playlist ends as ERROR_SAVING.
        assertEquals(PlaylistStatus.ERROR_SAVING, PlaylistManager.readStatus(host.app));

        PlaylistManager.setCurrentPlaylist(playlist());
        send(save);
        assertEquals(PlaylistStatus.SAVED, PlaylistManager.readStatus(host.app));
        assertEquals(List.of("ERROR", "PLAYLIST_SAVED"), broadcasts.actions());

        PlaylistManager.setCurrentPlaylist(null);
        // Reloading the saved file proves the save wrote the playlist's tracks.
        send(PlaylistManager.loadIntent(context, "saved.json"));
        assertEquals("Lion", PlaylistManager.getCurrentPlaylist().tracks.get(0).title);
    }

    @Test
    public void cancelEndsLaterLoadsAndExpandsAsCancelled() throws IOException {
        new Playlist.PlaylistLoader(playlist()).write(context, "zoo.json");
        // The cancel arrives while nothing is running.
        send(new Intent(PlaylistManager.ACTION_CANCEL, null, context, PlaylistManager.class));

        send(PlaylistManager.loadIntent(context, "zoo.json"));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, PlaylistManager.readStatus(host.app));

        PlaylistManager.setCurrentPlaylist(playlist());
        send(expandIntent("zoo.json"));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, PlaylistManager.readStatus(host.app));
        assertEquals(1, PlaylistManager.getCurrentPlaylist().tracks.size());
        // Both later jobs end cancelled and send ERROR, and the expand leaves the current
        // playlist's single track alone.
        assertEquals(List.of("ERROR", "ERROR"), broadcasts.actions());
    }

    @Test
    public void statusQueriesReadTheStoredStatus() {
        // Nothing stored yet reads as UNKNOWN.
        assertEquals(PlaylistStatus.UNKNOWN, PlaylistManager.readStatus(host.app));
        host.storePlaylistStatus(PlaylistStatus.EXPANDING);
        assertTrue(PlaylistManager.isExpanding(host.app));
        assertTrue(PlaylistManager.isLoadingOrExpanding(host.app));
        assertTrue(PlaylistManager.isSavingOrExpanding(host.app));

        // A finished load of a missing file stores NOT_FOUND, which none of the in-progress
        // queries count.
        send(PlaylistManager.loadIntent(context, "missing.json"));
        assertEquals(PlaylistStatus.NOT_FOUND, PlaylistManager.readStatus(host.app));
        assertFalse(PlaylistManager.isExpanding(host.app));
        assertFalse(PlaylistManager.isLoadingOrExpanding(host.app));
        assertFalse(PlaylistManager.isSavingOrExpanding(host.app));
    }
}
