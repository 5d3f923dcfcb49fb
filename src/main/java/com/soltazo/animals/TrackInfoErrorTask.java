/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.soltazo.animals;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {

	final AudioplayerActivity player;

	TrackInfoErrorTask(AudioplayerActivity player) {
		this.player = player;
	}

	@Override
	public final void run() {
		player.removeDialog(3);
		Toast.makeText(player,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
