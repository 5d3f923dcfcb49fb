/*
 * Receives the result of an audio fetch for one item. A success is passed with the item to the
 * owner's getInfo. An error message is stored on the owner only for track types -3 and -1.
 */
package com.soltazo.animals;

final class Audioplayer_1604083848_9865eb65ac$16
    implements
         AudioFetcher.FetchListener {
	final Audioplayer_1604083848_9865eb65ac owner;
    final AudioItem 				item;

    Audioplayer_1604083848_9865eb65ac$16(Audioplayer_1604083848_9865eb65ac owner, AudioItem item) {
        this.owner = owner;
    	this.item = item;
     }

    @Override
    public final void  onFetched(AudioResult result) {
    	owner
    	      .getInfo(item, result);
    }

    @Override
    public final void onFetchError(String message, int trackType) {
        if (  (trackType == -3)
               || (trackType == -1)              ) {
        	owner
        	      .fetchErrorMessage
        	          = message;
        }

    }

}
