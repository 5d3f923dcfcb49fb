/*
 * A Runnable for a failed track-info lookup: it removes dialog 3 from the owning activity and
 * shows a toast with the unable_to_get_track_info string instead of the info dialog.
 */
package com.soltazo.animals;

import android.widget.Toast;

final class Audioplayer_1604083835_fb4e26521f_TrackInfoFailedTask implements Runnable {

	private final Audioplayer_1604083835_fb4e26521f owner;

	Audioplayer_1604083835_fb4e26521f_TrackInfoFailedTask(
			Audioplayer_1604083835_fb4e26521f owningAudioPlayerActivity) {;
		this.owner = owningAudioPlayerActivity;
	}

	@Override
	public final void run() {	
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
	}
	
} // end class Audioplayer_1604083835_fb4e26521f_TrackInfoFailedTask
