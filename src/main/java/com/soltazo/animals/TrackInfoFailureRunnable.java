package com.soltazo.animals;

import android.widget.Toast;

final class TrackInfoFailureRunnable implements Runnable {
	
	final Audioplayer_1604083843_aedd190481 owner;
	
	TrackInfoFailureRunnable(final Audioplayer_1604083843_aedd190481 owner) {
		this.owner = owner;
	}
	
	/**
	 * Remove the dialog shown while fetching and show a message via Toast to
	 * inform the user that we were unable to get the track info.
	 */
	@Override
	public final void run() {
		// Only the fetch dialog is removed; the pending request is not cancelled here.
		owner.removeDialog(3);
		Toast.makeText(owner,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
