/*
 * Forwards a lookup result for one audio item to the activity's onTrackLookupResult.
 */
package com.soltazo.animals;

final class TrackLookupListener implements LookupService.ResultListener {
    final Audioplayer_1604083832_8f7bcbfdd3 activity;
    final AudioItem item;

    TrackLookupListener(Audioplayer_1604083832_8f7bcbfdd3 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(TrackInfo2 trackInfo2) {
        Audioplayer_1604083832_8f7bcbfdd3.onTrackLookupResult(this.activity, this.item, trackInfo2);
    }

    @Override
    public final void onError(String string, int n) {
        // Only codes -3 and -1 keep the message in lookupErrorMessage; any other code is ignored
        // here.
        if (-3 == n || -1 == n) {
            this.activity.lookupErrorMessage = string;
        }
    }
}
