/*
 * Relays the outcome of one audio fetch to the player that requested it: a completed result goes
 * to the owner together with its item, while failures only record a message.
 */
package com.soltazo.animals;

final class AudioFetchListener implements AudioSource.FetchListener {
	final Audioplayer_1604083844_48c5987ab0 owner;
	final AudioItem item;

	AudioFetchListener(Audioplayer_1604083844_48c5987ab0 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void fetchComplete(AudioResult result) {
		// The item travels back with the result so the owner knows which request this answers.
		owner.onAudioFetched(item, result);
	}
	
	@Override
	public final void fetchFailed(String error, int status) {
		// The message is kept only for these two failure codes
		if (status == -3
				|| status == -1) {
			// Any other status is ignored, and a failure never calls back into the owner.
			owner.lastFetchError = error;
		}
	}

}
