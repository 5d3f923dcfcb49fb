/*
 * Removes the player's dialog 3 and shows a long toast saying track info could not be fetched,
 * using the player as the toast's context.
 */
package com.soltazo.animals;

import android.widget.Toast;

final class Audioplayer_1604083838_45ae4fd3a7$19 implements Runnable {
    final Audioplayer_1604083838_45ae4fd3a7 owner;

    Audioplayer_1604083838_45ae4fd3a7$19(Audioplayer_1604083838_45ae4fd3a7 outer) {
        this.owner = outer;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
