package com.soltazo.animals;

final class Audioplayer_1604083841_daac5b91a4$17 implements InfoCallback {

    final Audioplayer_1604083841_daac5b91a4 this$0;
    final AudioItem val$item;

    Audioplayer_1604083841_daac5b91a4$17(Audioplayer_1604083841_daac5b91a4 this$0, AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }

    /**
     * Runs when track info arrives; a null TrackInfo still opens the info dialog, with empty
     * artist, album and details.
     */
    @Override
    public final void onTrackInfo(TrackInfo ti) {
        /* close "getting track info" dialog */
        this.this$0.removeDialog(3);
        Audioplayer_1604083841_daac5b91a4.access$5300(this.this$0);

        this.this$0.infoTitle = this.val$item.title;
        if (ti != null) {
            this.this$0.infoArtist = ti.artist;
            this.this$0.infoAlbum = ti.album;
            this.this$0.infoDetails = ti.details;
        } else {
            this.this$0.infoArtist = "";
            this.this$0.infoAlbum = "";
            this.this$0.infoDetails = "";
        }
        this.this$0.infoNote = "";
        this.this$0.infoSource = this.val$item.source;

        Audioplayer_1604083841_daac5b91a4.access$5100(this.this$0);
        this.this$0.infoShown = true;
        Audioplayer_1604083841_daac5b91a4.access$5500(this.this$0);

        // The fields are all set before showDialog, so the dialog is built from the new values.
        this.this$0.showDialog(2);
    }
}
