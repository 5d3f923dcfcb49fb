/*
 * Fills the activity's track-info fields for one AudioItem when track info arrives, then shows
 * dialog 2 after clearing dialog 3 and the loading indicator.
 */
package com.soltazo.animals;

final class AudioItemInfoCallback implements InfoCallback {
    final Audioplayer_1604083845_6d6e9e587d activity;
    private final AudioItem item;

    AudioItemInfoCallback(Audioplayer_1604083845_6d6e9e587d activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo track) {
        this.activity.removeDialog(3);
        this.activity.dismissLoading();
        this.activity.infoTitle = this.item.title;
        // A null track leaves artist, album and year as empty strings, while title and description
        // always come from the item itself.
        if (track != null) {
            this.activity.infoArtist = track.artist;
            this.activity.infoAlbum = track.album;
            this.activity.infoYear = track.year;
        } else {
            this.activity.infoArtist = "";
            this.activity.infoAlbum = "";
            this.activity.infoYear = "";
        }
        this.activity.infoComment = "";
        this.activity.infoDescription = this.item.description;
        // updateTrackInfo runs only after every field is set, and before showingTrackInfo is
        // raised and the views are refreshed.
        this.activity.updateTrackInfo();
        this.activity.showingTrackInfo = true;
        this.activity.refreshTrackViews();
        this.activity.showDialog(2);
    }
}
