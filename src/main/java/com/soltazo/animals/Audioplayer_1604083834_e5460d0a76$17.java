/*
 * Fills the player's track-info fields from the captured item and the returned TrackInfo, then
 * sets showingTrackInfo and shows dialog 2 after removing dialog 3.
 */
package com.soltazo.animals;

final class Audioplayer_1604083834_e5460d0a76$17 implements InfoCallback {
	final Audioplayer_1604083834_e5460d0a76 player;
	final AudioItem item;

	Audioplayer_1604083834_e5460d0a76$17(Audioplayer_1604083834_e5460d0a76 audioplayer,
			AudioItem item) {
		player = audioplayer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		player.removeDialog(3);
		player.showPlaybackMessage();
		player.infoTitle = item.title;
		if(trackinfo != null) {
			player.infoArtist = trackinfo.artist;
			player.infoAlbum = trackinfo.album;
			player.infoGenre = trackinfo.genre;
		} else {
			player.infoArtist = "";
			player.infoAlbum = "";
			player.infoGenre = "";
		}
		player.infoComment = "";
		player.infoPath = item.path;
		player.updateFavoriteItemHighlight();
		player.showingTrackInfo = true;
		player.updatePlaylistActions();
		player.showDialog(2);
	}
}
