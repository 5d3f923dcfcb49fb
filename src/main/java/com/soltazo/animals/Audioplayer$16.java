package com.soltazo.animals;

/**
 * Callback that starts the item once fetching finishes.
 */
final class Audioplayer$16 implements AudioFetcher.FetchListener {
    final AudioItem item;
    final Audioplayer activity;

    @Override
    public final void onResult(final AudioResult result) {
        this.activity.validateAndStart(this.item, result);
    }

    @Override
    public final void onStatus(final String message, final int code) {
        // A refused or failed fetch stores the message for later display; other codes are ignored.
        if (code == AudioFetcher.REFUSED || code == AudioFetcher.FAILED) {
            this.activity.errorMessage = message;
        }
    }

    Audioplayer$16(final Audioplayer activity, final AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }
}
