/*
 * Relays audio fetch callbacks for one item to its activity: a result goes to validateAndStart,
 * and status text with code -3 or -1 is kept as fetchErrorMessage.
 */
package com.soltazo.animals;

final class Audioplayer_Activity$16 implements AudioFetcher.FetchListener {
	
	final Audioplayer_Activity audioplayer;
	final AudioItem item;

	Audioplayer_Activity$16(Audioplayer_Activity audioplayer, AudioItem item) {
		this.audioplayer = audioplayer;
		this.item = item;
	}

	@Override
	public final void onResult(AudioResult audioResult) {
		audioplayer.validateAndStart(item, audioResult);
	}

	@Override
	public final void onStatus(String status, int resId) {
		switch (resId) {
			case -3:
			case -1:
				audioplayer.fetchErrorMessage = status;
				break;
		}
	}

}
