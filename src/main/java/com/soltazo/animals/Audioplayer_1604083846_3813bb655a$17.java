/*
 * Callback that fills the activity's info fields for one item and then shows dialog 2. Title and
 * description come from the item, and artist, album and duration come from the info; the comment
 * is always cleared. Dialog 3 is removed first.
 */
package com.soltazo.animals;

final class Audioplayer_1604083846_3813bb655a$17 implements InfoCallback {
    final Audioplayer_1604083846_3813bb655a activity;
    final AudioItem item;

    Audioplayer_1604083846_3813bb655a$17(Audioplayer_1604083846_3813bb655a activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.activity.removeDialog(3);
        this.activity.showPlaybackMessage();
        this.activity.infoTitle = this.item.title;
        // A null info blanks all three fields, so values from an earlier track are not shown.
        if (info != null) {
            this.activity.infoArtist = info.artist;
            this.activity.infoAlbum = info.album;
            this.activity.infoDuration = info.duration;
        } else {
            this.activity.infoArtist = "";
            this.activity.infoAlbum = "";
            this.activity.infoDuration = "";
        }
        this.activity.infoComment = "";
        this.activity.infoDescription = this.item.description;
        this.activity.updateFavoriteItemHighlight();
        this.activity.infoDialogRequested = true;
        this.activity.updatePlaylistActions();
        this.activity.showDialog(2);
    }
}
