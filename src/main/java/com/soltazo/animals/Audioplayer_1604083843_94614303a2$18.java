package com.soltazo.animals;

final class Audioplayer_1604083843_94614303a2$18 implements Runnable {
    final Audioplayer_1604083843_94614303a2 outer;
    final AudioItem item;

    Audioplayer_1604083843_94614303a2$18(final Audioplayer_1604083843_94614303a2 activity,
                                         final AudioItem audioItem) {
        this.outer = activity;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        this.outer.showPlaybackMessage();

        // Unlike the TrackInfo callback, this refreshes the playlist actions before the info
        // fields are set.
        this.outer.updatePlaylistActions();
        this.outer.infoTitle = this.item.title;
        this.outer.infoArtist = "";
        this.outer.infoAlbum = "";
        this.outer.infoCopyright = "";
        this.outer.infoComment = "";
        this.outer.infoDescription = this.item.description;
        this.outer.updateFavoriteItemHighlight();
        this.outer.showingTrackInfo = true;

        this.outer.showDialog(2);
    }
}
