/*
 * Callback for one item's track info: it removes dialog 3, fills the player's info fields from the
 * item and the returned info, then sets infoDialogPending and shows dialog 2.
 */
package com.soltazo.animals;

final class Audioplayer_1604083839_ad7cf580c5$17 implements InfoCallback
{
final Audioplayer_1604083839_ad7cf580c5 player;
final AudioItem item;

    Audioplayer_1604083839_ad7cf580c5$17(Audioplayer_1604083839_ad7cf580c5 audioplayer , AudioItem item)
    {
        player = audioplayer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        player.removeDialog(3);
        player.showPlaybackMessage();
        player.infoTitle = item.title;
        // A null trackinfo still opens dialog 2, with artist, album and genre set to empty strings
        // so values left by an earlier item are not shown.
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
        player.infoDialogPending = true;
        player.updatePlaylistActions();
        player.showDialog(2);
    }
}
