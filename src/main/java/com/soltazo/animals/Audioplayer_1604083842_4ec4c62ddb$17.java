/*
 * Track-info callback for one AudioItem that fills the activity's info fields, removes dialog 3
 * and shows dialog 2.
 */
package com.soltazo.animals;

final class Audioplayer_1604083842_4ec4c62ddb$17 implements InfoCallback {

final AudioItem item;
final Audioplayer_1604083842_4ec4c62ddb activity;

Audioplayer_1604083842_4ec4c62ddb$17(Audioplayer_1604083842_4ec4c62ddb activity, AudioItem item) {
	this.activity = activity;
	this.item = item;
}

@Override
public final void onInfo(TrackInfo info) {
	activity.removeDialog(3);
	activity.showPlaybackMessage();
	activity.infoTitle = item.title;
	// A null info gives empty description, attribution and license instead of null.
	if (info != null) {
		activity.infoDescription = info.description;
		activity.infoAttribution = info.attribution;											// attribution for current audio item
		activity.infoLicense = info.license;
	} else {
		activity.infoDescription = "";
		activity.infoAttribution = "";
		activity.infoLicense = "";
	}
	// The filename is always cleared, and the URI comes from the item rather than from the info.
	activity.infoFilename = "";
	activity.infoUri = item.uri;
	activity.updateFavoriteItemHighlight();
	activity.infoDialogPending = true;
	activity.updatePlaylistActions();
	activity.showDialog(2);
}

}
