/*
 * Shows the info dialog for one item without track details, replacing dialog 3 with dialog 2 using
 * only the title and description.
 */
package com.soltazo.animals;

final class Audioplayer_1604083846_70ca13c4e9$18 implements Runnable {
	final Audioplayer_1604083846_70ca13c4e9 activity;
	final AudioItem item;

	/** Initialize the interface for the current AudioItem. */
	Audioplayer_1604083846_70ca13c4e9$18(Audioplayer_1604083846_70ca13c4e9 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		activity.showPlaybackMessage();
		activity.updatePlaylistActions();
		activity.infoTitle = item.title;
		// Artist, album, comment and genre are blanked so nothing from a previously shown item
		// remains.
		activity.infoArtist = "";
		activity.infoAlbum = "";
		activity.infoComment = "";
		activity.infoGenre = "";
		activity.infoDescription = item.description;
		activity.updateFavoriteItemHighlight();
		activity.infoDialogReady = true;
		activity.showDialog(2);
	}
}
