/*
 * Once track info arrives, removes dialog 3, copies the item and info into the activity's fields,
 * marks info as loaded, refreshes highlight and actions, then shows dialog 2.
 */
package com.soltazo.animals;

final class Audioplayer_1604083846_46e92eb702$17 implements InfoCallback {
	final Audioplayer_1604083846_46e92eb702 activity;
	final AudioItem item;

	Audioplayer_1604083846_46e92eb702$17(Audioplayer_1604083846_46e92eb702 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override public final void onTrackInfo(TrackInfo trackInfo) {
		activity.removeDialog(3);
		activity.showPlaybackMessage();
		activity.itemTitle = item.title;

		// A null result still finishes the flow, blanking artist, album and genre so values from
		// an earlier track are not shown.
		if (trackInfo != null) {
			activity.artist = trackInfo.artist;
			activity.album = trackInfo.album;
			activity.genre = trackInfo.genre;
		} else {
			activity.artist = "";
			activity.album = "";
			activity.genre = "";
		}

		activity.comment = "";
		activity.itemUrl = item.url;
		activity.updateFavoriteItemHighlight();
		activity.infoLoaded = true;
		activity.updatePlaylistActions();
		activity.showDialog(2);
	}
}
