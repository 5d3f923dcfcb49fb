/*
 * Passes the result of an audio fetch for one item back to the player. Success shows the item's
 * title info; error codes -3 and -1 store the message on the player, and other codes are ignored.
 */
package com.soltazo.animals;

final class ItemFetchListener implements AudioSource.FetchListener {
	final Audioplayer_1604083844_61def655f8 outer;
	final AudioItem item;

	ItemFetchListener(Audioplayer_1604083844_61def655f8 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onFetched(AudioResult result) {
		outer.displayTitleInfo(item, result);
	}

	@Override
	public final void onError(String message, int errorCode) {
		if (errorCode == -3 || errorCode == -1) {
			outer.lastErrorMessage = message;
	    }
	}
}
