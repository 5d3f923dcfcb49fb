/*
 * Fills the activity's track-info fields for one audio item from a loaded TrackInfo, then shows
 * dialog 2.
 */
package com.soltazo.animals;

final class TrackInfoCallback implements InfoCallback {
    final Audioplayer_1604083832_8f7bcbfdd3 activity;
    final AudioItem item;

    TrackInfoCallback(Audioplayer_1604083832_8f7bcbfdd3 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onInfoLoaded(TrackInfo trackInfo) {
        // The lookup is stopped before any field is written and reset only after trackInfoReady is
        // set.
        this.activity.removeDialog(3);
        Audioplayer_1604083832_8f7bcbfdd3.stopTrackLookup(this.activity);
        this.activity.infoTitle = this.item.title;
        // A null TrackInfo leaves artist, album and year blank; title and description come from
        // the item in both cases.
        if (null != trackInfo) {
            this.activity.infoArtist = trackInfo.artist;
            this.activity.infoAlbum = trackInfo.album;
            this.activity.infoYear = trackInfo.year;
        } else {
            this.activity.infoArtist = "";
            this.activity.infoAlbum = "";
            this.activity.infoYear = "";
        }
        this.activity.infoComment = "";
        this.activity.infoDescription = this.item.description;
        Audioplayer_1604083832_8f7bcbfdd3.updateTrackInfo(this.activity);
        this.activity.trackInfoReady = true;
        Audioplayer_1604083832_8f7bcbfdd3.resetTrackLookup(this.activity);
        this.activity.showDialog(2);
    }
}
