/*
 * Handles track info for one item. It closes dialog 3 and fills the activity's info fields from
 * the track info, or with empty strings when it is null. It then marks the info ready and shows
 * dialog 2.
 */
package com.soltazo.animals;

final class Audioplayer_Activity$17 implements InfoCallback {

	final Audioplayer_Activity audioplayer;
	final AudioItem item;
	
	Audioplayer_Activity$17(Audioplayer_Activity audioplayer, AudioItem item) {
		this.audioplayer = audioplayer;
		this.item = item;
	}

	@Override
	public final void onInfo(final TrackInfo trackInfo) {

		audioplayer.removeDialog(3);
		audioplayer.showPlaybackMessage();
		audioplayer.infoTitle = item.title;
		if (trackInfo != null) {
			audioplayer.infoArtist = trackInfo.artist;
			audioplayer.infoAlbum = trackInfo.album;
			audioplayer.infoYear = trackInfo.year;
		}
		else {
			audioplayer.infoArtist = "";
			audioplayer.infoAlbum = "";
			audioplayer.infoYear = "";
		}
		// The comment is cleared in both branches, and the title and path always come from the
		// item.
		audioplayer.infoComment = "";

		audioplayer.infoPath = item.path;

		audioplayer.updateFavoriteItemHighlight();
		
		audioplayer.infoReady = true;

		audioplayer.updatePlaylistActions();

		audioplayer.showDialog(2);
	}
}
