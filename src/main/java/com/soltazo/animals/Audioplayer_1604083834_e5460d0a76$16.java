/*
 * Hands a fetch result for one captured item to the player's validateAndStart; a fetch error
 * changes the player only for some codes.
 */
package com.soltazo.animals;

final class Audioplayer_1604083834_e5460d0a76$16 implements AudioFetcher.FetchListener {
	final Audioplayer_1604083834_e5460d0a76 player;
	final AudioItem item;

	Audioplayer_1604083834_e5460d0a76$16(Audioplayer_1604083834_e5460d0a76 audioplayer,
			AudioItem item) {
		player = audioplayer;
		this.item = item;
	}

	@Override
	public final void onResult(AudioResult result) {
		player.validateAndStart(item, result);
	}

	@Override
	public final void onError(String message, int code) {
		// Any other error code leaves fetchError unchanged.
		if(code == -3 || code == -1)
			player.fetchError = message;
	}
}
