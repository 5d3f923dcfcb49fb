/*
 * Receives TrackInfo and copies its title, artist and album into the player, using empty strings
 * when info is null, with name and path always taken from the item. It then marks info ready,
 * refreshes playlist actions and shows dialog 2.
 */
package com.soltazo.animals;

final class TrackInfoCallback implements InfoCallback {

	final AudioplayerActivity player;

	final AudioItem item;

	TrackInfoCallback(AudioplayerActivity player,
			AudioItem item) {
		this.player = player;
		this.item = item;
	}

	@Override
	public final void onInfo(TrackInfo info) {
		player.removeDialog(3);
		player.showPlaybackMessage();
		player.name = item.name;
		if(info != null) {
			player.title = info.title;
			player.artist = info.artist;
			player.album = info.album;
		} else {
			player.title = "";
			player.artist = "";
			player.album = "";
		}
		player.extra = "";
		player.path = item.path;
		player.updateFavoriteItemHighlight();
		player.infoReady = true;
		player.updatePlaylistActions();
		player.showDialog(2);
	}
}
