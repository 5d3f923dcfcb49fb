package com.soltazo.animals;

/**
 * Sends fetch events for one AudioItem back to the owning activity.
 */
final class Audioplayer_1604083835_fb4e26521f_FetchCallback implements AudioFetcher.FetchListener {
	private final AudioItem item;
	/*
	 * Keeps a reference to the owning activity and the AudioItem this
	 * callback was created for.
	 */
	
	Audioplayer_1604083835_fb4e26521f_FetchCallback(
			Audioplayer_1604083835_fb4e26521f owningAudioPlayerActivity, AudioItem item) {
		this.owner = owningAudioPlayerActivity;
		this.item = item;
	}

    final Audioplayer_1604083835_fb4e26521f owner;
	/*
	 * Stores the url in the activity when the status is -3 or -1.
	 */
	@Override
	public final void handleConnection(String url, int status) {
		// Only statuses -3 and -1 record the url; all other statuses leave connectionUrl as it
		// was.
		if (status == -3 || status == -1) {
			owner.connectionUrl = url;
		}
	}

	/*
	 * Passes the result on to the activity together with the AudioItem.
	 */
	@Override
	public final void handleResult(AudioResult audioResult) {
		owner.handleAudioResult(item, audioResult);
	}
	
}
