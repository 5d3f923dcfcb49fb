/*
 * Connects an AudioSource fetch back to the player: a result goes with its item to
 * validateAndStart, and errors -3 and -1 record the failed action on the player.
 */
package com.soltazo.animals;

final class AudioFetchListener implements AudioSource.FetchListener {

	final AudioplayerActivity player;

	final AudioItem item;

	AudioFetchListener(AudioplayerActivity player,
			AudioItem item) {
		this.player = player;
		this.item = item;
	}

	@Override
	public final void onResult(AudioResult result) {
		player.validateAndStart(item, result);
	}
	
	@Override
    public final void onError(String action, int error) {
		notifyError(action, error);
    }

	private void notifyError(String action, int error) {
		// Every other error code is dropped, leaving errorAction unchanged.
		if (error == -3 || error == -1) {
			player.errorAction = action;
		}
	}
}
