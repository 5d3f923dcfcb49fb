/*
 * Forwards fetch callbacks for one audio item to the player: each result goes on together with the
 * item it was requested for, and status messages for codes -3 and -1 become the player's fetch
 * error message.
 */
package com.soltazo.animals;

final class AudioTrackCallback implements AudioFetcher.FetchListener {
    final AudioItem item;
    final Audioplayer_1604083839_288c52165f player;

    AudioTrackCallback(Audioplayer_1604083839_288c52165f player, AudioItem audioItem) {
        this.player = player;
        this.item = audioItem;
    }

    @Override
    public final void onResult(AudioResult audioResult) {
        this.player.onAudioResult(this.item, audioResult);
    }

    @Override
    public final void onStatus(String message, int code) {
        // Only the messages of codes -3 and -1 are kept
        if (code == -3 || code == -1) {
            this.player.fetchErrorMessage = message;
        }
    }
}
