/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info string as a toast over the
 * player.
 */
package com.soltazo.animals;

import android.widget.Toast;

final class Audioplayer_1604083842_ced91f5625$19 implements Runnable
{
	final Audioplayer_1604083842_ced91f5625 player;

	Audioplayer_1604083842_ced91f5625$19(Audioplayer_1604083842_ced91f5625 player)
	{
		this.player = player;
	}

	@Override
	public final void run()
	{
		player.removeDialog(3);
		Toast.makeText(player, R.string.unable_to_get_track_info, 1).show();
	}
}
