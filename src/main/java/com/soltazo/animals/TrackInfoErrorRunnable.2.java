/*
 * Handles a failed track info lookup by removing the owner's dialog 3 and showing the
 * unable_to_get_track_info message as a long toast.
 */
package com.soltazo.animals;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final Audioplayer_1604083844_48c5987ab0 owner;

	TrackInfoErrorRunnable(Audioplayer_1604083844_48c5987ab0 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}

}
