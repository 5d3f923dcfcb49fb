package com.soltazo.animals;

/**
 * A class to respond to the result of fetching an audio item
 */
final class AudioplayerActivity$16 implements AudioFetcher.FetchListener
{
	final AudioplayerActivity owner;
	final AudioItem item;

	AudioplayerActivity$16(AudioplayerActivity owner,
		AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(final AudioResult result)
	{
		owner.validateAndStart(item, result);
	}

	@Override
	public final void onError(final String song, final int errorCode)
	{
		// Only error codes -3 and -1 record the song as the last failure; all other codes are
		// ignored.
		if (errorCode == -3 || errorCode == -1)
		{
			owner.lastFailedSong = song;
		}
	}
}
