/*
 * Fetch listener bound to one activity and one item: on success it passes the item and result to
 * validateAndStart; on failure it stores the message only for error codes -3 and -1 and ignores
 * other codes.
 */
package com.soltazo.animals;

final class Audioplayer_1604083846_3813bb655a$16 implements AudioSource.FetchListener {
    final Audioplayer_1604083846_3813bb655a activity;
    final AudioItem item;

    Audioplayer_1604083846_3813bb655a$16(Audioplayer_1604083846_3813bb655a activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onFetched(AudioResult result) {
        this.activity.validateAndStart(this.item, result);
    }

    @Override
    public final void onFetchFailed(String message, int errCode) {
        if (errCode == -3 || errCode == -1) {
            this.activity.fetchErrorMessage = message;
        }
    }
}
