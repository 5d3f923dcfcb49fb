package com.soltazo.animals;

/**
 * The Class Audioplayer_1604083847_0050b8cb15$18.
 */
final class Audioplayer_1604083847_0050b8cb15$18 implements Runnable {
	
	/** The enclosing player. */
	final Audioplayer_1604083847_0050b8cb15 audioplayer;
	
	/** The item. */
	final AudioItem item;
	
	/**
	 * Instantiates a new runnable that shows the track info without lookup results.
	 *
	 * @param _outer the enclosing player
	 * @param _item the item
	 */
	Audioplayer_1604083847_0050b8cb15$18(final Audioplayer_1604083847_0050b8cb15 _outer, final AudioItem _item) {
		audioplayer = _outer;
		item = _item;
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public final void run() {
	    // The same fallback as $17 with null info, used when no lookup result is available.
	    audioplayer.removeDialog(3);
	    Audioplayer_1604083847_0050b8cb15.resetTrackInfo(audioplayer);
		// Runs before the info fields are assigned, so those assignments survive.
		Audioplayer_1604083847_0050b8cb15.clearTrackFields(audioplayer);
		audioplayer.infoTitle = item.title;
		audioplayer.infoAlbum = "";//Album
		audioplayer.infoArtist = "";//Artist
		audioplayer.infoTrackName = "";//Track name
		audioplayer.infoBitrate = "";//Bitrate
		audioplayer.infoPlaylist = item.playlistName;//Playlist
		Audioplayer_1604083847_0050b8cb15.updateDisplayedTrack(audioplayer);
		
		audioplayer.showingTrackInfo = true;
		audioplayer.showDialog(2);
	}
}
