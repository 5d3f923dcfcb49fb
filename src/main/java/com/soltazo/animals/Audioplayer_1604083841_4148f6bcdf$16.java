package com.soltazo.animals;

// Passes the outcome of fetching an audio item on to the player activity.
final class TrackFetchListener implements AudioSource.FetchListener {
	final Audioplayer_1604083841_4148f6bcdf activity;
	final AudioItem item;

	TrackFetchListener(Audioplayer_1604083841_4148f6bcdf activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onResult(final AudioResult result) {
		activity.handleFetchResult(item, result);
	}

	/**
	 * Other status numbers leave the last kept message unchanged.
	 */
	@Override
	public final void onStatus(String statusMessage, int number) {
		// Only the messages of statuses -3 and -1 are kept.
		if (number == -3 ||
				number == -1)
			activity.fetchStatusMessage = statusMessage;
	}
}
