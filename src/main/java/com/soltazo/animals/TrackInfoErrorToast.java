package com.soltazo.animals;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows the unable_to_get_track_info string in a toast; duration 1 is
 * Toast.LENGTH_LONG.
 */
final class TrackInfoErrorToast implements Runnable {
    final Audioplayer_1604083832_8f7bcbfdd3 activity;

    TrackInfoErrorToast(Audioplayer_1604083832_8f7bcbfdd3 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
