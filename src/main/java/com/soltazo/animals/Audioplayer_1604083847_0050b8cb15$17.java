package com.soltazo.animals;

/**
 * The Class Audioplayer_1604083847_0050b8cb15$17.
 */
final class Audioplayer_1604083847_0050b8cb15$17 implements InfoCallback {
	
	/** The enclosing player. */
	final Audioplayer_1604083847_0050b8cb15 audioplayer;
	
	/** The item. */
	final AudioItem item;
	
	/**
	 * Instantiates a new track info callback.
	 *
	 * @param _outer the enclosing player
	 * @param _item the item
	 */
	Audioplayer_1604083847_0050b8cb15$17(final Audioplayer_1604083847_0050b8cb15 _outer, final AudioItem _item) {
		audioplayer = _outer;
		item = _item;
	}
	
	/**
	 * Shows the track info dialog with the received info.
	 *
	 * @param trackInfo the track info, may be null
	 */
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
	    // Removes dialog 3 before dialog 2 is shown with the new details.
	    audioplayer.removeDialog(3);
	    // The reset comes first; otherwise fields from the previous track would remain wherever
	    // this callback does not assign them.
	    Audioplayer_1604083847_0050b8cb15.resetTrackInfo(audioplayer);
		// Runs before the info fields are assigned, so those assignments survive.
		Audioplayer_1604083847_0050b8cb15.clearTrackFields(audioplayer);
	    
		audioplayer.infoTitle = item.title;
		
		if (trackInfo != null) {
		    audioplayer.infoAlbum = trackInfo.album;//Album
		    audioplayer.infoArtist = trackInfo.artist;//Artist
		    audioplayer.infoTrackName = trackInfo.trackName;//Track name
		} else {
		    // Null info from the lookup still opens the dialog, just with blank album, artist and
		    // track fields.
		    audioplayer.infoAlbum = "";//Album
		    audioplayer.infoArtist = "";//Artist
		    audioplayer.infoTrackName = "";//Track name
		}
		
		audioplayer.infoBitrate = "";//Bitrate
		audioplayer.infoPlaylist = item.playlistName;//Playlist
		Audioplayer_1604083847_0050b8cb15.updateDisplayedTrack(audioplayer);
		
		audioplayer.showingTrackInfo = true;
		audioplayer.showDialog(2);
	}
}
