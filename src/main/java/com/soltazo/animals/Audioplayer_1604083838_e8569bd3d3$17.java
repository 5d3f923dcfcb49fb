/*
 * Track-info callback for one audio item: it removes dialog 3, fills the player's info fields from
 * the item and the returned track info, refreshes the highlight and the playlist actions, and then
 * shows dialog 2.
 */
package com.soltazo.animals;

final class Audioplayer_1604083838_e8569bd3d3$17 implements InfoCallback
{
    final Audioplayer_1604083838_e8569bd3d3 player;
    final AudioItem audioItem;

    Audioplayer_1604083838_e8569bd3d3$17(Audioplayer_1604083838_e8569bd3d3 audplayer, AudioItem audioItem)
    {
        player = audplayer;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        player.removeDialog(3);
        player.showPlaybackMessage();
        player.infoTitle = audioItem.title;
        // A null track info gives empty strings, so the fields never keep values from a previous
        // track.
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
        player.infoPath = audioItem.path;
        player.updateFavoriteItemHighlight();
        player.infoDialogShown = true;
        player.updatePlaylistActions();
        player.showDialog(2);
    }
}
