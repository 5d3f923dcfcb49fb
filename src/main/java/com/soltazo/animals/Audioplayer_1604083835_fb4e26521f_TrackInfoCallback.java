/*
 * Receives looked-up TrackInfo for one AudioItem and fills the owning activity's track-info
 * fields. The title and description come from the item, and artist, album and details come from
 * the result. It then refreshes the text and shows dialog 2 after removing dialog 3.
 */
package com.soltazo.animals;

final class Audioplayer_1604083835_fb4e26521f_TrackInfoCallback implements InfoCallback {

	private final Audioplayer_1604083835_fb4e26521f owner;
	private final AudioItem item;

	Audioplayer_1604083835_fb4e26521f_TrackInfoCallback(
			Audioplayer_1604083835_fb4e26521f owningAudioPlayerActivity, AudioItem item) {;
		this.owner = owningAudioPlayerActivity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.finishTrackInfoTask();	
		owner.trackInfoTitle = item.title;
		// A null result still shows the dialog, with those three fields set to empty strings.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoDetails = trackInfo.details;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoDetails = "";
		}
		owner.trackInfoLyricsOrReviews = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoText();
		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDialog();	
		owner.showDialog(2);
	}

} // End of class Audioplayer_1604083835_fb4e26521f_TrackInfoCallback
