package com.soltazo.animals;

/**
 * A class to show the track info dialog with only the item's own details.
 */
final class AudioplayerActivity$18 implements Runnable
{
	final AudioplayerActivity owner;
	final AudioItem item;

	AudioplayerActivity$18(AudioplayerActivity owner,
		AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run()
	{
		// The same as the track-info path, but built only from the item's own title and
		// description.
		owner.removeDialog(3);
		owner.showPlaybackMessage();
		// Here updatePlaylistActions runs before the fields are set, where the callback path runs
		// it after them.
		owner.updatePlaylistActions();
		owner.infoTitle = item.title;
		owner.infoArtist = "";
		owner.infoAlbum = "";
		owner.infoGenre = "";
		owner.infoComment = "";
		owner.infoDescription = item.description;
		owner.updateFavoriteItemHighlight();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
