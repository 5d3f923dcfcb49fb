package com.soltazo.animals;

import android.widget.Toast;

final class Audioplayer_1604083842_ced91f5625$19 implements Runnable
{
	final Audioplayer_1604083842_ced91f5625 this$0;

	Audioplayer_1604083842_ced91f5625$19(Audioplayer_1604083842_ced91f5625 player)
	{
		this$0 = player;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		// The duration value 1 equals Toast.LENGTH_LONG.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
