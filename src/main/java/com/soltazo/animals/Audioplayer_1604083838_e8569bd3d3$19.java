/*
 * Removes dialog 3 and shows the unable_to_get_track_info message; the duration 1 is
 * Toast.LENGTH_LONG.
 */
package com.soltazo.animals;

import android.widget.Toast;

final class Audioplayer_1604083838_e8569bd3d3$19 implements Runnable
{
    final Audioplayer_1604083838_e8569bd3d3 player;

    Audioplayer_1604083838_e8569bd3d3$19(Audioplayer_1604083838_e8569bd3d3 audplayer)
    {
        player = audplayer;
    }

    @Override
    public final void run()
    {
        player.removeDialog(3);
        Toast.makeText(player, R.string.unable_to_get_track_info, 1).show();
    }
}
