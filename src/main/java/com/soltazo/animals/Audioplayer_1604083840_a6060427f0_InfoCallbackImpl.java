/*
 * Receives track info for one AudioItem, closes dialog 3, fills the activity's info fields from
 * the item and the track info, refreshes the favourite highlight and playlist actions, marks the
 * info dialog as shown and opens dialog 2.
 */
package com.soltazo.animals;

final class Audioplayer_1604083840_a6060427f0_InfoCallbackImpl implements InfoCallback {
	final Audioplayer_1604083840_a6060427f0 activity;
	final AudioItem           item;

	Audioplayer_1604083840_a6060427f0_InfoCallbackImpl(final Audioplayer_1604083840_a6060427f0 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onInfo(TrackInfo trackInfo) {
		this.activity.removeDialog(3);
		this.activity.showPlaybackMessage();
		this.activity.infoTitle = this.item.title;

		// A null trackInfo gives empty strings for artist, album and year rather than null.
		if(null != trackInfo) {
			this.activity.infoArtist = trackInfo.artist;
			this.activity.infoAlbum  = trackInfo.album;
			this.activity.infoYear   = trackInfo.year;
		} else {
			this.activity.infoArtist = "";
			this.activity.infoAlbum  = "";
			this.activity.infoYear   = "";
		}

		this.activity.infoComment = "";
		this.activity.infoDescription = this.item.description;
		this.activity.updateFavoriteItemHighlight();
		this.activity.infoDialogShown = true;
		this.activity.updatePlaylistActions();
		// All info fields are set before dialog 2 is requested.
		this.activity.showDialog(2);
	}
}
