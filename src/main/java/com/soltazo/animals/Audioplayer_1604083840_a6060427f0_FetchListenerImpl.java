/*
 * Passes a fetch result for one AudioItem on to the activity's validateAndStart.
 */
package com.soltazo.animals;

final class Audioplayer_1604083840_a6060427f0_FetchListenerImpl implements AudioResultFetcher.FetchListener {
	final Audioplayer_1604083840_a6060427f0 outer;
	final AudioItem  item;

	Audioplayer_1604083840_a6060427f0_FetchListenerImpl(final Audioplayer_1604083840_a6060427f0 outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onError(final String msg, final int code) {
		// Only codes -3 and -1 record their message in fetchErrorMessage; every other error code
		// is ignored here.
		if((-3 == code) || (-1 == code)) {
			this.outer.fetchErrorMessage = msg;
		}
	}

	@Override
	public final void onResult(final AudioResult result) {
		this.outer.validateAndStart(this.item, result);
	}
}
