package com.soltazo.animals;

final class Audioplayer_1604083839_ad7cf580c5$17 implements InfoCallback
{
final Audioplayer_1604083839_ad7cf580c5 this$0;
final AudioItem val$item;

    Audioplayer_1604083839_ad7cf580c5$17(Audioplayer_1604083839_ad7cf580c5 audioplayer , AudioItem audioitem)
    {
        this$0 = audioplayer;
        val$item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before dialog 2 is shown, so the two are never on screen together.
        this$0.removeDialog(3);
        Audioplayer_1604083839_ad7cf580c5.access$5300(this$0);
        this$0.infoTitle = val$item.title;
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
        this$0.infoComment = "";
        this$0.infoDescription = val$item.description;
        Audioplayer_1604083839_ad7cf580c5.access$5100(this$0);
        // Set just before showDialog(2), so code that runs while the dialog is being built sees
        // the flag.
        this$0.infoDialogPending = true;
        Audioplayer_1604083839_ad7cf580c5.access$5500(this$0);
        this$0.showDialog(2);
    }
}
