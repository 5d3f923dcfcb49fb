/*
 * Closes dialog 3 and shows a long toast saying track info couldn't be fetched, using the owner as
 * the toast's context.
 */
package com.soltazo.animals;

import android.widget.Toast;

final class Audioplayer_1604083833_95f16a872e$19 implements Runnable {
    Audioplayer_1604083833_95f16a872e$19(Audioplayer_1604083833_95f16a872e owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
    
    final Audioplayer_1604083833_95f16a872e owner;
}
