/*
 * Runnable that ends a track info fetch for one AudioItem and opens dialog 2 with only the item's
 * title and description; artist, album, year and comment are left empty.
 */
package com.soltazo.animals;

final class Audioplayer_1604083835_2ab7126a15$18 implements Runnable {
    private Audioplayer_1604083835_2ab7126a15 activity;
    private AudioItem item;

    Audioplayer_1604083835_2ab7126a15$18(Audioplayer_1604083835_2ab7126a15 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void run() {
        // Dialog 3 is closed and the fetch cancelled first, so a late result cannot replace the
        // fields set below.
        this.activity.removeDialog(3);
        this.activity.cancelTrackInfoFetch();
        this.activity.prepareTrackInfoDialog();
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoComment = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.updateTrackInfoViews();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
