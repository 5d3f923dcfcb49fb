/*
 * Fills the owner's item fields from an AudioItem alone, with no track info lookup, then closes
 * dialog 3 and shows dialog 2.
 */
package com.soltazo.animals;

final class ShowItemDialogRunnable implements Runnable {
	final Audioplayer_1604083844_48c5987ab0 owner;
	final AudioItem item;

	ShowItemDialogRunnable(Audioplayer_1604083844_48c5987ab0 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.clearItemInfo();
		owner.setTrackHasCuePoints();
		owner.itemTitle = item.title;
		// Only the title and details come from the item; creator, source, notes and comment are
		// left as empty strings.
		owner.itemCreator = "";
		owner.itemSource = "";
		owner.itemNotes = "";
		owner.itemComment = "";
		owner.itemDetails = item.details;
		owner.updateItemInfo();
		owner.itemDialogReady = true;
		owner.showDialog(2);
	}
	
}
