package com.soltazo.animals;

final class Audioplayer_1604083838_e8569bd3d3$17 implements InfoCallback
{
    final Audioplayer_1604083838_e8569bd3d3 this$0;
    final AudioItem audioItem;

    Audioplayer_1604083838_e8569bd3d3$17(Audioplayer_1604083838_e8569bd3d3 audplayer, AudioItem audioitem)
    {
        this$0 = audplayer;
        audioItem = audioitem;
    }

    /**
     * Fills the info fields from the fetched track info, using empty strings when none came back,
     * then shows dialog 2.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed first so it is no longer on screen when dialog 2 opens.
        this$0.removeDialog(3);
        Audioplayer_1604083838_e8569bd3d3.access$5300(this$0);
        this$0.infoTitle = audioItem.title;
        if (trackinfo != null)
        {
            this$0.infoArtist = trackinfo.artist;
            this$0.infoAlbum = trackinfo.album;
            this$0.infoGenre = trackinfo.genre;
        } else
        {
            this$0.infoArtist = "";
            this$0.infoAlbum = "";
            this$0.infoGenre = "";
        }
        // No comment is taken from the track info, so it is always cleared.
        this$0.infoComment = "";
        this$0.infoPath = audioItem.path;
        Audioplayer_1604083838_e8569bd3d3.access$5100(this$0);
        // The flag is set before showDialog so state saved from this point on already counts the
        // dialog as shown.
        this$0.infoDialogShown = true;
        Audioplayer_1604083838_e8569bd3d3.access$5500(this$0);
        this$0.showDialog(2);
    }
}
