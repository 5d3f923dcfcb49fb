/*
 * Fills the owner's dialog fields for one audio item from the track info it receives, then removes
 * dialog 3 and shows dialog 2. Title and description come from the audio item. Artist, album and
 * comment come from the track info, or are blank when it is null, and the note is always cleared.
 */
package com.soltazo.animals;

final class Audioplayer_1604083836_474f6cc1ba$17 implements InfoCallback {
	Audioplayer_1604083836_474f6cc1ba$17(final Audioplayer_1604083836_474f6cc1ba owner,
			final AudioItem audioItem) {
		this.owner = owner;
		this.audioItem = audioItem;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.showPlaybackMessage();
		owner.dialogTitle = audioItem.title;
		if (trackInfo != null) {
			owner.dialogArtist = trackInfo.artist;
			owner.dialogAlbum = trackInfo.album;
			owner.dialogComment = trackInfo.comment;
		} else {
			owner.dialogArtist = "";
			owner.dialogAlbum = "";
			owner.dialogComment = "";
		}
		owner.dialogNote = "";
		owner.dialogDescription = audioItem.description;
		owner.updateFavoriteItemHighlight();
		owner.trackInfoPending = true;
		owner.updatePlaylistActions();
		// Shown last, after every field is set and trackInfoPending is true, so the dialog can
		// read complete values.
		owner.showDialog(2);
	}

	private final Audioplayer_1604083836_474f6cc1ba owner;
	private final AudioItem audioItem;
}
