/*
 * When track info arrives for an item, removes dialog 3, fills the activity's info fields from the
 * item and the info, then shows dialog 2.
 */
package com.soltazo.animals;

final class Audioplayer_1604083847_3b4ca18739$17 implements InfoCallback {
    final Audioplayer_1604083847_3b4ca18739 activity;
    final AudioItem audioItem;

    Audioplayer_1604083847_3b4ca18739$17(Audioplayer_1604083847_3b4ca18739 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.activity.removeDialog(3);
        this.activity.showPlaybackMessage();
        this.activity.infoTitle = this.audioItem.title;
        // A null info still leads to the dialog, with artist, album and genre set to empty strings
        // rather than left over from an earlier track.
        if (info != null) {
            this.activity.infoArtist = info.artist;
            this.activity.infoAlbum = info.album;
            this.activity.infoGenre = info.genre;
        } else {
            this.activity.infoArtist = "";
            this.activity.infoAlbum = "";
            this.activity.infoGenre = "";
        }
        this.activity.infoComment = "";
        this.activity.infoPath = this.audioItem.path;
        this.activity.updateFavoriteItemHighlight();
        // The flag and every info field are set before updatePlaylistActions and showDialog run,
        // so both see this track's values.
        this.activity.trackInfoShown = true;
        this.activity.updatePlaylistActions();
        this.activity.showDialog(2);
    }
}
