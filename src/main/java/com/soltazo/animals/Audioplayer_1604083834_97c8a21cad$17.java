package com.soltazo.animals;

/**
 * Fills the player's info fields from the loaded track info, then swaps dialog 3 for dialog 2.
 */
final class Audioplayer_1604083834_97c8a21cad$17 implements InfoCallback {
    final Audioplayer_1604083834_97c8a21cad this$0;
    final AudioItem val$item;
    
    Audioplayer_1604083834_97c8a21cad$17(final Audioplayer_1604083834_97c8a21cad this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public final void onInfoLoaded(final TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        this.this$0.cancelInfoLoadTimer();
        this.this$0.itemName = this.val$item.name;
        if (trackInfo != null) {
            this.this$0.artist = trackInfo.artist;
            this.this$0.album = trackInfo.album;
            this.this$0.genre = trackInfo.genre;
        }
        else {
            this.this$0.artist = "";
            this.this$0.album = "";
            this.this$0.genre = "";
        }
        this.this$0.extra = "";
        this.this$0.itemPath = this.val$item.path;
        this.this$0.setInfoText();
        // infoLoaded is set only after setInfoText has run with the new values.
        this.this$0.infoLoaded = true;
        this.this$0.cancelAudioResolveTimer();
        this.this$0.showDialog(2);
    }
}
