/*
 * Shows the info dialog for an item when no track details are available: it closes dialog 3, takes
 * title and location from the item, blanks artist, album, year and comment, marks info as loaded
 * and shows dialog 2.
 */
package com.soltazo.animals;

final class Audioplayer_Activity$18 implements Runnable {
    final AudioItem item;
    final Audioplayer_Activity activity;

    Audioplayer_Activity$18(Audioplayer_Activity activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.showPlaybackMessage();
        this.activity.updatePlaylistActions();
        this.activity.infoTitle = this.item.title;
        this.activity.infoArtist = "";
        this.activity.infoAlbum = "";
        this.activity.infoYear = "";
        this.activity.infoComment = "";
        this.activity.infoLocation = this.item.location;
        this.activity.updateFavoriteItemHighlight();
        this.activity.infoLoaded = true;
        this.activity.showDialog(2);
    }
}
