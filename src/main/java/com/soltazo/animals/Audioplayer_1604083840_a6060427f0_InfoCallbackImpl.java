package com.soltazo.animals;

/**
 * Fills in the track info fields from the fetched data and opens dialog 2, replacing dialog 3.
 */
final class Audioplayer_1604083840_a6060427f0_InfoCallbackImpl implements InfoCallback {
	final Audioplayer_1604083840_a6060427f0 midlet;
	final AudioItem           item;

	Audioplayer_1604083840_a6060427f0_InfoCallbackImpl(final Audioplayer_1604083840_a6060427f0 midlet, final AudioItem item) {
		this.midlet = midlet;
		this.item = item;
	}

	@Override
	public final void onInfo(TrackInfo obj) {
		this.midlet.removeDialog(3);
		this.midlet.showPlaybackMessage();
		this.midlet.infoTitle = this.item.title;

		// With no track info the artist, album and year are blanked so values from an earlier
		// track are not shown.
		if(null != obj) {
			this.midlet.infoArtist = obj.artist;
			this.midlet.infoAlbum  = obj.album;
			this.midlet.infoYear   = obj.year;
		} else {
			this.midlet.infoArtist = "";
			this.midlet.infoAlbum  = "";
			this.midlet.infoYear   = "";
		}

		this.midlet.infoComment = "";
		this.midlet.infoDescription = this.item.description;
		this.midlet.updateFavoriteItemHighlight();
		this.midlet.infoDialogShown = true;
		this.midlet.updatePlaylistActions();
		this.midlet.showDialog(2);
	}
}
