/*
 * Shows the current playlist in a two-column grid and plays tapped tracks. On creation it listens
 * for PlaylistManager's broadcasts, starts loading the saved playlist and binds to
 * AudioCacheService. If no playlist could be loaded, it starts an empty one and expands it from
 * resource arrays, saving it afterwards. A tap, once the cache service is connected, shows dialog
 * 3 and fetches the track through AudioFetcher. validateAndStart then hands a non-empty file to
 * AudioService, or shows the error. Each playlist broadcast refreshes the grid and the enabled
 * state of the expand, save and cancel menu actions.
 */
package com.soltazo.animals;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Collections;
import java.util.List;

/**
 * The launcher: a grid of the current playlist's tracks. Tapping one fetches it through the audio
 * cache (dialog 3), plays it and shows its info (dialog 2).
 */
public class Audioplayer extends Activity {

    static final int GRID_COLUMNS = 2;

    /** The message of the last fetch that failed. */
    String errorMessage;
    /**
     * These mCurrent fields fill dialog 2's message in this order, read again each time the dialog
     * is shown.
     */
    String mCurrentFeedURL = "";
    String mCurrentSourceType = "";
    String mCurrentMimeType = "";
    String mCurrentCodecs = "";
    String mCurrentQuality = "";
    /**
     * The grid highlights the cell whose resultId equals this field.
     */
    String mCurrentResultId;
    boolean showingTrackInfo;

    private TextView statusView;
    private final TrackAdapter adapter = new TrackAdapter();
    private final PlaylistReceiver playlistReceiver = new PlaylistReceiver();
    private final CacheConnection cacheConnection = new CacheConnection();
    private AudioCacheService cacheService;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audioplayer);
        statusView = findViewById(R.id.status);
        final RecyclerView grid = findViewById(R.id.grid);
        grid.setLayoutManager(new ColumnGridLayoutManager(this, GRID_COLUMNS));
        grid.setAdapter(adapter);

        // The receiver is registered before the load starts, so the load's answer is not missed.
        final IntentFilter filter = new IntentFilter(PlaylistManager.BROADCAST_PLAYLIST_LOADED);
        filter.addAction(PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
        filter.addAction(PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
        filter.addAction(PlaylistManager.BROADCAST_PLAYLIST_SAVED);
        filter.addAction(PlaylistManager.BROADCAST_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);

        startService(PlaylistManager.loadIntent(this, getString(R.string.playlist_file)));
        // Until the connection reports the service, cacheService is null and taps on tracks are
        // ignored.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        unbindService(cacheConnection);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        super.onDestroy();
    }

    /** Fetches the tapped track through the audio cache, then validateAndStart goes on. */
    private void play(final AudioItem item) {
        if (cacheService == null) {
            return;
        }
        // Cleared so a message from an earlier failed fetch is not shown for this one.
        errorMessage = null;
        showDialog(3);
        new AudioFetcher(this, cacheService).fetch(item, new Audioplayer$16(this, item));
    }

    /** Plays a usable file and shows its info; otherwise shows why the fetch failed. */
    void validateAndStart(final AudioItem item, final AudioResult result) {
        // A missing file, a directory or an empty file all count as failure.
        if (result != null && result.file.isFile() && result.file.length() > 0) {
            // AudioService plays the path of this file Uri.
            startService(new Intent(AudioService.ACTION_PLAY, Uri.fromFile(result.file), this, AudioService.class));
            if (result.trackInfo != null) {
                new Audioplayer$17(this, item).onTrackInfo(result.trackInfo);
            } else {
                runOnUiThread(new Audioplayer$18(this, item));
            }
        } else {
            if (errorMessage != null) {
                statusView.setText(errorMessage);
            }
            runOnUiThread(new Audioplayer$19(this));
        }
    }

    void showPlaybackMessage() {
        statusView.setText(R.string.playing);
    }

    /** Marks the cell of the current track. */
    void updateFavoriteItemHighlight() {
        adapter.notifyDataSetChanged();
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        // Dialog 2 starts with an empty message; onPrepareDialog fills it in before each showing.
        if (id == 2) {
            return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_title)
                    .setMessage("")
                    .setPositiveButton(R.string.ok, (dialog, which) -> {
                        showingTrackInfo = false;
                        // removeDialog drops the managed dialog, so the next showDialog(2) builds
                        // it again.
                        removeDialog(2);
                    })
                    .create();
        } else if (id == 3) {
            final ProgressDialog dialog = new ProgressDialog(this);
            dialog.setIndeterminate(true);
            dialog.setMessage(getString(R.string.fetching));
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        // The arguments are placed into the track_info string in this order: feed URL, source
        // type, MIME type, codecs, quality, result id.
        if (id == 2) {
            ((AlertDialog) dialog).setMessage(getString(R.string.track_info, mCurrentFeedURL,
                    mCurrentSourceType, mCurrentMimeType, mCurrentCodecs, mCurrentQuality, mCurrentResultId));
        }
    }

    /** Expands the current playlist from the bundled resource arrays and saves it after. */
    private void expandFromResources() {
        // The same file name as the load in onCreate, so the expanded playlist is saved where it
        // will next be loaded from.
        startService(new Intent(PlaylistManager.ACTION_EXPAND, null, this, PlaylistManager.class)
                .putExtra(PlaylistManager.EXTRA_FILES_RES_ID, R.array.track_files)
                .putExtra(PlaylistManager.EXTRA_TITLES_RES_ID, R.array.track_titles)
                .putExtra(PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.track_descriptions)
                .putExtra(PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.track_types)
                .putExtra(PlaylistManager.EXTRA_FILENAME, getString(R.string.playlist_file))
                .putExtra(PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true));
    }

    void updatePlaylistActions() {
        // invalidateOptionsMenu makes the menu run onPrepareOptionsMenu again, so the actions
        // follow the manager's state.
        invalidateOptionsMenu();
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.playlist_actions, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // Expand is disabled and cancel enabled only while loading or expanding. Save also needs
        // an existing current playlist.
        final boolean busy = PlaylistManager.isLoadingOrExpanding(this);
        menu.findItem(R.id.action_expand).setEnabled(!busy);
        menu.findItem(R.id.action_save).setEnabled(!PlaylistManager.isSavingOrExpanding(this)
                && PlaylistManager.getCurrentPlaylist() != null);
        menu.findItem(R.id.action_cancel).setEnabled(busy);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final int id = item.getItemId();
        if (id == R.id.action_expand) {
            expandFromResources();
        } else if (id == R.id.action_save) {
            startService(new Intent(PlaylistManager.ACTION_SAVE, null, this, PlaylistManager.class)
                    .putExtra(PlaylistManager.EXTRA_FILENAME, getString(R.string.playlist_file)));
        } else if (id == R.id.action_cancel) {
            startService(new Intent(PlaylistManager.ACTION_CANCEL, null, this, PlaylistManager.class));
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    private final class PlaylistReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
                // With no playlist loaded, an empty one with the resource id and title becomes
                // current and is filled from the resource arrays.
                PlaylistManager.setCurrentPlaylist(new Playlist(getString(R.string.playlist_id),
                        getString(R.string.playlist_title)));
                expandFromResources();
            } else if (PlaylistManager.BROADCAST_PLAYLIST_LOADED.equals(action)) {
                statusView.setText(R.string.playlist_loaded);
            } else if (PlaylistManager.BROADCAST_PLAYLIST_EXPANDED.equals(action)) {
                statusView.setText(R.string.playlist_expanded);
            } else if (PlaylistManager.BROADCAST_PLAYLIST_SAVED.equals(action)) {
                statusView.setText(R.string.playlist_saved);
            } else {
                statusView.setText(getString(R.string.playlist_error,
                        intent.getStringExtra(PlaylistManager.EXTRA_STATUS)));
            }
            // Every playlist broadcast refreshes the grid and the menu, whatever its outcome.
            adapter.notifyDataSetChanged();
            updatePlaylistActions();
        }
    }

    private final class CacheConnection implements ServiceConnection {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(final ComponentName name, final IBinder binder) {
            // The binder is a LocalBinder in this process, so the service object itself is taken
            // from it.
            cacheService = ((LocalBinder<AudioCacheService>) binder).getService();
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            // With the service gone, play returns early until it reconnects.
            cacheService = null;
        }
    }

    static final class TrackHolder extends RecyclerView.ViewHolder {
        final TextView title;

        TrackHolder(final View view) {
            super(view);
            title = view.findViewById(R.id.title);
        }
    }

    private final class TrackAdapter extends RecyclerView.Adapter<TrackHolder> {
        private List<AudioItem> tracks() {
            final Playlist playlist = PlaylistManager.getCurrentPlaylist();
            // The current playlist is read on each call, so after notifyDataSetChanged the count
            // and cells follow it. With no playlist the grid is empty.
            return playlist == null ? Collections.<AudioItem>emptyList() : playlist.tracks;
        }

        @Override
        public int getItemCount() {
            return tracks().size();
        }

        @Override
        public TrackHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
            return new TrackHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.track_cell, parent, false));
        }

        @Override
        public void onBindViewHolder(final TrackHolder holder, final int position) {
            final AudioItem item = tracks().get(position);
            holder.title.setText(item.title);
            // A track with a null resultId is never highlighted.
            holder.itemView.setActivated(item.resultId != null && item.resultId.equals(mCurrentResultId));
            holder.itemView.setOnClickListener(view -> play(item));
        }
    }
}
