package com.soltazo.animals;

final class Audioplayer_1604083842_ced91f5625$16 implements AudioSource.FetchListener
{
	final Audioplayer_1604083842_ced91f5625 player;
	final AudioItem item;

	Audioplayer_1604083842_ced91f5625$16(Audioplayer_1604083842_ced91f5625 player, AudioItem item)
	{
		this.player = player;
		this.item = item;
	}

	@Override
	public final void onResult(AudioResult audioResult)
	{
		// The call forwards the result to the player together with the item captured for
		// this fetch.
		player.validateAndStart(item, audioResult);
	}

	@Override
	public final void onMessage(String message, int code)
	{
		// Only the messages of the codes -3 and -1 are kept
		if (code == -3 || code == -1)
		{
			player.errorMessage = message;
		}
	}
}
