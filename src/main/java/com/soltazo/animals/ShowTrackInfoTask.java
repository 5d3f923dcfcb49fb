/*
 * Runnable that fills the player's track fields from the item alone, with empty title, artist,
 * album and extra, then marks info ready and shows dialog 2 after removing dialog 3.
 */
package com.soltazo.animals;

final class ShowTrackInfoTask implements Runnable {
	
	final AudioplayerActivity player;

	final AudioItem item;

	ShowTrackInfoTask(AudioplayerActivity player,
			AudioItem item) {
		this.player = player;
		this.item = item;
	}

	@Override
	public final void run() {
		player.removeDialog(3);
		player.showPlaybackMessage();
		player.updatePlaylistActions();
		player.name = item.name;
		player.title = "";
		player.artist = "";
		player.album = "";
		player.extra = "";
		player.path = item.path;
		player.updateFavoriteItemHighlight();
		player.infoReady = true;
		player.showDialog(2);
	}
}
