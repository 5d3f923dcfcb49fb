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
        // Codes -3 and -1 store the message for later display; other codes are ignored.
        if (code == -3 || code == -1) {
            this.activity.errorMessage = message;
        }
    }

    Audioplayer$16(final Audioplayer activity, final AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }
}
