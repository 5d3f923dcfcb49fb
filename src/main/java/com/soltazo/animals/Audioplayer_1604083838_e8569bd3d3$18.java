/*
 * Fallback that shows the same info dialog as the track-info callback but without metadata: the
 * title and path come from the item, while artist, album, genre and comment are cleared to empty
 * strings before dialog 2 is shown.
 */
package com.soltazo.animals;

final class Audioplayer_1604083838_e8569bd3d3$18 implements Runnable
{
    final Audioplayer_1604083838_e8569bd3d3 player;
    final AudioItem audioItem;

    Audioplayer_1604083838_e8569bd3d3$18(Audioplayer_1604083838_e8569bd3d3 audplayer, AudioItem audioItem)
    {
        player = audplayer;
        this.audioItem = audioItem;
    }

    @Override
    public final void run()
    {
        player.removeDialog(3);
        player.showPlaybackMessage();
        player.updatePlaylistActions();
        player.infoTitle = audioItem.title;
        player.infoArtist = "";
        player.infoAlbum = "";
        player.infoGenre = "";
        player.infoComment = "";
        player.infoPath = audioItem.path;
        player.updateFavoriteItemHighlight();
        player.infoDialogShown = true;
        player.showDialog(2);
    }
}
