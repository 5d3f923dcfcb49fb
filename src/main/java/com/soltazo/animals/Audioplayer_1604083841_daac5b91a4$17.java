/*
 * Callback for a track-info lookup on one item. It closes dialog 3, fills the activity's info
 * fields from the returned TrackInfo, or blanks them when none came back, and then shows dialog 2.
 */
package com.soltazo.animals;

final class Audioplayer_1604083841_daac5b91a4$17 implements InfoCallback {

    final Audioplayer_1604083841_daac5b91a4 activity;
    final AudioItem item;

    Audioplayer_1604083841_daac5b91a4$17(Audioplayer_1604083841_daac5b91a4 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo ti) {
        /* close "getting track info" dialog */
        this.activity.removeDialog(3);
        this.activity.showPlaybackMessage();

        this.activity.infoTitle = this.item.title;
        // A null TrackInfo still opens the dialog, with the title and source taken from the item
        // and artist, album and details set to empty strings.
        if (ti != null) {
            this.activity.infoArtist = ti.artist;
            this.activity.infoAlbum = ti.album;
            this.activity.infoDetails = ti.details;
        } else {
            this.activity.infoArtist = "";
            this.activity.infoAlbum = "";
            this.activity.infoDetails = "";
        }
        this.activity.infoNote = "";
        this.activity.infoSource = this.item.source;

        this.activity.updateFavoriteItemHighlight();
        // infoShown is set before updatePlaylistActions and showDialog run, so both see the info
        // as shown.
        this.activity.infoShown = true;
        this.activity.updatePlaylistActions();

        this.activity.showDialog(2);
    }
}
