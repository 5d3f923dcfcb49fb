/*
 * Closes dialog 3 and shows the unable_to_get_track_info string in a long toast.
 */
package com.soltazo.animals;

import android.widget.Toast;

final class Audioplayer_1604083847_738f004756$19
        implements Runnable {
    final Audioplayer_1604083847_738f004756 owner;
    Audioplayer_1604083847_738f004756$19(
            Audioplayer_1604083847_738f004756 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
