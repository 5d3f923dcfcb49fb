/*
 * Handles fetched track info for an item by closing dialog 3, filling the activity's info fields
 * from the item and the TrackInfo, marking info as loaded, refreshing favorites and playlist
 * actions, and then showing dialog 2.
 */
package com.soltazo.animals;

final class Audioplayer_Activity$17 implements InfoCallback {
    final AudioItem item;
    final Audioplayer_Activity activity;

    Audioplayer_Activity$17(Audioplayer_Activity activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        this.activity.showPlaybackMessage();
        this.activity.infoTitle = this.item.title;
        // A null TrackInfo leaves artist, album and year as empty strings instead of null, and the
        // comment field is cleared in both cases.
        if (trackInfo != null) {
            this.activity.infoArtist = trackInfo.artist;
            this.activity.infoAlbum = trackInfo.album;
            this.activity.infoYear = trackInfo.year;
        } else {
            this.activity.infoArtist = "";
            this.activity.infoAlbum = "";
            this.activity.infoYear = "";
        }
        this.activity.infoComment = "";
        this.activity.infoLocation = this.item.location;
        this.activity.updateFavoriteItemHighlight();
        this.activity.infoLoaded = true;
        this.activity.updatePlaylistActions();
        this.activity.showDialog(2);
    }
}
