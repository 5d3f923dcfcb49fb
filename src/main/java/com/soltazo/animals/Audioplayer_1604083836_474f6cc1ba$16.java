/*
 * Passes the fetched result for one audio item, together with that item, to the owner's
 * validateAndStart, and keeps source messages for selected codes.
 */
package com.soltazo.animals;

final class Audioplayer_1604083836_474f6cc1ba$16 implements AudioSource.FetchListener {
	Audioplayer_1604083836_474f6cc1ba$16(final Audioplayer_1604083836_474f6cc1ba owner,
			final AudioItem audioItem) {
		this.owner = owner;
		this.audioItem = audioItem;
	}

	@Override
	public final void onResult(final AudioResult audioResult) {
		owner.validateAndStart(audioItem, audioResult);
	}

	@Override
	public final void onMessage(String message, int result) {
		// Only result codes -3 and -1 store the message in lastErrorMessage; other codes are
		// ignored.
		if (result == -3 || result == -1) {
			owner.lastErrorMessage = message;
		}
	}

	private final Audioplayer_1604083836_474f6cc1ba owner;
	final AudioItem audioItem;
}
