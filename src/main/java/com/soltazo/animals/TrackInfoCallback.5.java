/*
 * Receives fetched track info for one audio item and shows it in the player's dialog 2 after
 * closing dialog 3 and the progress indicator. Title and file name come from the item, and comment
 * stays blank.
 */
package com.soltazo.animals;

final class TrackInfoCallback implements InfoCallback {
    final AudioItem item;
    final Audioplayer_1604083839_288c52165f player;

    TrackInfoCallback(Audioplayer_1604083839_288c52165f player, AudioItem audioItem) {
        this.player = player;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.player.removeDialog(3);
        this.player.hideTrackInfoProgress();
        this.player.infoTitle = this.item.title;
        // A null result blanks artist, album and year instead of failing.
        if (trackInfo != null) {
            this.player.infoArtist = trackInfo.artist;
            this.player.infoAlbum = trackInfo.album;
            this.player.infoYear = trackInfo.year;
        } else {
            this.player.infoArtist = "";
            this.player.infoAlbum = "";
            this.player.infoYear = "";
        }
        this.player.infoComment = "";
        this.player.infoFileName = this.item.fileName;
        this.player.refreshTrackInfo();
        this.player.showingTrackInfo = true;
        // Prepared after the fields are filled and refreshed.
        this.player.prepareTrackInfoDialog();
        this.player.showDialog(2);
    }
}
