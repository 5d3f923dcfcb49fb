/*
 * Removes the owner's dialog 3 and shows a long toast with the unable_to_get_track_info string,
 * using the owner as the toast context.
 */
package com.soltazo.animals;

import android.widget.Toast;

final class Audioplayer_1604083836_474f6cc1ba$19 implements Runnable {
	Audioplayer_1604083836_474f6cc1ba$19(final Audioplayer_1604083836_474f6cc1ba owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	private final Audioplayer_1604083836_474f6cc1ba owner;
}
