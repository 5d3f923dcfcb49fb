/*
 * Fetch listener bound to one AudioItem: a successful fetch hands the item and result to
 * validateAndStart, while errors with codes -3 or -1 store the message on the activity and other
 * codes are ignored.
 */
package com.soltazo.animals;

final class Audioplayer_1604083842_4ec4c62ddb$16 implements AudioSource.FetchListener {

final AudioItem item;
final Audioplayer_1604083842_4ec4c62ddb activity;

Audioplayer_1604083842_4ec4c62ddb$16(Audioplayer_1604083842_4ec4c62ddb activity, AudioItem item) {
	this.activity = activity;
	this.item = item;
}

@Override
public final void onFetched(AudioResult audioResult) {
	activity.validateAndStart(item, audioResult);
}

@Override
public final void onError(String errMsg, int errCode) {
	if (errCode == -3 || errCode == -1) {
		activity.errorMessage = errMsg;
	}
}

}
