package com.soltazo.animals;

/**
 * Shows dialog 2 with only the item's own title and description. The artist, album, year and
 * comment fields are cleared.
 */
final class Audioplayer_1604083838_45ae4fd3a7$18 implements Runnable {
    private final AudioItem val$item;
    private final Audioplayer_1604083838_45ae4fd3a7 this$0;

    Audioplayer_1604083838_45ae4fd3a7$18(Audioplayer_1604083838_45ae4fd3a7 outer, AudioItem item) {
        this.this$0 = outer;
        this.val$item = item;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Audioplayer_1604083838_45ae4fd3a7.access$5300(this.this$0);
        Audioplayer_1604083838_45ae4fd3a7.access$5500(this.this$0);
        this.this$0.infoTitle = this.val$item.title;
        this.this$0.infoArtist = "";
        this.this$0.infoAlbum = "";
        this.this$0.infoYear = "";
        this.this$0.infoComment = "";
        this.this$0.infoDescription = this.val$item.description;
        Audioplayer_1604083838_45ae4fd3a7.access$5100(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
