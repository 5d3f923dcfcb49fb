package com.soltazo.animals;

/**
 * Implements FetchListener to receive notices when data results from the fetch are ready.
 *
 */
final class ResultFetchListener implements AudioResultFetcher.FetchListener {
	
	final Audioplayer_1604083843_aedd190481 owner;
	
	final AudioItem item;
	
	/**
	 * Each listener is tied to one owner and one item for the result it passes back.
	 */
	ResultFetchListener(final Audioplayer_1604083843_aedd190481 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	/**
	 * Passes a result that was successfully fetched to the owner.
	 * 
	 * @param result The Result that was fetched.
	 */
	@Override
	public final void onResult(AudioResult result) {
		owner.handleFetchResult(item, result);
	}
	
	/**
	 * Called when the fetch failed.
	 * 
	 * @param message The error message.
	 * @param errorCode The error code.
	 */
	@Override
	public final void onError(String message, int errorCode) {
		// Only the codes -3 and -1 keep the message.
		if (errorCode == -3 ||
				errorCode == -1) {
			owner.fetchErrorMessage = message;
		}
	}
}
