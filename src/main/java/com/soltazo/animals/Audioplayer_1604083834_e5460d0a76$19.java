/*
 * Removes dialog 3 and shows a toast saying track info could not be obtained.
 */
package com.soltazo.animals;

import android.widget.Toast;

final class Audioplayer_1604083834_e5460d0a76$19 implements Runnable {
	final Audioplayer_1604083834_e5460d0a76 player;

	Audioplayer_1604083834_e5460d0a76$19(Audioplayer_1604083834_e5460d0a76 audioplayer) {
		player = audioplayer;
	}

	@Override
	public final void run() {
		player.removeDialog(3);
		// The duration argument 1 equals Toast.LENGTH_LONG.
		Toast.makeText(player, R.string.unable_to_get_track_info, 1).show();
	}
}
