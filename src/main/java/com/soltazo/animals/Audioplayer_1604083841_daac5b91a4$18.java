/*
 * Runnable that shows dialog 2 for an item without track details: it closes dialog 3, fills the
 * title and source from the item and sets every other info field to an empty string.
 */
package com.soltazo.animals;

final class Audioplayer_1604083841_daac5b91a4$18 implements Runnable {

    final Audioplayer_1604083841_daac5b91a4 activity;
    final AudioItem item;

    Audioplayer_1604083841_daac5b91a4$18(Audioplayer_1604083841_daac5b91a4 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        /* close "getting track info" dialog */
        this.activity.removeDialog(3);
        this.activity.showPlaybackMessage();

        // Unlike the InfoCallback path, this calls updatePlaylistActions before infoShown is set
        // to true, so that update still sees the previous infoShown value.
        this.activity.updatePlaylistActions();

        this.activity.infoTitle = this.item.title;
        this.activity.infoArtist = "";
        this.activity.infoAlbum = "";
        this.activity.infoDetails = "";
        this.activity.infoNote = "";
        this.activity.infoSource = this.item.source;

        this.activity.updateFavoriteItemHighlight();
        this.activity.infoShown = true;
        this.activity.showDialog(2);
    }
}
