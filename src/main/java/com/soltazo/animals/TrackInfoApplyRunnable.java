/*
 * Shows the player's track-info dialog 2 built only from the audio item: it closes dialog 3 and
 * the progress indicator, keeps the item's title and file name, blanks artist, album, year and
 * comment, and sets showingTrackInfo.
 */
package com.soltazo.animals;

final class TrackInfoApplyRunnable implements Runnable {
    final AudioItem item;
    final Audioplayer_1604083839_288c52165f player;

    TrackInfoApplyRunnable(Audioplayer_1604083839_288c52165f player, AudioItem audioItem) {
        this.player = player;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.player.removeDialog(3);
        this.player.hideTrackInfoProgress();
        this.player.prepareTrackInfoDialog();
        this.player.infoTitle = this.item.title;
        this.player.infoArtist = "";
        this.player.infoAlbum = "";
        this.player.infoYear = "";
        this.player.infoComment = "";
        this.player.infoFileName = this.item.fileName;
        this.player.refreshTrackInfo();
        this.player.showingTrackInfo = true;
        this.player.showDialog(2);
    }
}
