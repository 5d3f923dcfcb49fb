/*
 * Fills the owner's track-info fields once track info arrives, then shows dialog 2 after removing
 * dialog 3. Title and description always come from the item; artist, album and genre come from the
 * received info and the comment is always cleared.
 */
package com.soltazo.animals;

/**
 * A class to show the track info dialog once track info has been received
 */
final class AudioplayerActivity$17 implements InfoCallback
{
	final AudioplayerActivity owner;
	final AudioItem item;

	AudioplayerActivity$17(AudioplayerActivity owner,
		AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo)
	{
		owner.removeDialog(3);
		owner.showPlaybackMessage();
		owner.infoTitle = item.title;
		// A null result still opens the dialog, with artist, album and genre set to empty strings
		// instead of failing.
		if (trackInfo != null)
		{
			owner.infoArtist = trackInfo.artist;
			owner.infoAlbum = trackInfo.album;
			owner.infoGenre = trackInfo.genre;
		}
		else
		{
			owner.infoArtist = "";
			owner.infoAlbum = "";
			owner.infoGenre = "";
		}
		owner.infoComment = "";
		owner.infoDescription = item.description;
		owner.updateFavoriteItemHighlight();
		owner.showingTrackInfo = true;
		owner.updatePlaylistActions();
		owner.showDialog(2);
	}
}
