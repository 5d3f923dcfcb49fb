/*
 * Receives fetch callbacks for one AudioItem on behalf of the activity: it records error messages
 * in the activity's errorMessage and hands each result, paired with its item, to
 * handleFetchResult.
 */
package com.soltazo.animals;

final class Audioplayer_1604083835_2ab7126a15$16 implements AudioSource.FetchListener {
    private Audioplayer_1604083835_2ab7126a15 activity;
    private AudioItem item;

    Audioplayer_1604083835_2ab7126a15$16(Audioplayer_1604083835_2ab7126a15 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void onStatus(String message, int code) {
        // Codes -3 and -1 come with an error message
        if(code == -3 || code == -1) {
            this.activity.errorMessage = message;
        }
    }

    @Override
    public void onResult(AudioResult audioresult) {
        // Keeping the item in this listener lets the activity know which item a result belongs to.
        this.activity.handleFetchResult(this.item, audioresult);
    }
}
