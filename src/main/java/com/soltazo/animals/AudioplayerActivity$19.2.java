/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info string in a toast.
 */
package com.soltazo.animals;

import android.widget.Toast;

final class AudioplayerActivity$19 implements Runnable {
    final AudioplayerActivity activity;

    AudioplayerActivity$19(AudioplayerActivity audioplayer) {
        this.activity = audioplayer;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }
}
