/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.soltazo.animals;

import android.widget.Toast;

final class Audioplayer_1604083843_6a9d315102$19 implements Runnable
{
	final Audioplayer_1604083843_6a9d315102 audioplayer;
	
	Audioplayer_1604083843_6a9d315102$19(Audioplayer_1604083843_6a9d315102 audioplayer)
	{
		this.audioplayer = audioplayer;
	}

	@Override
	public final void run()
	{
		audioplayer.removeDialog(3);
		// Toast.makeText needs a thread with a Looper, so this must run on the main thread or a
		// similar one.
		Toast.makeText(audioplayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
