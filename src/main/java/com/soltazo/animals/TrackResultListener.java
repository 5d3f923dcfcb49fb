/*
 * Passes lookup results for one AudioItem to the owner's showLookupResult and records an error
 * message for the owner only for certain statuses.
 */
package com.soltazo.animals;

final class TrackResultListener implements LookupService.ResultListener {

    final Audioplayer_1604083833_4bfdbbf37b owner;
    final AudioItem item;

    TrackResultListener(Audioplayer_1604083833_4bfdbbf37b audioPlayerActivity, AudioItem track) {
        owner = audioPlayerActivity;
        item = track;
    }

    @Override
    public void onResult(AudioResult result) {
        owner.showLookupResult(item, result);
    }

    @Override
    public void onError(String message, int status) {
        
        // Messages are kept only for statuses -3 and -1; errors with any other status are dropped.
        if (status == -3 || status == -1) {
            owner.lookupError = message;
        }
    }
}
