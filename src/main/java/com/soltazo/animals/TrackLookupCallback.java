/*
 * Passes a fetch result, together with its item, to the player. On failure it stores the message
 * in lookupError only for codes -1 and -3 and ignores any other code.
 */
package com.soltazo.animals;

final class TrackLookupCallback implements TrackInfoFetcher.FetchListener {

	final Audioplayer_1604083837_ecd7c20656 player;
	final AudioItem item;

	TrackLookupCallback( Audioplayer_1604083837_ecd7c20656 player, AudioItem item ) {
		this.player = player;
		this.item = item;
	}

	@Override
	public final void onResult(AudioResult result) {
		player.onTrackInfoFetched(this.item, result);
	}

	@Override
	public final void onFailure(String errMsg, int errCode) {
		if ( errCode == -1 || errCode == -3 ){
		    player.lookupError = errMsg;
		}
	}

}
