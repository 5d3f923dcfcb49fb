/*
 * Runnable that shows the same info display for one item without any track info: dialog 3 is
 * removed, title and description come from the item, the other info fields are blanked, and dialog
 * 2 is shown.
 */
package com.soltazo.animals;

final class Audioplayer_1604083843_6a9d315102$18 implements Runnable
{
	final AudioItem item;
	final Audioplayer_1604083843_6a9d315102 player;
	
	Audioplayer_1604083843_6a9d315102$18(Audioplayer_1604083843_6a9d315102 player, AudioItem item)
	{
		this.player = player;
		this.item = item;
	}

	@Override
	public final void run()
	{
		player.removeDialog(3);
		player.showPlaybackMessage();
		// This runs updatePlaylistActions before the fields are set, whereas the callback in $17
		// runs it afterwards.
		player.updatePlaylistActions();
		player.infoTitle = item.title;
		// Blanked so values from an earlier track are not shown.
		player.infoArtist = "";
		player.infoAlbum = "";
		player.infoGenre = "";
		player.infoComment = "";
		player.infoDescription = item.description;
		player.updateFavoriteItemHighlight();
		player.showingTrackInfo = true;
		player.showDialog(2);
	}
}
