/*
 * Receives TrackInfo for one AudioItem, fills the player's info fields, flags track info as
 * showing, updates the favorite highlight and the playlist actions, then removes dialog 3 and
 * shows dialog 2.
 */
package com.soltazo.animals;

final class Audioplayer_1604083838_45ae4fd3a7$17 implements InfoCallback {
    private final AudioItem item;
    private final Audioplayer_1604083838_45ae4fd3a7 player;

    Audioplayer_1604083838_45ae4fd3a7$17(Audioplayer_1604083838_45ae4fd3a7 outer, AudioItem item) {
        this.player = outer;
        this.item = item;
    }

    @Override
    public final void onInfo(TrackInfo info) {
        this.player.removeDialog(3);
        this.player.showPlaybackMessage();
        this.player.infoTitle = this.item.title;
        // A null TrackInfo sets artist, album and year to empty strings, so values from a previous
        // track are not kept; title and description always come from the item.
        if (info != null) {
            this.player.infoArtist = info.artist;
            this.player.infoAlbum = info.album;
            this.player.infoYear = info.year;
        } else {
            this.player.infoArtist = "";
            this.player.infoAlbum = "";
            this.player.infoYear = "";
        }

        this.player.infoComment = "";
        this.player.infoDescription = this.item.description;
        this.player.updateFavoriteItemHighlight();
        this.player.showingTrackInfo = true;
        this.player.updatePlaylistActions();
        this.player.showDialog(2);
    }
}
