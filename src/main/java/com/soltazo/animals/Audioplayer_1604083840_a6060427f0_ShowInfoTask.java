/*
 * Does the same dialog switch as the info callback for one AudioItem, but without track info:
 * artist, album, year and comment are blanked, and playlist actions are refreshed before the
 * fields are set rather than after.
 */
package com.soltazo.animals;

final class Audioplayer_1604083840_a6060427f0_ShowInfoTask implements Runnable {
	final Audioplayer_1604083840_a6060427f0 activity;
	final AudioItem           item;

	Audioplayer_1604083840_a6060427f0_ShowInfoTask(final Audioplayer_1604083840_a6060427f0 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		this.activity.showPlaybackMessage();
		this.activity.updatePlaylistActions();
		this.activity.infoTitle  = this.item.title;
		this.activity.infoArtist = "";
		this.activity.infoAlbum  = "";
		this.activity.infoYear   = "";
		this.activity.infoComment = "";
		this.activity.infoDescription = this.item.description;
		this.activity.updateFavoriteItemHighlight();
		this.activity.infoDialogShown = true;
		// The title and description come from the item, and infoDialogShown is already true when
		// dialog 2 is requested.
		this.activity.showDialog(2);
	}
}
