/*
 * Turns the audio cache's broadcasts into a single callback per fetch. fetch registers a Request
 * receiver for the cache's local broadcasts, then asks AudioCacheService to download the track's
 * URL. The Request picks out the broadcasts about this track and finishes once: with the cached or
 * downloaded file, or with a message and a failure code. Finishing unregisters the receiver, so
 * later broadcasts are not delivered to it.
 */
package com.soltazo.animals;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * Fetches a track's audio through the audio cache and reports the local file. A download the
 * cache refuses is reported with code -3, one that fails with -1; then the result is null.
 */
public class AudioFetcher {

    public interface FetchListener {
        void onResult(AudioResult result);

        void onStatus(String message, int code);
    }

    static final int FAILED = -1;
    static final int REFUSED = -3;
    private static final String BROADCAST = "com.soltazo.animals.AudioCache.broadcast.";
    private static final String EXTRA = "com.soltazo.animals.extra.";

    private final Context context;
    private final AudioCacheService cache;

    AudioFetcher(final Context context, final AudioCacheService cache) {
        this.context = context;
        this.cache = cache;
    }

    void fetch(final AudioItem item, final FetchListener listener) {
        final Request request = new Request(item, listener);
        // The receiver is registered before the download is requested, so an answer sent right
        // after the request is not missed.
        final IntentFilter filter = new IntentFilter(BROADCAST + "DOWNLOADED");
        filter.addAction(BROADCAST + "ALREADY_IN_CACHE");
        filter.addAction(BROADCAST + "STATUS_CHANGE");
        filter.addAction(BROADCAST + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(request, filter);
        // A refusal finishes at once with REFUSED and a null result. That also unregisters the
        // receiver just registered.
        if (!cache.requestDownload(item.feedUrl, false, false, null)) {
            request.finish(context.getString(R.string.download_refused), REFUSED, null);
        }
    }

    /** Waits for the cache's broadcasts about one track. */
    private final class Request extends BroadcastReceiver {
        private final AudioItem item;
        private final FetchListener listener;
        /** Set when the track's status became ERROR: the cache's ERROR broadcast follows. */
        private boolean failed;

        Request(final AudioItem item, final FetchListener listener) {
            this.item = item;
            this.listener = listener;
        }

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            // An ERROR broadcast finishes the fetch only after this track's status changed to
            // ERROR; otherwise it is ignored.
            if ((BROADCAST + "ERROR").equals(action)) {
                if (failed) {
                    // the cache passes the download's error message on in the file extra
                    finish(intent.getStringExtra(EXTRA + "FILE"), FAILED, null);
                }
            } else if ((BROADCAST + "STATUS_CHANGE").equals(action)) {
                // Status broadcasts name their track in the FILE extra, and only this track's URL
                // counts.
                if (item.feedUrl.equals(intent.getStringExtra(EXTRA + "FILE"))) {
                    final String status = intent.getStringExtra(EXTRA + "STATUS");
                    if (CacheItem.Status.ERROR.name().equals(status)) {
                        failed = true;
                    } else if (CacheItem.Status.CANCELLED.name().equals(status)) {
                        // For a cancelled download, the status name is the message that goes to
                        // onStatus.
                        finish(status, FAILED, null);
                    }
                }
            } else if (item.feedUrl.equals(intent.getStringExtra(EXTRA + "FROM_URI"))) {
                final String source = (BROADCAST + "ALREADY_IN_CACHE").equals(action)
                        ? TrackInfo.SOURCE_CACHE : TrackInfo.SOURCE_DOWNLOAD;
                finish(null, 0, new AudioResult(new File(intent.getStringExtra(EXTRA + "TO_PATH")),
                        TrackInfo.of(item.trackType, source)));
            }
        }

        void finish(final String message, final int code, final AudioResult result) {
            // Unregistering comes first, so the fetch can't finish twice. onStatus runs only when
            // there is a message, which is never the case on success, and onResult always runs
            // last.
            LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
            if (message != null) {
                listener.onStatus(message, code);
            }
            listener.onResult(result);
        }
    }
}
