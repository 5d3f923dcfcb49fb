/*
 * Dismisses dialog 3 and shows the unable_to_get_track_info string as a long toast on the
 * activity.
 */
package com.soltazo.animals;

import android.widget.Toast;

final class Audioplayer$19 implements Runnable {
    final Audioplayer activity;

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audioplayer$19(final Audioplayer activity) {
        this.activity = activity;
    }
}
