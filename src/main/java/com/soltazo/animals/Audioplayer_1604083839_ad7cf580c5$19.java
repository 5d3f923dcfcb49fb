/*
 * Runs when track info cannot be obtained: it removes dialog 3 and shows the
 * unable_to_get_track_info toast, without opening dialog 2.
 */
package com.soltazo.animals;

import android.widget.Toast;

final class Audioplayer_1604083839_ad7cf580c5$19
    implements Runnable
{

    final Audioplayer_1604083839_ad7cf580c5 player;

    Audioplayer_1604083839_ad7cf580c5$19(Audioplayer_1604083839_ad7cf580c5 audioplayer)
    {
        player = audioplayer;
    }

    @Override
    public final void run()
    {
        player.removeDialog(3);
        Toast.makeText(player, R.string.unable_to_get_track_info, 1).show();
    }
}
