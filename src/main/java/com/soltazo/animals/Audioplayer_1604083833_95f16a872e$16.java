/*
 * Passes each fetch result, with the item this listener was created for, to
 * owner.validateAndStart, and stores a status message in owner.lastFetchMessage only for codes -3
 * and -1; messages with other codes are dropped.
 */
package com.soltazo.animals;

final class Audioplayer_1604083833_95f16a872e$16 implements AudioFetcher.FetchListener {
    Audioplayer_1604083833_95f16a872e$16(Audioplayer_1604083833_95f16a872e owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(AudioResult audioresult) {
        owner.validateAndStart(item, audioresult);
    }
    
    @Override
    public final void onStatus(String message, int code) {
        if (code == -3 || code == -1)
            owner.lastFetchMessage = message;
    }
    
    final Audioplayer_1604083833_95f16a872e owner;
    final AudioItem item;
}
