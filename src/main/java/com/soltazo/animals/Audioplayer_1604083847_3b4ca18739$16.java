/*
 * Hands each fetch result, with the item it was requested for, to the activity's validateAndStart,
 * and on failure stores the message only for some error codes.
 */
package com.soltazo.animals;

final class Audioplayer_1604083847_3b4ca18739$16 implements AudioFetcher.FetchListener {
    final Audioplayer_1604083847_3b4ca18739 activity;
    final AudioItem audioItem;

    Audioplayer_1604083847_3b4ca18739$16(Audioplayer_1604083847_3b4ca18739 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void onResult(AudioResult result) {
        this.activity.validateAndStart(this.audioItem, result);
    }

    @Override
    public final void onError(String message, int cod) {
        // Any other code is dropped here, so errorMessage keeps whatever value it held before.
        if (cod == -3 || cod == -1) {
            this.activity.errorMessage = message;
        }
    }
}
