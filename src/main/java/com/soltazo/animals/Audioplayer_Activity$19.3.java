/*
 * Closes dialog 3 and shows a long toast with the unable_to_get_track_info message.
 */
package com.soltazo.animals;

import android.widget.Toast;

final class Audioplayer_Activity$19 implements Runnable {

	final Audioplayer_Activity audioplayer;

	Audioplayer_Activity$19(Audioplayer_Activity audioplayer) {
		this.audioplayer = audioplayer;
	}

	@Override
	public final void run() {

		audioplayer.removeDialog(3);
		
		Toast.makeText(audioplayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
