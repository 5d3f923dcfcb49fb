package com.soltazo.animals;

/**
 * Closes dialog 3 and fills the track-info fields from the fetched info, then shows dialog 2.
 */
final class Audioplayer_1604083838_45ae4fd3a7$17 implements InfoCallback {
    private final AudioItem val$item;
    private final Audioplayer_1604083838_45ae4fd3a7 this$0;

    Audioplayer_1604083838_45ae4fd3a7$17(Audioplayer_1604083838_45ae4fd3a7 outer, AudioItem item) {
        this.this$0 = outer;
        this.val$item = item;
    }

    @Override
    public final void onInfo(TrackInfo info) {
        this.this$0.removeDialog(3);
        Audioplayer_1604083838_45ae4fd3a7.access$5300(this.this$0);
        this.this$0.infoTitle = this.val$item.title;
        // With no info, the artist, album and year fields are cleared so values from a previously
        // shown track do not appear.
        if (info != null) {
            this.this$0.infoArtist = info.artist;
            this.this$0.infoAlbum = info.album;
            this.this$0.infoYear = info.year;
        } else {
            this.this$0.infoArtist = "";
            this.this$0.infoAlbum = "";
            this.this$0.infoYear = "";
        }

        // The comment field is always cleared, whatever info was fetched.
        this.this$0.infoComment = "";
        this.this$0.infoDescription = this.val$item.description;
        Audioplayer_1604083838_45ae4fd3a7.access$5100(this.this$0);
        this.this$0.showingTrackInfo = true;
        Audioplayer_1604083838_45ae4fd3a7.access$5500(this.this$0);
        this.this$0.showDialog(2);
    }
}
