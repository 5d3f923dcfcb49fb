/*
 * Hands a fetch result and the captured item to the activity's validateAndStart; on failure, it
 * keeps the reported name for later only for some error codes.
 */
package com.soltazo.animals;

final class Audioplayer_1604083846_46e92eb702$16 implements AudioSource.FetchListener {
	final Audioplayer_1604083846_46e92eb702 activity;
	final AudioItem item;

	Audioplayer_1604083846_46e92eb702$16(Audioplayer_1604083846_46e92eb702 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override public final void onResult(AudioResult result) {
		activity.validateAndStart(item, result);
	}

	@Override public final void onError(String username, int errorCode) {
		// Only codes -3 and -1 store the name; any other error code is ignored without a trace.
		if ((errorCode == -3 || errorCode == -1)) {
			activity.pendingName = username;
		}
	}
}
