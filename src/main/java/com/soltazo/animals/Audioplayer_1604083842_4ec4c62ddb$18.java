/*
 * Runnable that removes dialog 3 and shows dialog 2 for one AudioItem, using only its title and
 * URI and clearing the other info fields, like the info callback's null-info path except that
 * updatePlaylistActions runs before the fields are set.
 */
package com.soltazo.animals;

final class Audioplayer_1604083842_4ec4c62ddb$18 implements Runnable {

final AudioItem item;
final Audioplayer_1604083842_4ec4c62ddb activity;

Audioplayer_1604083842_4ec4c62ddb$18(Audioplayer_1604083842_4ec4c62ddb activity, AudioItem item) {
	this.activity = activity;
	this.item = item;
}

@Override
public final void run() {
	activity.removeDialog(3);
	activity.showPlaybackMessage();
	activity.updatePlaylistActions();
	activity.infoTitle = item.title;
	activity.infoDescription = "";
	activity.infoAttribution = "";
	activity.infoLicense = "";
	activity.infoFilename = "";
	activity.infoUri = item.uri;
	activity.updateFavoriteItemHighlight();
	activity.infoDialogPending = true;
	activity.showDialog(2);
}

}
