package com.soltazo.animals;

/**
 * Displays the track info dialog without fetched info.
 *
 */
final class ShowTrackInfoRunnable implements Runnable {
	
	final Audioplayer_1604083843_aedd190481 owner;
	
	final AudioItem item;
	
	ShowTrackInfoRunnable(final Audioplayer_1604083843_aedd190481 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	/**
	 * Sets up a mostly blank track info dialog, then displays the dialog.
	 */
	@Override
	public final void run() {
		// Remove the dialog shown while fetching.
		owner.removeDialog(3);
		owner.cancelTrackInfoRequest();
		owner.prepareTrackInfoDialog();
		// Prepare what we have.
		owner.infoTitle = item.title;
		owner.infoArtist = "";
		owner.infoAlbum = "";
		owner.infoDetails = "";
		owner.infoExtra = "";
		owner.infoDescription = item.description;
		owner.storeTrackInfo();
		owner.trackInfoShown = true;
		// Show the track info dialog.
		owner.showDialog(2);
	}
}
