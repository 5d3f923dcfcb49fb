/*
 * Fallback for one item when no track info is used. It closes dialog 3 and refreshes the playlist
 * actions. It fills the info fields with the item's title and path and empty strings for the rest,
 * then sets infoReady and shows dialog 2.
 */
package com.soltazo.animals;

final class Audioplayer_Activity$18 implements Runnable {

	final Audioplayer_Activity audioplayer;
	final AudioItem item;

	Audioplayer_Activity$18(Audioplayer_Activity audioplayer, AudioItem item) {
		this.audioplayer = audioplayer;
		this.item = item;
	}

	@Override
	public final void run() {

		audioplayer.removeDialog(3);
		audioplayer.showPlaybackMessage();
		
		audioplayer.updatePlaylistActions();

		audioplayer.infoTitle = item.title;
		audioplayer.infoArtist = "";
		audioplayer.infoAlbum = "";
		audioplayer.infoYear = "";
		audioplayer.infoComment = "";
		audioplayer.infoPath = item.path;

		audioplayer.updateFavoriteItemHighlight();

		audioplayer.infoReady = true;

		audioplayer.showDialog(2);
	}
}
