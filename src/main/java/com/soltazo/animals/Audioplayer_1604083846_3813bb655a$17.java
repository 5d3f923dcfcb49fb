package com.soltazo.animals;

/**
 * Fills the info fields for one item from the fetched track info, then shows dialog 2 after
 * closing dialog 3.
 */
final class Audioplayer_1604083846_3813bb655a$17 implements InfoCallback {
    final Audioplayer_1604083846_3813bb655a this$0;
    final AudioItem item;

    Audioplayer_1604083846_3813bb655a$17(Audioplayer_1604083846_3813bb655a this$1, AudioItem audioItem) {
        this.this$0 = this$1;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.this$0.removeDialog(3);
        Audioplayer_1604083846_3813bb655a.access$5300(this.this$0);
        this.this$0.infoTitle = this.item.title;
        // With no track info, artist, album and duration are set to empty strings so no values
        // from an earlier item remain.
        if (info != null) {
            this.this$0.infoArtist = info.artist;
            this.this$0.infoAlbum = info.album;
            this.this$0.infoDuration = info.duration;
        } else {
            this.this$0.infoArtist = "";
            this.this$0.infoAlbum = "";
            this.this$0.infoDuration = "";
        }
        this.this$0.infoComment = "";
        this.this$0.infoDescription = this.item.description;
        Audioplayer_1604083846_3813bb655a.access$5100(this.this$0);
        this.this$0.infoDialogRequested = true;
        Audioplayer_1604083846_3813bb655a.access$5500(this.this$0);
        this.this$0.showDialog(2);
    }
}
