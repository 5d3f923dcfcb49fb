package com.soltazo.animals;

import android.widget.Toast;

final class Audioplayer_1604083839_ad7cf580c5$19
    implements Runnable
{

    final Audioplayer_1604083839_ad7cf580c5 this$0;

    Audioplayer_1604083839_ad7cf580c5$19(Audioplayer_1604083839_ad7cf580c5 audioplayer)
    {
        this$0 = audioplayer;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // The int 1 is Toast.LENGTH_LONG. The message shows only after dialog 3 has been removed.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
