/*
 * Routes fetch callbacks back to the activity: a result goes to validateAndStart with the item
 * captured at construction, while status reports can only update lastErrorMessage.
 */
package com.soltazo.animals;

final class Audioplayer_1604083846_70ca13c4e9$16 implements AudioSource.FetchListener {
	final Audioplayer_1604083846_70ca13c4e9 activity;
	final AudioItem item;

	Audioplayer_1604083846_70ca13c4e9$16(Audioplayer_1604083846_70ca13c4e9 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onResult(AudioResult result)
	{
		activity.validateAndStart(item, result);
	}

	@Override
	public final void onStatus(String message, int code)
	{
		// keep the message only for status codes -3 and -1
		if ((code == -3) || (code == -1))
			activity.lastErrorMessage = message;
	}
}
