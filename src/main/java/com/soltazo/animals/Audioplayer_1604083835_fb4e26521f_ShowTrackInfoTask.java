/*
 * A Runnable that shows the track-info dialog for an AudioItem using only the item's own title and
 * description. It clears the owning activity's artist, album, details and lyrics fields, refreshes
 * the text, and shows dialog 2 after removing dialog 3.
 */
package com.soltazo.animals;

final class Audioplayer_1604083835_fb4e26521f_ShowTrackInfoTask implements Runnable {

	private final Audioplayer_1604083835_fb4e26521f owner;
	private final AudioItem item;

	Audioplayer_1604083835_fb4e26521f_ShowTrackInfoTask(
			Audioplayer_1604083835_fb4e26521f owningAudioPlayerActivity, AudioItem item) {;
		this.owner = owningAudioPlayerActivity;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.finishTrackInfoTask();	
		owner.prepareTrackInfoDialog();	
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoDetails = "";
		owner.trackInfoLyricsOrReviews = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoText();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
	
} // end class Audioplayer_1604083835_fb4e26521f_ShowTrackInfoTask
