/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a toast on the activity.
 */
package com.soltazo.animals;

import android.widget.Toast;

final class Audioplayer_1604083846_3813bb655a$19 implements Runnable {
    final Audioplayer_1604083846_3813bb655a activity;

    Audioplayer_1604083846_3813bb655a$19(Audioplayer_1604083846_3813bb655a activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
