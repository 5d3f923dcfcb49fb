/*
 * Runnable that closes dialog 3 and shows a toast saying track info could not be retrieved.
 */
package com.soltazo.animals;

import android.widget.Toast;

final class Audioplayer_1604083835_2ab7126a15$19 implements Runnable {
    private Audioplayer_1604083835_2ab7126a15 activity;

    Audioplayer_1604083835_2ab7126a15$19(Audioplayer_1604083835_2ab7126a15 activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        this.activity.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
