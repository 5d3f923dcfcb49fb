/*
 * Receives track info looked up for one item and shows it in the owner's item dialog. Dialog 3 is
 * removed and the fields are cleared, then the fields are filled from the item and the result, and
 * dialog 2 is shown.
 */
package com.soltazo.animals;

final class TrackInfoCallback implements OnTrackInfoCompleteListener {
	final Audioplayer_1604083844_48c5987ab0 owner;
	final AudioItem item;

	TrackInfoCallback(Audioplayer_1604083844_48c5987ab0 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfoComplete(final TrackInfo result) {
		owner.removeDialog(3);
		owner.clearItemInfo();
		owner.itemTitle = item.title;
		if (result != null) {
			owner.itemCreator = result.creator;
			owner.itemSource = result.source;
			owner.itemNotes = result.notes;
		}
		else {
			owner.itemCreator = "";
			owner.itemSource = "";
			owner.itemNotes = "";
		}
		owner.itemComment = "";
		owner.itemDetails = item.details;
		owner.updateItemInfo();
		// The item info is updated and the ready flag set before showDialog is called.
		owner.itemDialogReady = true;
		owner.setTrackHasCuePoints();
		owner.showDialog(2);
	}

}
