/*
 * Removes dialog 3 from the player and shows a long toast saying that the track info could not be
 * fetched.
 */
package com.soltazo.animals;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable{

	final Audioplayer_1604083837_ecd7c20656 player;
	TrackInfoErrorRunnable( Audioplayer_1604083837_ecd7c20656 context){
		player = context;
	}
	@Override
	public final void run() {
		player.removeDialog(3);
		Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
