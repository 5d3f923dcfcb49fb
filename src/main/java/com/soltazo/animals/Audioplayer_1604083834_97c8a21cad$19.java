/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string, using the
 * player as the Context.
 */
package com.soltazo.animals;

import android.widget.Toast;

final class Audioplayer_1604083834_97c8a21cad$19 implements Runnable {
    final Audioplayer_1604083834_97c8a21cad player;
    
    Audioplayer_1604083834_97c8a21cad$19(final Audioplayer_1604083834_97c8a21cad player) {
        this.player = player;
    }
    
    @Override
    public final void run() {
        this.player.removeDialog(3);
        Toast.makeText(this.player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
