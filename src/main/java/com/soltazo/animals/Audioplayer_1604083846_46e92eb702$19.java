/*
 * Removes dialog 3 and shows a long toast saying the track info could not be obtained.
 */
package com.soltazo.animals;

import android.widget.Toast;

final class Audioplayer_1604083846_46e92eb702$19 implements Runnable {
	final Audioplayer_1604083846_46e92eb702 activity;

	Audioplayer_1604083846_46e92eb702$19(Audioplayer_1604083846_46e92eb702 activity) {
		this.activity = activity;
	}

	@Override public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
