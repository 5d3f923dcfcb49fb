/*
 * Fills the player's details fields for one item without any track info, then shows dialog 2. Only
 * the title and description come from the item; the other fields are blanked, and dialog 3 and the
 * progress dialog are closed first.
 */
package com.soltazo.animals;

final class ItemRunnable implements Runnable {

	final Audioplayer_1604083844_61def655f8 outer;
	final AudioItem item;

	ItemRunnable(Audioplayer_1604083844_61def655f8 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.hideProgressDialog();
		outer.resetDetailsDialog();
		outer.detailsTitle = item.title;
		outer.detailsArtist = "";
		outer.detailsAlbum = "";
		outer.detailsComment = "";
		outer.detailsNote = "";
		outer.detailsDescription = item.description;
		outer.updateTrackButton();
		outer.detailsRequested = true;
		outer.showDialog(2);
	}
}
