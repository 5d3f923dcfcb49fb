package com.soltazo.animals;

/**
 * Shows the track info dialog with only the title and path, leaving the other fields empty.
 */
final class Audioplayer_1604083847_3b4ca18739$18 implements Runnable {
    final Audioplayer_1604083847_3b4ca18739 this$0;
    final /* synthetic */ AudioItem val$audioItem;

    Audioplayer_1604083847_3b4ca18739$18(Audioplayer_1604083847_3b4ca18739 activity, AudioItem audioItem) {
        this.this$0 = activity;
        this.val$audioItem = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Audioplayer_1604083847_3b4ca18739.access$5300(this.this$0);
        Audioplayer_1604083847_3b4ca18739.access$5500(this.this$0);
        this.this$0.infoTitle = this.val$audioItem.title;
        this.this$0.infoArtist = "";
        this.this$0.infoAlbum = "";
        this.this$0.infoGenre = "";
        this.this$0.infoComment = "";
        this.this$0.infoPath = this.val$audioItem.path;
        Audioplayer_1604083847_3b4ca18739.access$5100(this.this$0);
        this.this$0.trackInfoShown = true;
        this.this$0.showDialog(2);
    }
}
