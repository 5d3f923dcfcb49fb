package com.soltazo.animals;

/**
 * Fills the activity's track info fields from the fetched info and shows dialog 2.
 */
final class Audioplayer_1604083847_3b4ca18739$17 implements InfoCallback {
    final Audioplayer_1604083847_3b4ca18739 this$0;
    final /* synthetic */ AudioItem val$audioItem;

    Audioplayer_1604083847_3b4ca18739$17(Audioplayer_1604083847_3b4ca18739 activity, AudioItem audioItem) {
        this.this$0 = activity;
        this.val$audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Dialog 3 is removed before dialog 2 is shown, so the two are never on screen together.
        this.this$0.removeDialog(3);
        Audioplayer_1604083847_3b4ca18739.access$5300(this.this$0);
        this.this$0.infoTitle = this.val$audioItem.title;
        // With no info, artist, album and genre are set to empty strings so nothing stale from a
        // previous track is shown.
        if (info != null) {
            this.this$0.infoArtist = info.artist;
            this.this$0.infoAlbum = info.album;
            this.this$0.infoGenre = info.genre;
        } else {
            this.this$0.infoArtist = "";
            this.this$0.infoAlbum = "";
            this.this$0.infoGenre = "";
        }
        this.this$0.infoComment = "";
        this.this$0.infoPath = this.val$audioItem.path;
        Audioplayer_1604083847_3b4ca18739.access$5100(this.this$0);
        // The flag is set before the dialog is shown, so it is already true when the dialog
        // appears.
        this.this$0.trackInfoShown = true;
        Audioplayer_1604083847_3b4ca18739.access$5500(this.this$0);
        this.this$0.showDialog(2);
    }
}
