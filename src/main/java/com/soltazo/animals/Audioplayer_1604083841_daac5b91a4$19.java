package com.soltazo.animals;

import android.widget.Toast;

/**
 * Runnable that closes dialog 3 and shows a long toast saying the track info could not be fetched,
 * without touching any of the activity's info fields.
 */
final class Audioplayer_1604083841_daac5b91a4$19 implements Runnable {

    final Audioplayer_1604083841_daac5b91a4 activity;

    Audioplayer_1604083841_daac5b91a4$19(Audioplayer_1604083841_daac5b91a4 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        /* close "getting track info" dialog */
        this.activity.removeDialog(3);

        Toast.makeText(this.activity, R.string.unable_to_get_track_info,
            Toast.LENGTH_LONG).show();
    }
}
