package com.soltazo.animals;

/**
 * Forwards fetch results to the player and remembers the stream URL for some status codes.
 */
final class Audioplayer_1604083843_6a9d315102$16 implements AudioSourceFetcher.FetchListener
{
	final AudioItem val$item;
	final Audioplayer_1604083843_6a9d315102 val$service;
	
	Audioplayer_1604083843_6a9d315102$16(Audioplayer_1604083843_6a9d315102 audioservice1, AudioItem audioitem1)
	{
		val$service = audioservice1;
		val$item = audioitem1;
	}

	@Override
	public final void onFetchResult(AudioResult audioresult)
	{
		
		Audioplayer_1604083843_6a9d315102.access$3300(val$service, val$item, audioresult);
	}

	@Override
	public final void onFetchStatus(String url, int resultCode)
	{
		// Only result codes -3 and -1 record the URL in lastStreamUrl; all other codes are
		// ignored.
		if (resultCode == -3 || resultCode == -1)
		{ 
			val$service.lastStreamUrl = url;
		}
	}
}
