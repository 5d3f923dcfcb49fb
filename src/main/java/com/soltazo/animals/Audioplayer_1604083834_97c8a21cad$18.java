package com.soltazo.animals;

/**
 * Shows the info dialog with only the item name and path, clearing the other fields, and stops
 * both timers.
 */
final class Audioplayer_1604083834_97c8a21cad$18 implements Runnable {
    final Audioplayer_1604083834_97c8a21cad this$0;
    final AudioItem val$item;
    
    Audioplayer_1604083834_97c8a21cad$18(final Audioplayer_1604083834_97c8a21cad this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.cancelInfoLoadTimer();
        this.this$0.cancelAudioResolveTimer();
        this.this$0.itemName = this.val$item.name;
        this.this$0.artist = "";
        this.this$0.album = "";
        this.this$0.genre = "";
        this.this$0.extra = "";
        this.this$0.itemPath = this.val$item.path;
        this.this$0.setInfoText();
        this.this$0.infoLoaded = true;
        this.this$0.showDialog(2);
    }
}
