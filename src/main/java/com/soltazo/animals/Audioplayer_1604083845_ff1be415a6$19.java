/*
 * Runnable that closes dialog 3 and tells the user that track info could not be fetched.
 */
package com.soltazo.animals;

import android.widget.Toast;

final class Audioplayer_1604083845_ff1be415a6$19
    implements Runnable
{

    public final void run()
    {
        outer.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }

    final Audioplayer_1604083845_ff1be415a6 outer;

    Audioplayer_1604083845_ff1be415a6$19(Audioplayer_1604083845_ff1be415a6 outer)
    {
        this.outer = outer;
    }
}
