/*
 * Fills the owner's dialog fields for one audio item without track info: title and description
 * come from the item, while artist, album, comment and note are blank. It removes dialog 3,
 * refreshes the playback message, playlist actions and favorite highlight, sets trackInfoPending
 * and then shows dialog 2.
 */
package com.soltazo.animals;

final class Audioplayer_1604083836_474f6cc1ba$18 implements Runnable {
	Audioplayer_1604083836_474f6cc1ba$18(final Audioplayer_1604083836_474f6cc1ba owner,
			final AudioItem audioItem) {
		this.owner = owner;
		this.audioItem = audioItem;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.showPlaybackMessage();
		owner.updatePlaylistActions();
		owner.dialogTitle = audioItem.title;
		owner.dialogArtist = "";
		owner.dialogAlbum = "";
		owner.dialogComment = "";
		owner.dialogNote = "";
		owner.dialogDescription = audioItem.description;
		owner.updateFavoriteItemHighlight();
		owner.trackInfoPending = true;
		owner.showDialog(2);
	}

	private final Audioplayer_1604083836_474f6cc1ba owner;
	private final AudioItem audioItem;
}
