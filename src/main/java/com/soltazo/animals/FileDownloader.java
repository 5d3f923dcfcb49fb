/*
 * Downloads an HTTP resource to a local file for each queued request on the worker thread, and
 * announces each stage as a local broadcast whose action is the broadcast prefix plus a stage name
 * such as ERROR or PROGRESS. Cancels are recorded in onStartCommand and matched to each request by
 * URI and time, and the read loop polls for them between chunks. A download cancelled during
 * transfer, or failing with an IOException, removes the file at TO_PATH.
 */
package com.soltazo.animals;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time, and reports each step as a
 * local broadcast. A CANCEL request is caught in onStartCommand and stops the downloads of that
 * URI that were requested before it.
 */
public class FileDownloader extends IntentService {

    static final String ACTION_CANCEL = "com.soltazo.animals.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.soltazo.animals.FileDownloader.broadcast.";
    private static final String EXTRA = "com.soltazo.animals.extra.";

    /** The time of the latest cancel request of each URI. */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // This runs on the main thread as the intent arrives, ahead of the queue, so a cancel can
        // reach a download already running on the worker thread; that is why the map is
        // concurrent.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            final String uri = intent.getStringExtra(EXTRA + "FROM_URI");
            if (uri != null) {
                // A cancel without TIMESTAMP counts as made now, and a later cancel of the same
                // URI replaces the earlier time.
                cancelTimes.put(uri, intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(final Intent request) {
        final Long cancelTime = cancelTimes.get(request.getStringExtra(EXTRA + "FROM_URI"));
        // A cancel at 1000 stops a request stamped 1000 or 900 but not one stamped 1100, and a
        // request with no TIMESTAMP (0) is stopped by any cancel of its URI.
        return cancelTime != null && cancelTime >= request.getLongExtra(EXTRA + "TIMESTAMP", 0);
    }

    @Override
    protected void onHandleIntent(final Intent request) {
        if (request == null || ACTION_CANCEL.equals(request.getAction())) {
            return;
        }
        final File file = new File(request.getStringExtra(EXTRA + "TO_PATH"));
        if (isCancelled(request)) {
            broadcast(request, "CANCELLED");
            return;
        }
        // Without OVERWRITE, an existing file is left untouched and reported as an error.
        if (file.exists() && !request.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
            broadcastError(request, getString(R.string.file_exists, file.getPath()));
            return;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(request.getStringExtra(EXTRA + "FROM_URI")).openConnection();
            final String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            final int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                broadcastError(request, getString(R.string.download_failed, code + " " + connection.getResponseMessage()));
                return;
            }
            final String contentType = connection.getContentType();
            // Only the media type is compared, lower-cased and without parameters: "Audio/WAV;
            // charset=x" becomes "audio/wav", and a missing header becomes the empty string.
            final String mimeType = contentType == null ? ""
                    : contentType.split(";")[0].trim().toLowerCase(Locale.ROOT);
            final List<String> unacceptable = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (unacceptable != null && unacceptable.contains(mimeType)) {
                broadcastError(request, getString(R.string.unacceptable_mime_type, mimeType));
                return;
            }
            final long total = connection.getContentLengthLong();
            broadcast(request, "DOWNLOADING");
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                final byte[] buffer = new byte[32 * 1024];
                long done = 0;
                int count;
                while ((count = in.read(buffer)) >= 0) {
                    // The check runs after a read returns and before its chunk is written, so a
                    // cancel made while a read is blocked takes effect only once that read
                    // returns.
                    if (isCancelled(request)) {
                        break;
                    }
                    out.write(buffer, 0, count);
                    done += count;
                    // PROGRESS_BYTES is the running total: after reads of 32768 and 1000 bytes it
                    // is 33768.
                    send(result(request, "PROGRESS").putExtra(EXTRA + "PROGRESS_BYTES", done)
                            .putExtra(EXTRA + "TOTAL_BYTES", total));
                }
            }
            // This check also covers the break above, and it catches a cancel that arrives after
            // the last chunk, which discards even a complete file.
            if (isCancelled(request)) {
                file.delete();
                broadcast(request, "CANCELLED");
                return;
            }
            // Unlike the other broadcasts, DOWNLOADED carries every extra of the request, not only
            // the three that result copies.
            send(new Intent(BROADCAST + "DOWNLOADED").addCategory(Intent.CATEGORY_DEFAULT)
                    .putExtras(request));
        } catch (final IOException e) {
            // Whatever was written to TO_PATH is removed so that no partial file is left.
            file.delete();
            broadcastError(request, getString(R.string.download_failed, e.toString()));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Each broadcast echoes the request's FROM_URI, TO_PATH and AUDIO_CACHE_FILENAME, so a
     * receiver can tell which request it answers.
     */
    private Intent result(final Intent request, final String name) {
        return new Intent(BROADCAST + name)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(EXTRA + "FROM_URI", request.getStringExtra(EXTRA + "FROM_URI"))
                .putExtra(EXTRA + "TO_PATH", request.getStringExtra(EXTRA + "TO_PATH"))
                .putExtra(EXTRA + "AUDIO_CACHE_FILENAME", request.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"));
    }

    private void broadcast(final Intent request, final String name) {
        send(result(request, name));
    }

    private void broadcastError(final Intent request, final String message) {
        send(result(request, "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", message));
    }

    private void send(final Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
