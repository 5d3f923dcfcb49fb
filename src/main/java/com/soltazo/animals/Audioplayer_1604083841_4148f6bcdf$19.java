/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string resource.
 */
package com.soltazo.animals;

import android.widget.Toast;

final class ToastErrorRunnable implements Runnable {
	final Audioplayer_1604083841_4148f6bcdf activity;

	ToastErrorRunnable(Audioplayer_1604083841_4148f6bcdf activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
