/*
 * Passes one audio fetch back to the activity: a result goes to handleAudioResult with the
 * captured item, and a message with code -3 or -1 is stored as the activity's fetch error.
 */
package com.soltazo.animals;

final class AudioplayerActivity$16 implements AudioFetcher.FetchListener {
    final AudioplayerActivity activity;
    final AudioItem item;

    AudioplayerActivity$16(AudioplayerActivity audioplayer, AudioItem audioItem) {
        this.activity = audioplayer;
        this.item = audioItem;
    }

    @Override
    public final void onResult(AudioResult audioResult) {
        activity.handleAudioResult(item, audioResult);
    }

    @Override
    public final void onMessage(String message, int code) {
        if (code == -3 || code == -1) {
            activity.fetchErrorMessage = message;
        }
    }
}
