package com.soltazo.animals;

final class Audioplayer_1604083842_ced91f5625$18 implements Runnable
{
	final Audioplayer_1604083842_ced91f5625 player;
	final AudioItem item;

	Audioplayer_1604083842_ced91f5625$18(Audioplayer_1604083842_ced91f5625 player, AudioItem item)
	{
		this.player = player;
		this.item = item;
	}

	@Override
	public final void run()
	{
		// This is the same as $17 with no trackInfo, except that updatePlaylistActions is called
		// before the fields are set.
		player.removeDialog(3);
		player.showPlaybackMessage();
		player.updatePlaylistActions();
		player.infoTitle = item.title;
		player.infoName = "";
		player.infoSummary = "";
		player.infoSource = "";
		player.infoExtra = "";
		player.infoDetails = item.details;
		player.updateFavoriteItemHighlight();
		player.infoDialogShown = true;
		player.showDialog(2);
	}
}
