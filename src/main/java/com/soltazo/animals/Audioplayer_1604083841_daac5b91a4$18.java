package com.soltazo.animals;

final class Audioplayer_1604083841_daac5b91a4$18 implements Runnable {

    final Audioplayer_1604083841_daac5b91a4 this$0;
    final AudioItem val$item;

    Audioplayer_1604083841_daac5b91a4$18(Audioplayer_1604083841_daac5b91a4 this$0, AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }

    /**
     * Opens the info dialog with only the title and source, and empty artist, album, details and
     * note.
     */
    @Override
    public final void run() {
        /* close "getting track info" dialog */
        this.this$0.removeDialog(3);
        Audioplayer_1604083841_daac5b91a4.access$5300(this.this$0);

        Audioplayer_1604083841_daac5b91a4.access$5500(this.this$0);

        this.this$0.infoTitle = this.val$item.title;
        this.this$0.infoArtist = "";
        this.this$0.infoAlbum = "";
        this.this$0.infoDetails = "";
        this.this$0.infoNote = "";
        this.this$0.infoSource = this.val$item.source;

        Audioplayer_1604083841_daac5b91a4.access$5100(this.this$0);
        this.this$0.infoShown = true;
        this.this$0.showDialog(2);
    }
}
