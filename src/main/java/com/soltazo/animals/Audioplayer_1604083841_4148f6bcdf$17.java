/*
 * Handles the answer to a track info request: it removes dialog 3, fills the activity's info
 * fields and shows dialog 2.
 */
package com.soltazo.animals;

// Fills the track info fields from the fetched info (or blanks them) and shows the track info dialog.
final class TrackInfoCallback implements InfoCallback {
	final Audioplayer_1604083841_4148f6bcdf activity;
	final AudioItem item;

	TrackInfoCallback(Audioplayer_1604083841_4148f6bcdf activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		activity.removeDialog(3);
		activity.onTrackInfoRequestFinished();
		activity.itemTitle = item.title;
		// A null info blanks the three info fields, leaving only the item's own title and
		// description.
		if (info != null) {
			activity.infoTitle = info.title;
			activity.infoSubtitle = info.subtitle;
			activity.infoDescription = info.description;
		}
		else {
			activity.infoTitle = "";
			activity.infoSubtitle = "";
			activity.infoDescription = "";
		}
		activity.infoNote = "";
		activity.itemDescription = item.description;
		// The text is rebuilt after all fields are set and before the dialog is prepared and
		// shown.
		activity.updateTrackInfoText();
		activity.trackInfoShown = true;
		activity.prepareTrackInfoDialog();
		activity.showDialog(2);
	}
}
