/*
 * Sets the player's fields from the item alone and leaves artist, album, genre and extra empty,
 * the same state the info callback leaves for a null trackInfo. Both timers are cancelled first,
 * and dialog 2 replaces dialog 3.
 */
package com.soltazo.animals;

final class Audioplayer_1604083834_97c8a21cad$18 implements Runnable {
    final Audioplayer_1604083834_97c8a21cad player;
    final AudioItem item;
    
    Audioplayer_1604083834_97c8a21cad$18(final Audioplayer_1604083834_97c8a21cad player, final AudioItem item) {
        this.player = player;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.player.removeDialog(3);
        this.player.cancelInfoLoadTimer();
        this.player.cancelAudioResolveTimer();
        this.player.itemName = this.item.name;
        this.player.artist = "";
        this.player.album = "";
        this.player.genre = "";
        this.player.extra = "";
        this.player.itemPath = this.item.path;
        this.player.setInfoText();
        this.player.infoLoaded = true;
        this.player.showDialog(2);
    }
}
