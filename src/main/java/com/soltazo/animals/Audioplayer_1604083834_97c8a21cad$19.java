package com.soltazo.animals;

import android.widget.Toast;

/**
 * Removes dialog 3 and tells the user the track info could not be loaded.
 */
final class Audioplayer_1604083834_97c8a21cad$19 implements Runnable {
    final Audioplayer_1604083834_97c8a21cad this$0;
    
    Audioplayer_1604083834_97c8a21cad$19(final Audioplayer_1604083834_97c8a21cad this$0) {
        this.this$0 = this$0;
    }
    
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
