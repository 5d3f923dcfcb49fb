/*
 * Track-info callback for one item: it removes dialog 3, fills the player's info fields, with
 * title and description from the item and artist, album and genre from the result, and then shows
 * dialog 2.
 */
package com.soltazo.animals;

final class Audioplayer_1604083843_6a9d315102$17 implements TrackInfoCallback 
{
	final AudioItem item;
	final Audioplayer_1604083843_6a9d315102 player;
	
	Audioplayer_1604083843_6a9d315102$17(Audioplayer_1604083843_6a9d315102 player, AudioItem item)
	{
		this.player = player;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		player.removeDialog(3);
		player.showPlaybackMessage();
		player.infoTitle = item.title;
		// A null result blanks artist, album and genre instead of leaving the previous track's
		// values; the comment is blanked in both cases.
		if (trackinfo != null)
		{
			player.infoArtist = trackinfo.artist;
			player.infoAlbum = trackinfo.album;
			player.infoGenre = trackinfo.genre;
		} else
		{
			player.infoArtist = "";
			player.infoAlbum = "";
			player.infoGenre = "";
		}
		player.infoComment = "";
		player.infoDescription = item.description;
		player.updateFavoriteItemHighlight();
		player.showingTrackInfo = true;
		player.updatePlaylistActions();
		player.showDialog(2);
	}
}
