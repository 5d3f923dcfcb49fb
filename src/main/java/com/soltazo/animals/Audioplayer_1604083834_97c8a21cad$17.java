/*
 * Fills the player's track fields when info for one AudioItem arrives, then shows dialog 2 after
 * removing dialog 3. Name and path always come from the item, while artist, album and genre come
 * from trackInfo, or become empty strings when it is null.
 */
package com.soltazo.animals;

final class Audioplayer_1604083834_97c8a21cad$17 implements InfoCallback {
    final Audioplayer_1604083834_97c8a21cad player;
    final AudioItem item;
    
    Audioplayer_1604083834_97c8a21cad$17(final Audioplayer_1604083834_97c8a21cad player, final AudioItem item) {
        this.player = player;
        this.item = item;
    }
    
    @Override
    public final void onInfoLoaded(final TrackInfo trackInfo) {
        this.player.removeDialog(3);
        this.player.cancelInfoLoadTimer();
        this.player.itemName = this.item.name;
        if (trackInfo != null) {
            this.player.artist = trackInfo.artist;
            this.player.album = trackInfo.album;
            this.player.genre = trackInfo.genre;
        }
        else {
            this.player.artist = "";
            this.player.album = "";
            this.player.genre = "";
        }
        this.player.extra = "";
        this.player.itemPath = this.item.path;
        // Runs after all the fields are assigned, so the text it builds uses this item's values.
        this.player.setInfoText();
        this.player.infoLoaded = true;
        this.player.cancelAudioResolveTimer();
        this.player.showDialog(2);
    }
}
