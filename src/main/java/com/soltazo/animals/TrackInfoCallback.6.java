package com.soltazo.animals;

final class TrackInfoCallback implements InfoCallback {
	
	final Audioplayer_1604083843_aedd190481 owner;
	
	final AudioItem item;
	
	TrackInfoCallback(final Audioplayer_1604083843_aedd190481 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	/**
	 * InfoCallback called when the TrackInfo object has been retrieved.
	 * Sets the fields to the values found.
	 * 
	 * @param info The TrackInfo for the track, may be null.
	 */
	@Override
	public final void onTrackInfo(final TrackInfo info) {
		// Remove the dialog shown while fetching.
		owner.removeDialog(3);
		owner.cancelTrackInfoRequest();
		// Prepare the dialog data.
		owner.infoTitle = item.title;
		if (info != null) {
			owner.infoArtist = info.artist;
			owner.infoAlbum = info.album;
			owner.infoDetails = info.details;
		} else {
			// Blanks replace any values left from an earlier track when the info is null.
			owner.infoArtist = "";
			owner.infoAlbum = "";
			owner.infoDetails = "";
		}
		owner.infoExtra = "";
		owner.infoDescription = item.description;
		// Fields are stored and prepared before showDialog so the dialog shows this track's
		// values.
		owner.storeTrackInfo();
		owner.trackInfoShown = true;
		owner.prepareTrackInfoDialog();
		// Show the track info dialog.
		owner.showDialog(2);
	}
}
