/*
 * Closes dialog 3 and tells the user, in a toast, that the track info could not be obtained.
 */
package com.soltazo.animals;

import android.widget.Toast;

final class Audioplayer_1604083847_3b4ca18739$19 implements Runnable {
    final Audioplayer_1604083847_3b4ca18739 activity;

    Audioplayer_1604083847_3b4ca18739$19(Audioplayer_1604083847_3b4ca18739 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // A duration of 1 equals Toast.LENGTH_LONG.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
