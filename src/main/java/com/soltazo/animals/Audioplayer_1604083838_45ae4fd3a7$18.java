/*
 * Fills the player's info fields from the AudioItem alone, clearing artist, album, year and
 * comment, then flags track info as showing and replaces dialog 3 with dialog 2.
 */
package com.soltazo.animals;

final class Audioplayer_1604083838_45ae4fd3a7$18 implements Runnable {
    private final AudioItem item;
    private final Audioplayer_1604083838_45ae4fd3a7 player;

    Audioplayer_1604083838_45ae4fd3a7$18(Audioplayer_1604083838_45ae4fd3a7 outer, AudioItem item) {
        this.player = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        this.player.removeDialog(3);
        this.player.showPlaybackMessage();
        // Here the playlist actions are updated before the info fields and the showing flag are
        // set, whereas the TrackInfo callback updates them after.
        this.player.updatePlaylistActions();
        this.player.infoTitle = this.item.title;
        this.player.infoArtist = "";
        this.player.infoAlbum = "";
        this.player.infoYear = "";
        this.player.infoComment = "";
        this.player.infoDescription = this.item.description;
        this.player.updateFavoriteItemHighlight();
        this.player.showingTrackInfo = true;
        this.player.showDialog(2);
    }
}
