package com.soltazo.animals;

final class Audioplayer_1604083839_ad7cf580c5$18
    implements Runnable
{

    final Audioplayer_1604083839_ad7cf580c5 this$0;
    final AudioItem val$item;

    Audioplayer_1604083839_ad7cf580c5$18(Audioplayer_1604083839_ad7cf580c5 audioplayer, AudioItem audioitem)
    {
        this$0 = audioplayer;
        val$item = audioitem;
    }

    @Override
    public final void run()
    {
        // Same steps as the no-info path of the track info callback, except access$5500 runs
        // before the fields are filled, not after.
        this$0.removeDialog(3);
        Audioplayer_1604083839_ad7cf580c5.access$5300(this$0);
        Audioplayer_1604083839_ad7cf580c5.access$5500(this$0);
        this$0.infoTitle = val$item.title;
        this$0.infoArtist = "";
        this$0.infoAlbum = "";
        this$0.infoGenre = "";
        this$0.infoComment = "";
        this$0.infoDescription = val$item.description;
        Audioplayer_1604083839_ad7cf580c5.access$5100(this$0);
        this$0.infoDialogPending = true;
        this$0.showDialog(2);
    }
}
