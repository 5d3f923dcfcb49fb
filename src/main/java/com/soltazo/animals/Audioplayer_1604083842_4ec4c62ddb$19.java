/*
 * Runnable that removes dialog 3 and shows a long toast saying the track info could not be
 * fetched.
 */
package com.soltazo.animals;

import android.widget.Toast;

final class Audioplayer_1604083842_4ec4c62ddb$19 implements Runnable {

final Audioplayer_1604083842_4ec4c62ddb activity;

Audioplayer_1604083842_4ec4c62ddb$19(Audioplayer_1604083842_4ec4c62ddb activity) {
	this.activity = activity;
}

@Override
public final void run() {
	activity.removeDialog(3);
	Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
}

}
