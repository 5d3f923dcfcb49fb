/*
 * Shows dialog 2 for an AudioItem using only the item's title and description, with artist, album,
 * year and comment left blank, as AudioItemInfoCallback does for a null track.
 */
package com.soltazo.animals;

final class AudioItemRefreshRunnable implements Runnable {
    final Audioplayer_1604083845_6d6e9e587d activity;
    private final AudioItem item;

    AudioItemRefreshRunnable(Audioplayer_1604083845_6d6e9e587d activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.dismissLoading();
        // Unlike AudioItemInfoCallback, this refreshes the views before the fields are set and
        // before showingTrackInfo becomes true.
        this.activity.refreshTrackViews();
        this.activity.infoTitle = this.item.title;
        this.activity.infoArtist = "";
        this.activity.infoAlbum = "";
        this.activity.infoYear = "";
        this.activity.infoComment = "";
        this.activity.infoDescription = this.item.description;
        this.activity.updateTrackInfo();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
