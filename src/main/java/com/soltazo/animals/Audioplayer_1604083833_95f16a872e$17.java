/*
 * Fills the owner's track-info fields once info for the item arrives, after removing dialog 3 and
 * showing the playback message, and then shows dialog 2. Title and description always come from
 * the item; artist, album and genre come from trackinfo or are blanked when it is null, so values
 * from an earlier track don't remain, and the comment is always cleared.
 */
package com.soltazo.animals;

final class Audioplayer_1604083833_95f16a872e$17 implements InfoCallback {
    Audioplayer_1604083833_95f16a872e$17(Audioplayer_1604083833_95f16a872e owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        owner.removeDialog(3);
        owner.showPlaybackMessage();
        owner.infoTitle = item.title;
        if (trackinfo != null) {
            owner.infoArtist = trackinfo.artist;
            owner.infoAlbum = trackinfo.album;
            owner.infoGenre = trackinfo.genre;
        } else {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoGenre = "";
        }
        owner.infoComment = "";
        owner.infoDescription = item.description;
        owner.updateFavoriteItemHighlight();
        // The loaded flag is set before updatePlaylistActions runs and the dialog opens; the
        // fallback below makes these calls in a different order.
        owner.trackInfoLoaded = true;
        owner.updatePlaylistActions();
        owner.showDialog(2);
    }
    
    final Audioplayer_1604083833_95f16a872e owner;
    final AudioItem item;
}
