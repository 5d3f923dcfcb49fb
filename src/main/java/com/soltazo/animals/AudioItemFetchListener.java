/*
 * Relays one AudioItem's fetch back to the activity. Status codes -3 and -1 store their message as
 * the activity's last fetch error, and the result goes to onAudioFetched along with the item.
 */
package com.soltazo.animals;

final class AudioItemFetchListener implements AudioFetcher.FetchListener {
    final Audioplayer_1604083845_6d6e9e587d activity;
    private final AudioItem item;

    AudioItemFetchListener(Audioplayer_1604083845_6d6e9e587d activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onStatus(String message, int code) {
        if (code == -3 || code == -1) {
            this.activity.lastFetchError = message;
        }
    }

    @Override
    public final void onResult(AudioResult fetchResult) {
        this.activity.onAudioFetched(this.item, fetchResult);
    }
}
