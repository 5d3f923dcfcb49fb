/*
 * Closes dialog 3 and shows a long toast saying track info could not be obtained, using outer as
 * the toast's Context.
 */
package com.soltazo.animals;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final Audioplayer_1604083844_61def655f8 outer;
	TrackInfoErrorRunnable(Audioplayer_1604083844_61def655f8 outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
