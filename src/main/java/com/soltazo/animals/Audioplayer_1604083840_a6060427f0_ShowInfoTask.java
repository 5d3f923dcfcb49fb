package com.soltazo.animals;

/**
 * Opens the same info dialog as InfoCallbackImpl, but with only the item's title and description
 * and the other fields blank.
 */
final class Audioplayer_1604083840_a6060427f0_ShowInfoTask implements Runnable {
	final Audioplayer_1604083840_a6060427f0 midlet;
	final AudioItem           item;

	Audioplayer_1604083840_a6060427f0_ShowInfoTask(final Audioplayer_1604083840_a6060427f0 midlet, final AudioItem item) {
		this.midlet = midlet;
		this.item = item;
	}

	@Override
	public final void run() {
		// Dialog 3 is removed before dialog 2 is shown.
		this.midlet.removeDialog(3);
		this.midlet.showPlaybackMessage();
		this.midlet.updatePlaylistActions();
		this.midlet.infoTitle  = this.item.title;
		this.midlet.infoArtist = "";
		this.midlet.infoAlbum  = "";
		this.midlet.infoYear   = "";
		this.midlet.infoComment = "";
		this.midlet.infoDescription = this.item.description;
		this.midlet.updateFavoriteItemHighlight();
		this.midlet.infoDialogShown = true;
		this.midlet.showDialog(2);
	}
}
