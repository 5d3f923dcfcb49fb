package com.soltazo.animals;

final class Audioplayer_1604083839_ad7cf580c5$16 implements AudioSource.FetchListener
{
    final Audioplayer_1604083839_ad7cf580c5 this$0;
    final AudioItem val$item;

    Audioplayer_1604083839_ad7cf580c5$16(Audioplayer_1604083839_ad7cf580c5 audioplayer , AudioItem audioitem)
    {
        this$0 = audioplayer;
        val$item = audioitem;
    }

    @Override
    public final void onResult(AudioResult audioresult)
    {
        // Hands the fetched result for this item to the outer player through its synthetic
        // accessor.
        Audioplayer_1604083839_ad7cf580c5.access$3300(this$0, val$item, audioresult);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 record the message; other error codes are ignored without any
        // notice.
        if (i == -3 || i == -1)
        {
            this$0.lastErrorMessage = s;
        }
    }
}
