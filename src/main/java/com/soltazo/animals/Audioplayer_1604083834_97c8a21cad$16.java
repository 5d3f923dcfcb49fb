/*
 * Receives the fetch outcome for one AudioItem and hands the result back to the player, paired
 * with the item it was created for.
 */
package com.soltazo.animals;

final class Audioplayer_1604083834_97c8a21cad$16 implements AudioSource.FetchListener {
    final Audioplayer_1604083834_97c8a21cad player;
    final AudioItem item;
    
    Audioplayer_1604083834_97c8a21cad$16(final Audioplayer_1604083834_97c8a21cad player, final AudioItem item) {
        this.player = player;
        this.item = item;
    }
    
    @Override
    public final void onResult(final AudioResult audioResult) {
        this.player.onResolveComplete(this.item, audioResult);
    }
    
    @Override
    public final void onStatus(final String message, final int code) {
        // Only codes -3 and -1 store the message in errorStatus; other codes are ignored, and a
        // later message with one of these codes overwrites an earlier one.
        if (code == -3 || code == -1) {
            this.player.errorStatus = message;
        }
    }
}
