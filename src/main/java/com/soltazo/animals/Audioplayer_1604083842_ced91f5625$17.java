/*
 * Callback for a track-info request on one captured item: it fills the player's info fields from
 * that item and the received info, then marks the info dialog as shown and shows dialog 2.
 */
package com.soltazo.animals;

final class Audioplayer_1604083842_ced91f5625$17 implements InfoCallback
{
	final Audioplayer_1604083842_ced91f5625 player;
	final AudioItem item;


	Audioplayer_1604083842_ced91f5625$17(Audioplayer_1604083842_ced91f5625 player, AudioItem item)
	{
		this.player = player;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		player.removeDialog(3);
		player.showPlaybackMessage();
		player.infoTitle = item.title;
		// A null trackInfo still leads to the dialog, with empty fields rather than values left
		// from an earlier item.
		if (trackInfo != null)
		{
			player.infoName = trackInfo.name;
			player.infoSummary = trackInfo.summary;
			player.infoSource = trackInfo.source;
		} else
		{
			player.infoName = "";
			player.infoSummary = "";
			player.infoSource = "";
		}
		player.infoExtra = "";
		player.infoDetails = item.details;
		player.updateFavoriteItemHighlight();
		player.infoDialogShown = true;
		player.updatePlaylistActions();
		player.showDialog(2);
	}
}
