/*
 * Shows the same info dialog as the track-info callback but with no fetched metadata: title and
 * path come from the item and every other info field is emptied.
 */
package com.soltazo.animals;

final class Audioplayer_1604083847_3b4ca18739$18 implements Runnable {
    final Audioplayer_1604083847_3b4ca18739 activity;
    final AudioItem audioItem;

    Audioplayer_1604083847_3b4ca18739$18(Audioplayer_1604083847_3b4ca18739 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.showPlaybackMessage();
        // Unlike the callback, this runs before the info fields and trackInfoShown are set, so any
        // of them it reads still hold earlier values.
        this.activity.updatePlaylistActions();
        this.activity.infoTitle = this.audioItem.title;
        this.activity.infoArtist = "";
        this.activity.infoAlbum = "";
        this.activity.infoGenre = "";
        this.activity.infoComment = "";
        this.activity.infoPath = this.audioItem.path;
        this.activity.updateFavoriteItemHighlight();
        this.activity.trackInfoShown = true;
        this.activity.showDialog(2);
    }
}
