/*
 * As a Runnable, closes dialog 3 in the given activity and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.soltazo.animals;

import android.widget.Toast;

final class Audioplayer_1604083840_a6060427f0_ErrorTask implements Runnable {
	final Audioplayer_1604083840_a6060427f0 activity;

	Audioplayer_1604083840_a6060427f0_ErrorTask(final Audioplayer_1604083840_a6060427f0 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
