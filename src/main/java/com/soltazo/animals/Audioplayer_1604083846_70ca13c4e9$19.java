package com.soltazo.animals;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast saying the track info could not be obtained.
 */
final class Audioplayer_1604083846_70ca13c4e9$19 implements Runnable {
	final Audioplayer_1604083846_70ca13c4e9 activity;

	Audioplayer_1604083846_70ca13c4e9$19(Audioplayer_1604083846_70ca13c4e9 activity)
	{
		this.activity = activity;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
