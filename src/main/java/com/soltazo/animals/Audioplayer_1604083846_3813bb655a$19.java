package com.soltazo.animals;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
final class Audioplayer_1604083846_3813bb655a$19 implements Runnable {
    final Audioplayer_1604083846_3813bb655a this$0;

    Audioplayer_1604083846_3813bb655a$19(Audioplayer_1604083846_3813bb655a this$1) {
        this.this$0 = this$1;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
