package com.soltazo.animals;

import android.widget.Toast;

/**
 * The Class Audioplayer_1604083847_0050b8cb15$19.
 */
final class Audioplayer_1604083847_0050b8cb15$19 implements Runnable {
	
	/** The enclosing player. */
	final Audioplayer_1604083847_0050b8cb15 audioplayer;
	
	/**
	 * Instantiates a new runnable that reports a failed track info lookup.
	 *
	 * @param _outer the enclosing player
	 */
	Audioplayer_1604083847_0050b8cb15$19(final Audioplayer_1604083847_0050b8cb15 _outer) {
		audioplayer = _outer;
	}

	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public final void run() {
	    audioplayer.removeDialog(3);
		// Only removes dialog 3 and shows a toast; no info dialog is opened.
		Toast.makeText(audioplayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
