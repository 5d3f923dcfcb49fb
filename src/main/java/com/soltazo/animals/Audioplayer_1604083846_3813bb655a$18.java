/*
 * Fills the activity's info fields from the item alone, with artist, album, duration and comment
 * left blank, then shows dialog 2. Unlike the info callback, it updates the playlist actions
 * before the fields are set.
 */
package com.soltazo.animals;

final class Audioplayer_1604083846_3813bb655a$18 implements Runnable {
    final Audioplayer_1604083846_3813bb655a activity;
    final AudioItem item;

    Audioplayer_1604083846_3813bb655a$18(Audioplayer_1604083846_3813bb655a activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.showPlaybackMessage();
        this.activity.updatePlaylistActions();
        this.activity.infoTitle = this.item.title;
        this.activity.infoArtist = "";
        this.activity.infoAlbum = "";
        this.activity.infoDuration = "";
        this.activity.infoComment = "";
        this.activity.infoDescription = this.item.description;
        this.activity.updateFavoriteItemHighlight();
        this.activity.infoDialogRequested = true;
        this.activity.showDialog(2);
    }
}
