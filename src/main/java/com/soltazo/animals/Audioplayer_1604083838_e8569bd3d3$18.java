package com.soltazo.animals;

final class Audioplayer_1604083838_e8569bd3d3$18 implements Runnable
{
    final Audioplayer_1604083838_e8569bd3d3 this$0;
    final AudioItem audioItem;

    Audioplayer_1604083838_e8569bd3d3$18(Audioplayer_1604083838_e8569bd3d3 audplayer, AudioItem audioitem)
    {
        this$0 = audplayer;
        audioItem = audioitem;
    }

    /**
     * Same result as the info callback with null track info: only title and path come from the
     * item.
     */
    @Override
    public final void run()
    {
        // Dialog 3 is removed first so it is no longer on screen when dialog 2 opens.
        this$0.removeDialog(3);
        Audioplayer_1604083838_e8569bd3d3.access$5300(this$0);
        Audioplayer_1604083838_e8569bd3d3.access$5500(this$0);
        this$0.infoTitle = audioItem.title;
        this$0.infoArtist = "";
        this$0.infoAlbum = "";
        this$0.infoGenre = "";
        this$0.infoComment = "";
        this$0.infoPath = audioItem.path;
        Audioplayer_1604083838_e8569bd3d3.access$5100(this$0);
        this$0.infoDialogShown = true;
        this$0.showDialog(2);
    }
}
