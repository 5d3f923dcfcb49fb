/*
 * Holds a playlist and its tracks, with two helpers that produce one. PlaylistLoader turns JSON
 * from the app's private files or from an http(s) URL into a Playlist, and writes a Playlist back
 * as JSON stamped with the current time. Its volatile state lets another thread watch progress and
 * cancel a read by setting it to CANCELLED. PlaylistExpander builds the tracks from parallel
 * arrays in two passes, which can also be cancelled from another thread, and toPlaylist then adds
 * the header fields.
 */
package com.soltazo.animals;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist and its tracks. It is stored as JSON in the app's files, with the time it was
 * written.
 */
public class Playlist {
    public final String id;
    public final String title;
    public String creator;
    public String info;
    public String annotation;
    public String image;
    public final List<AudioItem> tracks = new ArrayList<>();

    public Playlist(final String id, final String title) {
        this.id = id;
        this.title = title;
    }

    /**
     * Reads a playlist from a file in the app's storage, or from an http(s) URL, and writes one.
     */
    public static class PlaylistLoader {
        public enum LoaderState { IDLE, LOADING_LOCAL, LOADING_REMOTE, WRITING, DONE, CANCELLED }

        /**
         * It is public and volatile so another thread can poll progress and cancel a read by
         * setting CANCELLED, which readText checks after each chunk.
         */
        public volatile LoaderState state = LoaderState.IDLE;
        /** When the playlist that was read had been written, in milliseconds. */
        public long timestamp;
        private volatile boolean failed;
        private JSONObject json;
        private final Playlist playlist;

        public PlaylistLoader() {
            this(null);
        }

        public PlaylistLoader(final Playlist playlist) {
            this.playlist = playlist;
        }

        public void read(final Context context, final String name) throws IOException {
            // The prefix test is case-sensitive, and any other name is opened as a file in the
            // app's private files directory.
            final boolean remote = name.startsWith("http://") || name.startsWith("https://");
            state = remote ? LoaderState.LOADING_REMOTE : LoaderState.LOADING_LOCAL;
            final String text;
            try (InputStream in = remote ? new URL(name).openStream() : context.openFileInput(name)) {
                text = readText(in);
            }
            // A cancelled read leaves json and timestamp as they were and leaves state at
            // CANCELLED.
            if (text == null) {
                return; // cancelled
            }
            try {
                json = new JSONObject(text);
                // A missing or non-numeric timestamp fails the whole read just as bad JSON does,
                // so createPlaylist then returns null.
                timestamp = json.getLong("timestamp");
            } catch (final JSONException e) {
                json = null;
                failed = true;
            }
            // A cancel made during parsing is kept; otherwise a read ends in DONE even when it
            // failed, so callers check hasFailed.
            if (state != LoaderState.CANCELLED) {
                state = LoaderState.DONE;
            }
        }

        /** Returns null when cancelled; bytes that are not UTF-8 text throw an IOException. */
        private String readText(final InputStream in) throws IOException {
            final Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8.newDecoder());
            final StringBuilder text = new StringBuilder();
            final char[] buffer = new char[4096];
            int count;
            // A cancel is noticed only between reads, each of at most 4096 chars.
            while ((count = reader.read(buffer)) >= 0) {
                if (isCancelled()) {
                    return null;
                }
                text.append(buffer, 0, count);
            }
            return text.toString();
        }

        public boolean hasFailed() {
            return failed;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean isLoadingLocal() {
            return state == LoaderState.LOADING_LOCAL;
        }

        public boolean isLoadingRemote() {
            return state == LoaderState.LOADING_REMOTE;
        }

        public Playlist createPlaylist(final Context context) {
            // This is the case before any successful read and after a failed one.
            if (json == null) {
                return null;
            }
            // optString with a null fallback turns absent keys into null fields, and fields that
            // write saw as null are absent, because org.json removes a key that is put with a null
            // value.
            final Playlist playlist = new Playlist(json.optString("id", null), json.optString("title", null));
            playlist.creator = json.optString("creator", null);
            playlist.info = json.optString("info", null);
            playlist.annotation = json.optString("annotation", null);
            playlist.image = json.optString("image", null);
            final JSONArray tracks = json.optJSONArray("tracks");
            // A missing tracks array gives a playlist with no tracks.
            for (int i = 0; tracks != null && i < tracks.length(); i++) {
                final JSONObject track = tracks.optJSONObject(i);
                final AudioItem item = new AudioItem();
                item.feedUrl = track.optString("feedUrl", null);
                item.resultId = track.optString("resultId", null);
                item.title = track.optString("title", null);
                item.description = track.optString("description", null);
                item.trackType = track.optString("trackType", null);
                playlist.tracks.add(item);
            }
            return playlist;
        }

        /**
         * Needs a loader built with a playlist, which the no-argument constructor does not
         * provide. The name is a file in the app's private files directory and replaces any
         * existing file.
         */
        public void write(final Context context, final String name) throws IOException {
            state = LoaderState.WRITING;
            try {
                final JSONObject json = new JSONObject();
                json.put("id", playlist.id);
                json.put("title", playlist.title);
                json.put("creator", playlist.creator);
                json.put("info", playlist.info);
                json.put("annotation", playlist.annotation);
                json.put("image", playlist.image);
                // The write time becomes the timestamp that read later requires and exposes.
                json.put("timestamp", System.currentTimeMillis());
                final JSONArray tracks = new JSONArray();
                for (final AudioItem item : playlist.tracks) {
                    tracks.put(new JSONObject()
                            .put("feedUrl", item.feedUrl)
                            .put("resultId", item.resultId)
                            .put("title", item.title)
                            .put("description", item.description)
                            .put("trackType", item.trackType));
                }
                json.put("tracks", tracks);
                try (OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE)) {
                    out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                }
            } catch (final JSONException e) {
                // Wrapping lets callers handle one exception type; state then stays WRITING, as it
                // also does when the file write throws.
                throw new IOException(e);
            }
            state = LoaderState.DONE;
        }
    }

    /**
     * Builds a playlist's tracks from parallel arrays: one track per file, the other arrays
     * matched to them by index.
     */
    public static class PlaylistExpander {
        private final Playlist playlist;
        public String creator;
        public String info;
        public String annotation;
        public String image;
        /**
         * These are volatile so another thread can see which pass is running and ask it to stop.
         */
        private volatile boolean expanding;
        private volatile boolean matching;
        private volatile boolean cancelled;

        public PlaylistExpander(final String id, final String title) {
            playlist = new Playlist(id, title);
        }

        /**
         * Pass one adds a track per file with its index as resultId, and pass two fills title,
         * description and trackType from the same index, so files {a,b,c} with titles {x,y} give
         * track c a null title. A cancel stops whichever pass is running and keeps the tracks
         * already added.
         */
        public PlaylistExpander expand(final String[] files, final String[] titles,
                                       final String[] descriptions, final String[] trackTypes) {
            expanding = true;
            for (int i = 0; i < files.length && !cancelled; i++) {
                final AudioItem item = new AudioItem();
                item.feedUrl = files[i];
                item.resultId = String.valueOf(i);
                playlist.tracks.add(item);
            }
            expanding = false;
            matching = true;
            for (int i = 0; i < playlist.tracks.size() && !cancelled; i++) {
                final AudioItem item = playlist.tracks.get(i);
                item.title = at(titles, i);
                item.description = at(descriptions, i);
                item.trackType = at(trackTypes, i);
            }
            matching = false;
            return this;
        }

        private static String at(final String[] values, final int index) {
            // A null or too short array yields null instead of throwing.
            return values != null && index < values.length ? values[index] : null;
        }

        /**
         * Copies the public header fields as they are at call time and returns the same Playlist
         * instance on every call.
         */
        public Playlist toPlaylist() {
            playlist.creator = creator;
            playlist.info = info;
            playlist.annotation = annotation;
            playlist.image = image;
            return playlist;
        }

        public boolean isExpanding() {
            return expanding;
        }

        public boolean isMatching() {
            return matching;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }
    }
}
