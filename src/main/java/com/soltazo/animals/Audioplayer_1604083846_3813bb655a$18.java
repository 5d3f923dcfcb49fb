package com.soltazo.animals;

/**
 * Shows dialog 2 using only the item's title and description, with every other info field cleared,
 * after closing dialog 3.
 */
final class Audioplayer_1604083846_3813bb655a$18 implements Runnable {
    final Audioplayer_1604083846_3813bb655a this$0;
    final AudioItem item;

    Audioplayer_1604083846_3813bb655a$18(Audioplayer_1604083846_3813bb655a this$1, AudioItem audioItem) {
        this.this$0 = this$1;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Audioplayer_1604083846_3813bb655a.access$5300(this.this$0);
        Audioplayer_1604083846_3813bb655a.access$5500(this.this$0);
        this.this$0.infoTitle = this.item.title;
        this.this$0.infoArtist = "";
        this.this$0.infoAlbum = "";
        this.this$0.infoDuration = "";
        this.this$0.infoComment = "";
        this.this$0.infoDescription = this.item.description;
        Audioplayer_1604083846_3813bb655a.access$5100(this.this$0);
        // Set before showDialog, matching the order in the track-info callback.
        this.this$0.infoDialogRequested = true;
        this.this$0.showDialog(2);
    }
}
