/*
 * Failure path for track info: it closes dialog 3 and shows a long toast with the
 * unable_to_get_track_info message, using the owner as the Context.
 */
package com.soltazo.animals;

import android.widget.Toast;

final class Audioplayer_1604083848_9865eb65ac$19
    implements
    	    Runnable {
    final Audioplayer_1604083848_9865eb65ac owner;

    Audioplayer_1604083848_9865eb65ac$19(Audioplayer_1604083848_9865eb65ac owner) {
        this.owner = owner;
     }

    @Override
    public final void  run() {
    	owner
    	      .removeDialog(3);
 	    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
	             .show();
    }
}
