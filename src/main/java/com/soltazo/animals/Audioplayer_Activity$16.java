/*
 * Forwards an audio fetch outcome to the activity: a result goes to validateAndStart with the
 * stored item, and a message is kept in fetchMessage only for codes -3 and -1.
 */
package com.soltazo.animals;

final class Audioplayer_Activity$16 implements AudioSource.FetchListener {
    final AudioItem item;
    final Audioplayer_Activity activity;

    Audioplayer_Activity$16(Audioplayer_Activity activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onResult(AudioResult audioResult) {
        this.activity.validateAndStart(this.item, audioResult);
    }

    @Override
    public final void onMessage(String message, int code) {
        if (code == -3 || code == -1) {
            this.activity.fetchMessage = message;
        }
    }
}
