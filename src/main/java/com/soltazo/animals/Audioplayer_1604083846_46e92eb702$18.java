/*
 * Runs the same steps as the info callback with no track info at all, so every metadata field but
 * the title and URL is blanked.
 */
package com.soltazo.animals;

final class Audioplayer_1604083846_46e92eb702$18 implements Runnable {
	final Audioplayer_1604083846_46e92eb702 activity;
	final AudioItem item;

	Audioplayer_1604083846_46e92eb702$18(Audioplayer_1604083846_46e92eb702 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override public final void run() {
		activity.removeDialog(3);
		activity.showPlaybackMessage();
		activity.updatePlaylistActions();

		activity.itemTitle = item.title;
		// Clears fields that may still hold the previous track's values.
		activity.artist = "";
		activity.album = "";
		activity.genre = "";
		activity.comment = "";
		activity.itemUrl = item.url;

		activity.updateFavoriteItemHighlight();
		activity.infoLoaded = true;
		activity.showDialog(2);
	}
}
