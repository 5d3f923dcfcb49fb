/*
 * Fills the activity's track-info fields from the audio item alone, leaving artist, album, year
 * and comment blank, then shows dialog 2.
 */
package com.soltazo.animals;

final class TrackInfoFallback implements Runnable {
    final Audioplayer_1604083832_8f7bcbfdd3 activity;
    final AudioItem item;

    TrackInfoFallback(Audioplayer_1604083832_8f7bcbfdd3 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        // Unlike TrackInfoCallback, this stops and resets the lookup before writing any field and
        // uses no lookup data.
        this.activity.removeDialog(3);
        Audioplayer_1604083832_8f7bcbfdd3.stopTrackLookup(this.activity);
        Audioplayer_1604083832_8f7bcbfdd3.resetTrackLookup(this.activity);
        this.activity.infoTitle = this.item.title;
        this.activity.infoArtist = "";
        this.activity.infoAlbum = "";
        this.activity.infoYear = "";
        this.activity.infoComment = "";
        this.activity.infoDescription = this.item.description;
        Audioplayer_1604083832_8f7bcbfdd3.updateTrackInfo(this.activity);
        this.activity.trackInfoReady = true;
        this.activity.showDialog(2);
    }
}
