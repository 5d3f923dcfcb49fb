/*
 * Fetch listener tied to one player and item: the fetched result goes to the player's
 * validateAndStart, and a status of -3 or -1 stores the reported url in lastStreamUrl, while other
 * codes are ignored.
 */
package com.soltazo.animals;

final class Audioplayer_1604083843_6a9d315102$16 implements AudioSourceFetcher.FetchListener
{
	final AudioItem item;
	final Audioplayer_1604083843_6a9d315102 player;
	
	Audioplayer_1604083843_6a9d315102$16(Audioplayer_1604083843_6a9d315102 player, AudioItem item)
	{
		this.player = player;
		this.item = item;
	}

	@Override
	public final void onFetchResult(AudioResult audioresult)
	{
		
		player.validateAndStart(item, audioresult);
	}

	@Override
	public final void onFetchStatus(String url, int resultCode)
	{
		if (resultCode == -3 || resultCode == -1)
		{ 
			player.lastStreamUrl = url;
		}
	}
}
