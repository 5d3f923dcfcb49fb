package com.soltazo.animals;

/**
 * The Class Audioplayer_1604083847_0050b8cb15$16.
 */
final class Audioplayer_1604083847_0050b8cb15$16 implements LookupService.ResultListener {

    /** The enclosing player. */
    final Audioplayer_1604083847_0050b8cb15 audioplayer;

    /** The item. */
    final AudioItem item;
	
	/**
	 * Instantiates a new lookup result listener.
	 *
	 * @param _outer the enclosing player
	 * @param _item the item
	 */
	Audioplayer_1604083847_0050b8cb15$16(final Audioplayer_1604083847_0050b8cb15 _outer, final AudioItem _item) {
		audioplayer = _outer;
		item = _item;
	}
	
	/* (non-Javadoc)
	 * @see com.soltazo.animals.LookupService.ResultListener#onResult(com.soltazo.animals.TrackInfo2)
	 */
	@Override
	public final void onResult(final TrackInfo2 trackInfo) {
		// Delegates to the player so the result is applied against the item that was looked up
		// here.
		Audioplayer_1604083847_0050b8cb15.applyAudioResult(audioplayer, item, trackInfo);
	}

	/* (non-Javadoc)
	 * @see com.soltazo.animals.LookupService.ResultListener#onError(java.lang.String, int)
	 */
	@Override
	public final void onError(final String message, final int code) {
		// Only codes -3 and -1 store a message; any other error code is ignored silently.
		if (code == -3 || code == -1) {
		    audioplayer.lookupMessage = message;
		}
	}
}
