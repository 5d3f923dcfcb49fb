/*
 * Fills the activity's info fields for one item from returned track info, then replaces dialog 3
 * with dialog 2.
 */
package com.soltazo.animals;

final class Audioplayer_1604083846_70ca13c4e9$17 implements InfoCallback {
	final Audioplayer_1604083846_70ca13c4e9 activity;
	final AudioItem item;

	/** Initialize the interface for the current AudioItem. */
	Audioplayer_1604083846_70ca13c4e9$17(Audioplayer_1604083846_70ca13c4e9 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onInfo(TrackInfo trackInfo)
	{
		activity.removeDialog(3);
		activity.showPlaybackMessage();
		activity.infoTitle = item.title;
		// A null result still opens the dialog, with artist, album and comment blanked so values
		// from an earlier item do not remain.
		if (trackInfo != null)
		{
			activity.infoArtist = trackInfo.artist;
			activity.infoAlbum = trackInfo.album;
			activity.infoComment = trackInfo.comment;
		}
		else
		{
			activity.infoArtist = "";
			activity.infoAlbum = "";
			activity.infoComment = "";
		}
		activity.infoGenre = "";
		activity.infoDescription = item.description;
		activity.updateFavoriteItemHighlight();
		// Set only after every info field is filled, and before showDialog(2) is called.
		activity.infoDialogReady = true;
		activity.updatePlaylistActions();
		activity.showDialog(2);
	}
}
