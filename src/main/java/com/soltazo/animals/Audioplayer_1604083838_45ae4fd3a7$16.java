/*
 * Listens for an audio fetch for one AudioItem: the result goes to the player's validateAndStart,
 * and a status message is stored as the player's errorMessage only when the code is -3 or -1;
 * other codes are ignored.
 */
package com.soltazo.animals;

final class Audioplayer_1604083838_45ae4fd3a7$16 implements AudioSource.FetchListener {
    private final AudioItem item;
    private final Audioplayer_1604083838_45ae4fd3a7 player;

    Audioplayer_1604083838_45ae4fd3a7$16(Audioplayer_1604083838_45ae4fd3a7 outer, AudioItem item) {
        this.player = outer;
        this.item = item;
    }

    @Override
    public final void onResult(AudioResult result) {
        this.player.validateAndStart(this.item, result);
    }

    @Override
    public final void onStatus(String message, int code) {
        if (code == -3 || code == -1) {
            this.player.errorMessage = message;
        }

    }
}
