/*
 * Closes the dialog that ShowTrackInfoRunnable and TrackInfoCallback also remove and shows a long
 * toast saying the track info could not be fetched.
 */
package com.soltazo.animals;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable {
    final Audioplayer_1604083833_4bfdbbf37b owner;

    TrackInfoFailedRunnable(Audioplayer_1604083833_4bfdbbf37b audioPlayerActivity) {
        owner = audioPlayerActivity;
    }

    @Override
    public void run() {
        owner.removeDialog(3);
        Toast.makeText(owner,
                R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
                .show();
    }

}
