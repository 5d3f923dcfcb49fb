/*
 * Fills the outer object's info fields from a TrackInfo result for one AudioItem, then refreshes
 * the favourite highlight and the playlist actions. It removes dialog 3 first and shows dialog 2
 * last.
 */
package com.soltazo.animals;

final class Audioplayer_1604083843_94614303a2$17 implements
                InfoCallback {
    final Audioplayer_1604083843_94614303a2 outer;
    final AudioItem item;

    Audioplayer_1604083843_94614303a2$17(final Audioplayer_1604083843_94614303a2 activity,
                                         final AudioItem audioItem) {
        this.outer = activity;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(final TrackInfo result) {
        this.outer.removeDialog(3);
        this.outer.showPlaybackMessage();

        this.outer.infoTitle = this.item.title;
        if (result != null) {
            this.outer.infoArtist = result.artist;
            this.outer.infoAlbum = result.album;
            this.outer.infoCopyright = result.copyright;
        } else {
            this.outer.infoArtist = "";
            this.outer.infoAlbum = "";
            this.outer.infoCopyright = "";
        }
        this.outer.infoComment = "";
        this.outer.infoDescription = this.item.description;
        this.outer.updateFavoriteItemHighlight();
        this.outer.showingTrackInfo = true;

        this.outer.updatePlaylistActions();
        this.outer.showDialog(2);
    }
}
