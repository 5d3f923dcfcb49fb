package com.soltazo.animals;

import android.widget.Toast;

/**
 * A class to report that track info could not be retrieved
 */
final class AudioplayerActivity$19 implements Runnable
{
	final AudioplayerActivity owner;

	AudioplayerActivity$19(AudioplayerActivity owner)
	{
		this.owner = owner;
	}

	@Override
	public final void run()
	{
		// Dialog 3 is removed before the toast so it does not stay on screen after the failure.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG).show();
	}
}
