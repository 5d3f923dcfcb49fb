/*
 * Plays one local track file with a MediaPlayer, started through ACTION_PLAY intents whose data is
 * a file Uri. Each new request releases the previous player, so only one track plays at a time.
 * PlaylistManager's callbacks store the playlist in a shared static field.
 */
package com.soltazo.animals;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays a fetched track file. PlaylistManager hands it the playlist it plays from.
 */
public class AudioService extends Service {

    static final String ACTION_PLAY = "com.soltazo.animals.AudioService.action.PLAY";

    static volatile Playlist playlist;

    MediaPlayer player;

    static void onPlaylistLoaded(final Playlist playlist) {
        AudioService.playlist = playlist;
    }

    static void onPlaylistExpanded(final Playlist playlist) {
        AudioService.playlist = playlist;
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null && ACTION_PLAY.equals(intent.getAction()) && intent.getData() != null) {
            // Releasing first stops any track already playing before the new player is made.
            release();
            player = new MediaPlayer();
            try {
                player.setDataSource(intent.getData().getPath());
                player.prepare();
                player.start();
            } catch (final IOException e) {
                e.printStackTrace();
                // When preparing fails the player is released, so player is null rather than half
                // set up.
                release();
            }
        }
        // If the system kills the service, it does not restart it, so there is no null intent to
        // replay.
        return START_NOT_STICKY;
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onDestroy() {
        release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return null;
    }
}
