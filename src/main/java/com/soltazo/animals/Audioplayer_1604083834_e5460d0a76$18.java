/*
 * Shows the same track-info state as the info callback, but only with the item's title and path,
 * leaving artist, album, genre and comment empty.
 */
package com.soltazo.animals;

final class Audioplayer_1604083834_e5460d0a76$18 implements Runnable {
	final Audioplayer_1604083834_e5460d0a76 player;
	final AudioItem item;

	Audioplayer_1604083834_e5460d0a76$18(Audioplayer_1604083834_e5460d0a76 audioplayer,
			AudioItem item) {
		player = audioplayer;
		this.item = item;
	}

	@Override
	public final void run() {
		player.removeDialog(3);
		player.showPlaybackMessage();
		// Unlike the callback, updatePlaylistActions runs here before the info fields change.
		player.updatePlaylistActions();
		player.infoTitle = item.title;
		player.infoArtist = "";
		player.infoAlbum = "";
		player.infoGenre = "";
		player.infoComment = "";
		player.infoPath = item.path;
		player.updateFavoriteItemHighlight();
		player.showingTrackInfo = true;
		player.showDialog(2);
	}
}
