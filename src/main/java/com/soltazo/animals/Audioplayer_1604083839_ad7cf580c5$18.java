package com.soltazo.animals;

final class Audioplayer_1604083839_ad7cf580c5$18
    implements Runnable
{

    final Audioplayer_1604083839_ad7cf580c5 player;
    final AudioItem item;

    Audioplayer_1604083839_ad7cf580c5$18(Audioplayer_1604083839_ad7cf580c5 audioplayer, AudioItem item)
    {
        player = audioplayer;
        this.item = item;
    }

    @Override
    public final void run()
    {
        // Same steps as the no-info path of the track info callback, except updatePlaylistActions
        // runs before the fields are filled, not after.
        player.removeDialog(3);
        player.showPlaybackMessage();
        player.updatePlaylistActions();
        player.infoTitle = item.title;
        player.infoArtist = "";
        player.infoAlbum = "";
        player.infoGenre = "";
        player.infoComment = "";
        player.infoDescription = item.description;
        player.updateFavoriteItemHighlight();
        player.infoDialogPending = true;
        player.showDialog(2);
    }
}
