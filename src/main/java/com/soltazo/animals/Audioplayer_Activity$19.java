/*
 * Closes dialog 3 and shows a toast saying track info could not be obtained; the 1 passed is
 * Toast.LENGTH_LONG.
 */
package com.soltazo.animals;

import android.widget.Toast;

final class Audioplayer_Activity$19 implements Runnable {
    final Audioplayer_Activity activity;

    Audioplayer_Activity$19(Audioplayer_Activity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
