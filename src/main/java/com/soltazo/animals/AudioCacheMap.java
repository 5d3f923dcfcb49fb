/*
 * Keeps the audio cache's entries keyed by URI in a LinkedHashMap in access order, capped at a
 * fixed capacity. Entries pushed out by the cap are queued under the map's lock, and after each
 * change their downloaded files are deleted outside the lock, with the removal listener told.
 * Setters create a missing entry on first use, and setStatus also tells the status listener when
 * the status really changed. write and read turn the entries into a JSON array in an app-private
 * file and back, keeping their recency order.
 */
package com.soltazo.animals;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The audio cache's entries by URI, at most capacity of them: the least recently used entry falls
 * out first, and its downloaded file is deleted. Used from the service's thread and the workers.
 */
public class AudioCacheMap {

    /** Told when an entry that fell out of the map had its downloaded file deleted, or not. */
    public interface FileRemovalListener {
        void onFileRemoved(String key, String path, boolean didDelete);
    }

    /**
     * With capacity 0 every entry put into EMPTY falls out at once, so it never holds anything.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Both listeners are copied into a local before the null check, so a listener cleared by
     * another thread is never called through a null.
     */
    public volatile AudioCacheController.StatusListener statusListener;
    public volatile FileRemovalListener fileRemovalListener;
    private final Map<String, CacheItem> items;
    /**
     * Entries the LinkedHashMap has dropped, waiting for removeFallenOut. It is filled during put,
     * which runs under the map's lock, or in read before the map is returned.
     */
    private final List<Map.Entry<String, CacheItem>> removed = new ArrayList<>();

    public AudioCacheMap(final int capacity, final FileRemovalListener fileRemovalListener) {
        this.fileRemovalListener = fileRemovalListener;
        // The true flag selects access order: every get or put of a key moves it to the end, so
        // the eldest entry is the least recently used. containsKey and iteration leave the order
        // alone.
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(final Map.Entry<String, CacheItem> eldest) {
                // Example with capacity 2: putting a third URI makes size() 3 > 2, so the eldest
                // entry is queued in removed and dropped from the map.
                if (size() > capacity) {
                    removed.add(eldest);
                    return true;
                }
                return false;
            }
        };
    }

    /** The folder downloads go to: the app's cache folder, which Android gives as java.io.tmpdir. */
    public String getDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio").getPath();
    }

    /** A path in the directory that no download has used. */
    public String generatePath(final String uri) {
        return new File(getDirectory(), UUID.randomUUID() + "-" + nameOf(uri)).getPath();
    }

    private static String nameOf(final String uri) {
        // Keeps the text after the last slash and replaces every other character with an
        // underscore; "a/b/my song.mp3" gives "my_song.mp3". A URI without a slash is used whole,
        // since lastIndexOf returns -1 and +1 makes 0.
        final String name = uri.substring(uri.lastIndexOf('/') + 1);
        return name.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    /** Call with the lock held: the entry for the URI, added when missing. */
    private CacheItem entry(final String uri) {
        // Adding an entry may push out the least recently used one; the caller's later
        // removeFallenOut deletes its file.
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            item.name = nameOf(uri);
            items.put(uri, item);
        }
        return item;
    }

    /** Deletes the files of the entries that fell out; call without the lock. */
    private void removeFallenOut() {
        final List<Map.Entry<String, CacheItem>> fallenOut;
        // The queue is copied and cleared under the lock, so each fallen entry is handled once.
        // The disk work and listener calls then run after the lock is released, so other threads'
        // map calls don't wait on them.
        synchronized (this) {
            fallenOut = new ArrayList<>(removed);
            removed.clear();
        }
        for (final Map.Entry<String, CacheItem> entry : fallenOut) {
            final CacheItem item = entry.getValue();
            // Entries never downloaded or without a path have no file, and the listener hears
            // nothing about them.
            if (item.downloaded && item.path.length() > 0) {
                final boolean deleted = new File(item.path).delete();
                final FileRemovalListener listener = fileRemovalListener;
                if (listener != null) {
                    listener.onFileRemoved(entry.getKey(), item.path, deleted);
                }
            }
        }
    }

    public synchronized boolean contains(final String uri) {
        return items.containsKey(uri);
    }

    /**
     * Returns the stored entry itself. For an unknown URI it returns a fresh empty item that is
     * not added to the map.
     */
    public CacheItem getItem(final String uri) {
        synchronized (this) {
            final CacheItem item = items.get(uri);
            if (item != null) {
                return item;
            }
        }
        return CacheItem.empty();
    }

    /**
     * Null for an unknown URI. Like every get here, the lookup counts as use and moves the entry
     * to the most recent end.
     */
    public synchronized CacheItem.Status getStatus(final String uri) {
        final CacheItem item = items.get(uri);
        return item == null ? null : item.status;
    }

    public void setStatus(final String uri, final CacheItem.Status status) {
        final boolean changed;
        synchronized (this) {
            final CacheItem item = entry(uri);
            // Setting DOWNLOADED twice in a row notifies the listener only the first time.
            changed = item.status != status;
            item.status = status;
        }
        removeFallenOut();
        final AudioCacheController.StatusListener listener = statusListener;
        if (changed && listener != null) {
            listener.onStatusChanged(uri, status);
        }
    }

    /**
     * Size and status are set under two separate lock sections, so another thread can see the new
     * size with the old status.
     */
    public void setSizeAndStatus(final String uri, final int size, final CacheItem.Status status) {
        setSize(uri, size);
        setStatus(uri, status);
    }

    public void setSize(final String uri, final int size) {
        synchronized (this) {
            entry(uri).size = size;
        }
        removeFallenOut();
    }

    public void setDownloaded(final String uri, final boolean downloaded) {
        synchronized (this) {
            entry(uri).downloaded = downloaded;
        }
        removeFallenOut();
    }

    public synchronized boolean isDownloaded(final String uri) {
        final CacheItem item = items.get(uri);
        return item != null && item.downloaded;
    }

    public void setPath(final String uri, final String path) {
        synchronized (this) {
            entry(uri).path = path;
        }
        removeFallenOut();
    }

    public synchronized String getPath(final String uri) {
        final CacheItem item = items.get(uri);
        return item == null ? "" : item.path;
    }

    public synchronized String getName(final String uri) {
        final CacheItem item = items.get(uri);
        return item == null ? "" : item.name;
    }

    /** Copies the other map's entries into this one; they replace entries for the same URI. */
    public void mergeFrom(final AudioCacheMap other) {
        final Map<String, CacheItem> copy;
        synchronized (other) {
            // A snapshot is taken under the other map's lock, and this map is locked only
            // afterwards. Both locks are never held together, so two maps merging into each other
            // can't deadlock.
            copy = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            // putAll replaces entries with the same URI and moves them to the most recent end.
            // Anything beyond capacity falls out, and its file is deleted in the next step.
            items.putAll(copy);
        }
        removeFallenOut();
    }

    /** Writes the entries to the app's file of that name; holds the lock, so writers take turns. */
    public synchronized void write(final Context context, final String name) throws IOException {
        final JSONArray array = new JSONArray();
        try {
            // Iteration runs from least to most recently used, so read rebuilds the same recency
            // order.
            for (final Map.Entry<String, CacheItem> entry : items.entrySet()) {
                final CacheItem item = entry.getValue();
                array.put(new JSONObject().put("uri", entry.getKey()).put("path", item.path)
                        .put("name", item.name).put("size", item.size)
                        .put("downloaded", item.downloaded).put("status", item.status.name()));
            }
        } catch (final JSONException e) {
            throw new IOException(e);
        }
        // MODE_PRIVATE replaces any earlier contents of the file.
        try (OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE)) {
            out.write(array.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Reads a map from the app's file of that name; throws FileNotFoundException when there is none. */
    public static AudioCacheMap read(final Context context, final String name, final int capacity) throws IOException {
        final AudioCacheMap map = new AudioCacheMap(capacity, null);
        // A missing file makes openFileInput throw FileNotFoundException, which is not caught
        // here, so callers can tell it apart.
        try (InputStream in = context.openFileInput(name)) {
            final JSONArray array = new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            for (int i = 0; i < array.length(); i++) {
                final JSONObject object = array.getJSONObject(i);
                final CacheItem item = new CacheItem();
                item.path = object.getString("path");
                item.name = object.getString("name");
                item.size = object.getInt("size");
                item.downloaded = object.getBoolean("downloaded");
                item.status = CacheItem.Status.valueOf(object.getString("status"));
                // The capacity applies while reading: with capacity 2 and three saved entries, the
                // first one read is queued in removed. Its file is deleted on the next change made
                // through this map.
                map.items.put(object.getString("uri"), item);
            }
        } catch (final JSONException | IllegalArgumentException e) {
            // A missing field, a bad JSON value or an unknown status name passed to valueOf all
            // end up as one IOException.
            throw new IOException(e);
        }
        return map;
    }
}
