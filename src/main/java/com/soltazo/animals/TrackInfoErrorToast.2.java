/*
 * Closes the player's dialog 3 and shows a long toast saying track info could not be obtained.
 */
package com.soltazo.animals;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable {
    final Audioplayer_1604083839_288c52165f player;

    TrackInfoErrorToast(Audioplayer_1604083839_288c52165f player) {
        this.player = player;
    }

    @Override
    public final void run() {
        this.player.removeDialog(3);
        Toast.makeText(this.player, R.string.unable_to_get_track_info, 1).show();
    }
}
