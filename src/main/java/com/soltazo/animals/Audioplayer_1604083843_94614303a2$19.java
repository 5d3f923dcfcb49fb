/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.soltazo.animals;

import android.widget.Toast;

final class Audioplayer_1604083843_94614303a2$19 implements Runnable {
    final Audioplayer_1604083843_94614303a2 outer;

    Audioplayer_1604083843_94614303a2$19(final Audioplayer_1604083843_94614303a2 activity) {
        this.outer = activity;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);

        // The outer object is passed as the Context for Toast.makeText.
        Toast.makeText(this.outer, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG)
                .show();

    }
}
