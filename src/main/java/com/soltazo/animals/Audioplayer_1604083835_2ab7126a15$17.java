/*
 * Handles arriving track info for one AudioItem: it closes dialog 3, stops the fetch, fills the
 * activity's track info fields from the item and the result, and opens dialog 2.
 */
package com.soltazo.animals;

final class Audioplayer_1604083835_2ab7126a15$17 implements InfoCallback {
    private Audioplayer_1604083835_2ab7126a15 activity;
    private AudioItem item;

    Audioplayer_1604083835_2ab7126a15$17(Audioplayer_1604083835_2ab7126a15 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void onTrackInfo(TrackInfo trackinfo) {
        this.activity.removeDialog(3);
        this.activity.cancelTrackInfoFetch();
        this.activity.trackInfoTitle = this.item.title;
        // A null result leaves artist, album and year empty, while title and description always
        // come from the item.
        if(trackinfo != null) {
            this.activity.trackInfoArtist = trackinfo.artist;
            this.activity.trackInfoAlbum = trackinfo.album;
            this.activity.trackInfoYear = trackinfo.year;
        }
        else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }

        // The comment is always cleared, because TrackInfo supplies no comment here.
        this.activity.trackInfoComment = "";
        this.activity.trackInfoDescription = this.item.description;
        // The fields are filled before the views are updated and before the dialog is prepared and
        // shown, so dialog 2 opens with the new values.
        this.activity.updateTrackInfoViews();
        this.activity.showingTrackInfo = true;
        this.activity.prepareTrackInfoDialog();
        this.activity.showDialog(2);
    }
}
