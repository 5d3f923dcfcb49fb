/*
 * Fills the player with only the item's title and path and blanks the other fields. Unlike
 * TrackInfoCallback, it syncs the controls before these fields are set.
 */
package com.soltazo.animals;

final class TrackInfoRunnable implements Runnable {

	final Audioplayer_1604083837_ecd7c20656 player;
	final AudioItem item;

	TrackInfoRunnable( Audioplayer_1604083837_ecd7c20656 player, AudioItem item ) {
		this.player = player;
		this.item = item;
	}

	@Override
	public final void run() {
		player.removeDialog(3);
		player.attachVisualizer();
		player.syncControls();
		player.title = item.title;
		player.artist = "";
		player.album = "";
		player.genre = "";
		player.composer = "";
		player.path = item.path;
		player.getArtItem();
		player.loaded = true;
		player.showDialog(2);
	}

}
