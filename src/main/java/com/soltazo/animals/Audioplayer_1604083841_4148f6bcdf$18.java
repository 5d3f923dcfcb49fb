/*
 * Removes dialog 3, blanks every info field, keeps only the item's title and description, and
 * shows dialog 2.
 */
package com.soltazo.animals;

// Shows the track info dialog with only the audio item's own details.
final class TrackInfoRunnable implements Runnable {
	final Audioplayer_1604083841_4148f6bcdf activity;
	final AudioItem item;

	TrackInfoRunnable(Audioplayer_1604083841_4148f6bcdf activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.onTrackInfoRequestFinished();
		// Here the dialog is prepared before the fields are filled, which is the reverse of the
		// order in the info callback.
		activity.prepareTrackInfoDialog();
		activity.itemTitle = item.title;
		activity.infoTitle = "";
		activity.infoSubtitle = "";
		activity.infoDescription = "";
		activity.infoNote = "";
		activity.itemDescription = item.description;
		activity.updateTrackInfoText();
		activity.trackInfoShown = true;
		activity.showDialog(2);
	}
}
