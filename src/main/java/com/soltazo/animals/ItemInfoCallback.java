/*
 * Fills the player's details fields for one item from the fetched track info, then shows dialog 2.
 * When the info is null, artist, album and comment are blanked, and title and description still
 * come from the item.
 */
package com.soltazo.animals;

final class ItemInfoCallback implements InfoCallback {
	final Audioplayer_1604083844_61def655f8 outer;
	final AudioItem item;

	ItemInfoCallback(Audioplayer_1604083844_61def655f8 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo itemInfo) {
		// Dialog 3 and the progress dialog are closed before the details dialog is shown.
		outer.removeDialog(3);
		outer.hideProgressDialog();
		outer.detailsTitle = item.title;
		if (itemInfo != null) {
			outer.detailsArtist = itemInfo.artist;
			outer.detailsAlbum = itemInfo.album;
			outer.detailsComment = itemInfo.comment;
		} else {
			outer.detailsArtist = "";
			outer.detailsAlbum = "";
			outer.detailsComment = "";
		}
	            
		outer.detailsNote = "";
		outer.detailsDescription = item.description;
		outer.updateTrackButton();
		outer.detailsRequested = true;
		outer.resetDetailsDialog();
		outer.showDialog(2);
	}
	
}
