/*
 * Called when track info has loaded. It fills the player's fields from the item and the info,
 * using empty strings when the info is null, then marks the player loaded, syncs its controls and
 * replaces dialog 3 with dialog 2.
 */
package com.soltazo.animals;

final class TrackInfoCallback implements InfoCallback{

	final Audioplayer_1604083837_ecd7c20656 player;
	final AudioItem item;
	TrackInfoCallback(Audioplayer_1604083837_ecd7c20656 player, AudioItem item){
		this.player = player;
		this.item = item;
	}
	@Override
	public final void onTrackInfoLoaded(TrackInfo info) {
		player.removeDialog(3);
		player.attachVisualizer();
		player.title = item.title;
		if (info != null) {
			player.artist = info.artist;
			player.album = info.album;
			player.genre = info.genre;
		} else {
			player.artist = "";
			player.album = "";
			player.genre = "";
		}
		player.composer = "";
		player.path = item.path;
		player.getArtItem();
		player.loaded = true;
		player.syncControls();
		player.showDialog(2);
	}

}
