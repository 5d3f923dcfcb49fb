package com.soltazo.animals;

/**
 * Fallback that shows dialog 2 with only the item's own title and description.
 */
final class Audioplayer_1604083833_95f16a872e$18 implements Runnable {
    Audioplayer_1604083833_95f16a872e$18(Audioplayer_1604083833_95f16a872e owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.showPlaybackMessage();
        // Unlike the InfoCallback path, updatePlaylistActions runs here before the fields are set
        // and the loaded flag is raised.
        owner.updatePlaylistActions();
        owner.infoTitle = item.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoGenre = "";
        owner.infoComment = "";
        owner.infoDescription = item.description;
        owner.updateFavoriteItemHighlight();
        owner.trackInfoLoaded = true;
        owner.showDialog(2);
    }
    
    final Audioplayer_1604083833_95f16a872e owner;
    final AudioItem item;
}
