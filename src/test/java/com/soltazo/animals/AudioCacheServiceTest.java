/*
 * Robolectric tests for the audio cache service and FileDownloader, run against two local HTTP
 * servers. One serves files from a temporary folder, and the other sends half of a file and then
 * blocks until the release latch opens, so a download can be watched and cancelled midway. Each
 * test makes requests, lets the host run, and then checks the files on disk, the cache entries and
 * the order of the captured broadcasts.
 */
package com.soltazo.animals;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import soundserver.SoundServer;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    static final String BROADCAST = "com.soltazo.animals.AudioCache.broadcast.";
    static final String EXTRA = "com.soltazo.animals.extra.";

    private SoundServer server;
    /** Serves two copies of cat.wav, the second once released. */
    private HttpServer slow;
    /**
     * A test or tearDown opens this latch to let the slow server send its second copy.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private String base;
    private byte[] cat;
    private ServiceHost host;
    private Context context;
    private AudioCacheService service;
    private Broadcasts broadcasts;

    @Before
    public void setUp() throws IOException {
        // The served folder holds cat.wav, which the cache accepts, and page.html, which it
        // refuses as text/html.
        final Path folder = Files.createTempDirectory("sounds");
        cat = Files.readAllBytes(Paths.get("stubs/sounds/cat.wav"));
        Files.write(folder.resolve("cat.wav"), cat);
        Files.write(folder.resolve("page.html"), "<html></html>".getBytes());
        server = new SoundServer(0, folder);
        // Port 0 asks for a free port on the loopback address, and tests read the chosen port back
        // from getAddress().
        slow = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        slow.createContext("/slow.wav", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            // The declared length is two copies but only one is sent before the latch, so the
            // client reads exactly cat.length bytes and then blocks.
            exchange.sendResponseHeaders(200, 2 * cat.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(cat);
                out.flush();
                release.await();
                out.write(cat);
            } catch (final InterruptedException | IOException e) {
                // the client went away
            }
        });
        slow.start();
        base = "http://localhost:" + server.port() + "/";
        host = new ServiceHost();
        context = host.app;
        service = host.service(AudioCacheService.class);
        // Listens for these nine cache actions, and tests compare the order in which they arrive.
        broadcasts = new Broadcasts(context, BROADCAST + "STATUS_CHANGE", BROADCAST + "DOWNLOADING",
                BROADCAST + "DOWNLOADED", BROADCAST + "ALREADY_IN_CACHE", BROADCAST + "ERROR",
                BROADCAST + "DELETED", BROADCAST + "SAVED", BROADCAST + "LOADED", BROADCAST + "CANCELLED");
    }

    @After
    public void tearDown() {
        // Opening the latch first frees any slow-server handler still waiting, so no handler stays
        // blocked after the test.
        release.countDown();
        slow.stop(0);
        server.close();
    }

    private String download(final String name) {
        // Returns the cache's path for the URI even when the download failed, so callers can check
        // that no file was left there.
        assertTrue(service.requestDownload(base + name, false, false, null));
        host.run();
        return service.getEntryPath(base + name);
    }

    /** Starts a download from the slow server and waits until half of it has arrived. */
    private String startSlowDownload() throws InterruptedException {
        // Uses the slow server, whose second copy waits for the release latch.
        final String uri = "http://localhost:" + slow.getAddress().getPort() + "/slow.wav";
        assertTrue(service.requestDownload(uri, false, false, null));
        awaitHalf();
        return uri;
    }

    /** Hands the download on, then waits until the notification shows half of it downloaded. */
    private Notification awaitHalf() throws InterruptedException {
        // Polls every 10 ms for up to 1000 rounds and idles the main looper each time so posted
        // work and notification updates run; progress equal to cat.length means exactly the first
        // copy has arrived.
        host.deliver();
        final NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        for (int i = 0; i < 1000; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            final Notification notification = shadowOf(manager).getNotification(R.id.audio_download_notification);
            if (notification != null && notification.extras.getInt(Notification.EXTRA_PROGRESS) == cat.length) {
                return notification;
            }
        }
        throw new AssertionError("the download did not start");
    }

    private List<String> statuses() {
        final List<String> statuses = new ArrayList<>();
        for (final Intent intent : broadcasts.received) {
            // Keeps the STATUS extra of each STATUS_CHANGE broadcast, in the order they arrived.
            if (intent.getAction().endsWith("STATUS_CHANGE")) {
                statuses.add(intent.getStringExtra(EXTRA + "STATUS"));
            }
        }
        return statuses;
    }

    private void send(final String action, final String filename) {
        context.startService(new Intent(context, AudioCacheService.class)
                .setAction("com.soltazo.animals.AudioCache.action." + action)
                .putExtra(EXTRA + "FILENAME", filename));
        // The action name, such as SAVE_CACHE or LOAD_CACHE, is appended to the cache service's
        // action prefix.
        host.run();
    }

    @Test
    public void downloadStoresTheServedFileAndReportsProgress() throws Exception {
        final String uri = "http://localhost:" + slow.getAddress().getPort() + "/slow.wav";
        assertTrue(service.requestDownload(uri, false, false, null));
        final Notification notification = awaitHalf();
        // The notification's maximum matches the slow server's declared length of two copies.
        assertEquals(2 * cat.length, notification.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertTrue(notification.extras.getString(Notification.EXTRA_TEXT).endsWith("-slow.wav"));
        assertEquals(CacheItem.Status.DOWNLOADING, service.getCacheItem(uri).status);

        // Releasing the second copy lets the download finish.
        release.countDown();
        host.run();
        final String path = service.getEntryPath(uri);
        // The stored file must be the two copies back to back, exactly what the slow server sent.
        final byte[] twice = new byte[2 * cat.length];
        System.arraycopy(cat, 0, twice, 0, cat.length);
        System.arraycopy(cat, 0, twice, cat.length, cat.length);
        assertArrayEquals(twice, Files.readAllBytes(Paths.get(path)));
        assertTrue(path.startsWith(service.getCacheDirectory()));
        assertEquals(List.of("STATUS_CHANGE", "STATUS_CHANGE", "DOWNLOADING", "STATUS_CHANGE", "DOWNLOADED"),
                broadcasts.actions());
        // The three STATUS_CHANGE broadcasts above carry QUEUED, DOWNLOADING and DOWNLOADED.
        assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses());
        assertEquals(path, broadcasts.last(BROADCAST + "DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
        assertTrue(service.hasCachedEntry(uri));
        // Foreground mode must have ended once the download finished.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aFileInTheCacheIsNotDownloadedAgain() {
        final String path = download("cat.wav");
        // Clearing the captured broadcasts leaves only those of the second request.
        broadcasts.received.clear();

        assertTrue(service.requestDownload(base + "cat.wav", false, false, null));
        host.run();

        // A cached URI gets no DOWNLOADING or DOWNLOADED broadcast, only ALREADY_IN_CACHE with the
        // existing path.
        assertEquals(List.of("STATUS_CHANGE", "ALREADY_IN_CACHE"), broadcasts.actions());
        assertEquals(path, broadcasts.last(BROADCAST + "ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        assertEquals(CacheItem.Status.READY, service.getCacheItem(base + "cat.wav").status);
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void refusedTypesAndServerErrorsEndInError() {
        final String page = download("page.html");
        // The refusal message is read from the FILE extra, and no file may remain at the entry
        // path.
        assertEquals("Refused a download of type text/html",
                broadcasts.last(BROADCAST + "ERROR").getStringExtra(EXTRA + "FILE"));
        assertFalse(new File(page).exists());

        download("missing.wav");
        assertEquals("Download failed: 404 Not Found",
                broadcasts.last(BROADCAST + "ERROR").getStringExtra(EXTRA + "FILE"));
        // Each failed URI shows QUEUED and then ERROR.
        assertEquals(List.of("QUEUED", "ERROR", "QUEUED", "ERROR"), statuses());
        assertNull(broadcasts.last(BROADCAST + "DOWNLOADED"));
        assertFalse(service.hasCachedEntry(base + "missing.wav"));
    }

    @Test
    public void autoplayIntentIsSentWhenDownloaded() {
        final List<Intent> autoplayed = new ArrayList<>();
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                autoplayed.add(intent);
            }
        }, new IntentFilter("autoplay"), Context.RECEIVER_NOT_EXPORTED);
        // The package restriction and the receiver that is not exported keep the autoplay
        // broadcast within the app, and FLAG_IMMUTABLE keeps the intent from being changed by
        // whoever sends it.
        final PendingIntent autoplay = PendingIntent.getBroadcast(context, 0,
                new Intent("autoplay").setPackage(context.getPackageName()), PendingIntent.FLAG_IMMUTABLE);

        context.startService(new Intent(context, AudioCacheService.class)
                .setAction("com.soltazo.animals.AudioCache.action.DOWNLOAD")
                .putExtra(EXTRA + "FROM_URI", base + "cat.wav")
                .putExtra(EXTRA + "AUTOPLAY", true)
                .putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay));
        host.run();

        // Exactly one autoplay broadcast arrives once the download completes.
        assertEquals(1, autoplayed.size());
        assertTrue(service.hasCachedEntry(base + "cat.wav"));
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        final String uri = startSlowDownload();

        // The cancel is made before the second copy is released; since the downloader checks for a
        // cancel after each read, it stops once that read returns and no complete file appears.
        service.cancelDownload(uri);
        host.deliver();
        release.countDown();
        host.run();

        assertEquals(CacheItem.Status.CANCELLED, service.getCacheItem(uri).status);
        // The cancelled download leaves no file at the entry path and no DOWNLOADED broadcast.
        assertFalse(new File(service.getEntryPath(uri)).exists());
        assertNull(broadcasts.last(BROADCAST + "DOWNLOADED"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deleteRemovesACachedFileOrReportsWhyNot() throws IOException {
        final String path = download("cat.wav");
        assertTrue(service.deleteCachedFile(base + "cat.wav"));
        host.run();
        assertFalse(new File(path).exists());
        assertFalse(service.hasCachedEntry(base + "cat.wav"));
        assertEquals(path, broadcasts.last(BROADCAST + "DELETED").getStringExtra(EXTRA + "TO_PATH"));

        final String second = download("cat.wav");
        // Replacing the file with a non-empty directory makes File.delete fail, which drives the
        // error path.
        new File(second).delete();
        new File(second, "child").mkdirs();
        assertTrue(service.deleteCachedFile(base + "cat.wav"));
        host.run();
        assertEquals("Unable to delete " + second,
                broadcasts.last(BROADCAST + "ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
        // A failed delete keeps the entry, and deleting a URI that was never cached returns false.
        assertTrue(service.hasCachedEntry(base + "cat.wav"));
        assertFalse(service.deleteCachedFile(base + "page.html"));
    }

    @Test
    public void saveOnlyIfChangedThenLoadTheCacheBack() throws Exception {
        final String path = download("cat.wav");
        send("SAVE_CACHE", "saved");
        assertEquals("saved", broadcasts.last(BROADCAST + "SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(context.getFileStreamPath("saved").exists());

        broadcasts.received.clear();
        context.startService(new Intent(context, AudioCacheService.class)
                .setAction("com.soltazo.animals.AudioCache.action.SAVE_CACHE")
                .putExtra(EXTRA + "FILENAME", "saved")
                .putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        // Nothing changed since the last save, so the ONLY_IF_CHANGED save broadcasts nothing.
        host.run();
        assertEquals(List.of(), broadcasts.actions());

        // cachesByName is reset to null before the restart, so the entry found afterwards has to
        // come from the saved file.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cachesByName", null);
        final AudioCacheService restarted = host.restart(AudioCacheService.class);
        host.run();
        broadcasts.received.clear();
        restarted.switchToFileInternal("saved");
        host.run();
        assertEquals("saved", broadcasts.last(BROADCAST + "LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(restarted.hasCachedEntry(base + "cat.wav"));
        // The restarted service gives cat.wav the same path as before.
        assertEquals(path, restarted.getEntryPath(base + "cat.wav"));

        broadcasts.received.clear();
        // An empty FILENAME still yields a LOADED broadcast and nothing else.
        send("LOAD_CACHE", "");
        assertEquals(List.of("LOADED"), broadcasts.actions());

        // Switching to a file that was never written reports an ERROR with an empty FILE extra and
        // leaves cat.wav uncached.
        restarted.switchToFileInternal("nothing");
        host.run();
        assertEquals("", broadcasts.last(BROADCAST + "ERROR").getStringExtra(EXTRA + "FILE"));
        assertFalse(restarted.isCached(base + "cat.wav"));
    }

    @Test
    public void switchingFilesKeepsEachCacheAndPreloadMergesAndDeletes() throws IOException {
        // "first" and "second" name cache files; switching away writes the current cache to its
        // file, as the checks that the files exist show.
        service.switchToFileInternal("first");
        host.run();
        download("cat.wav");
        service.switchToFileInternal("second");
        host.run();
        assertTrue(context.getFileStreamPath("first").exists());
        assertFalse(service.isCached(base + "cat.wav"));

        // dog.wav is recorded in the second cache only.
        service.setEntryDownloaded(base + "dog.wav", false);
        service.switchToFileInternal("first");
        host.run();
        assertTrue(service.hasCachedEntry(base + "cat.wav"));
        assertFalse(service.isCached(base + "dog.wav"));
        assertTrue(context.getFileStreamPath("second").exists());

        broadcasts.received.clear();
        // preloadCache merges the saved second cache into the current one, keeps cat.wav, and
        // deletes the second file.
        service.preloadCache("second");
        host.run();
        assertEquals("second", broadcasts.last(BROADCAST + "LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(service.isCached(base + "dog.wav"));
        assertTrue(service.hasCachedEntry(base + "cat.wav"));
        assertFalse(context.getFileStreamPath("second").exists());

        // Repeating the preload of the now deleted file starts no service.
        service.preloadCache("second");
        assertNull(shadowOf(host.app).getNextStartedService());
    }

    @Test
    public void aDownloadForAnotherCacheIsMarkedInItsFile() throws IOException {
        service.switchToFileInternal("first");
        host.run();
        assertTrue(service.requestDownload(base + "cat.wav", false, false, null));
        // The download starts while first is current and the switch follows, and the assertions
        // show its result recorded in first's file and not in the cache now current.
        host.deliver();
        host.idle(FileDownloader.class);
        service.switchToFileInternal("second");
        host.run();

        assertFalse(service.isCached(base + "cat.wav"));
        final AudioCacheMap first = AudioCacheMap.read(context, "first", 10);
        assertTrue(first.isDownloaded(base + "cat.wav"));
        assertEquals(CacheItem.Status.DOWNLOADED, first.getStatus(base + "cat.wav"));
        assertArrayEquals(cat, Files.readAllBytes(Paths.get(first.getPath(base + "cat.wav"))));
        assertEquals(first.getPath(base + "cat.wav"),
                broadcasts.last(BROADCAST + "DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void anEntryPastCapacityLosesItsFile() {
        final String path = download("cat.wav");
        // Adding defaultCapacity() more entries of size 0 pushes cat.wav, added first, past
        // capacity, so its file is deleted while track0 stays.
        for (int i = 0; i < AudioCacheService.defaultCapacity(); i++) {
            service.setEntrySize(base + "track" + i, 0);
        }
        host.run();

        assertFalse(new File(path).exists());
        assertFalse(service.isCached(base + "cat.wav"));
        assertTrue(service.isCached(base + "track0"));
        assertEquals(path, broadcasts.last(BROADCAST + "DELETED").getStringExtra(EXTRA + "TO_PATH"));
    }

    @Test
    public void downloaderNeverOverwritesAndIgnoresAnEarlierCancel() throws IOException {
        // createTempFile makes an empty file at TO_PATH, and without OVERWRITE the downloader must
        // report it and leave it empty.
        final File existing = File.createTempFile("existing", ".wav");
        context.startService(new Intent(context, FileDownloader.class)
                .putExtra(EXTRA + "FROM_URI", base + "cat.wav")
                .putExtra(EXTRA + "TO_PATH", existing.getPath()));
        // These are FileDownloader's own broadcast actions, separate from the cache's.
        final Broadcasts downloader = new Broadcasts(context, "com.soltazo.animals.FileDownloader.broadcast.ERROR",
                "com.soltazo.animals.FileDownloader.broadcast.DOWNLOADED");
        host.run();
        assertEquals(existing.getPath() + " exists already", downloader.last(
                "com.soltazo.animals.FileDownloader.broadcast.ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertEquals(0, existing.length());

        // The cancel is stamped a second in the past, and FileDownloader stops only requests whose
        // TIMESTAMP is no later than that, so the download that follows completes.
        context.startService(new Intent(FileDownloader.ACTION_CANCEL, null, context, FileDownloader.class)
                .putExtra(EXTRA + "FROM_URI", base + "cat.wav")
                .putExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis() - 1000));
        host.run();
        final String path = download("cat.wav");
        assertArrayEquals(cat, Files.readAllBytes(Paths.get(path)));
    }

    @Test
    public void fetcherReportsRefusedAndCancelledDownloads() throws Exception {
        final List<String> reports = new ArrayList<>();
        final AudioFetcher.FetchListener listener = new AudioFetcher.FetchListener() {
            @Override
            public void onResult(final AudioResult result) {
                reports.add("result " + result);
            }

            @Override
            public void onStatus(final String message, final int code) {
                reports.add(code + " " + message);
            }
        };
        final AudioItem nowhere = new AudioItem();
        // With an empty feedUrl, the fetch reports status -3 and then a null result.
        nowhere.feedUrl = "";
        new AudioFetcher(context, service).fetch(nowhere, listener);
        assertEquals(List.of("-3 Download refused: no network", "result null"), reports);

        reports.clear();
        final AudioItem slowItem = new AudioItem();
        slowItem.feedUrl = "http://localhost:" + slow.getAddress().getPort() + "/slow.wav";
        new AudioFetcher(context, service).fetch(slowItem, listener);
        awaitHalf();
        // Same order as in cancelStopsARunningDownload: the cancel is made before the rest is
        // released, and the listener sees status -1 followed by a null result.
        service.cancelDownload(slowItem.feedUrl);
        host.deliver();
        release.countDown();
        host.run();
        assertEquals(List.of("-1 CANCELLED", "result null"), reports);
    }
}
