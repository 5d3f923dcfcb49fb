/*
 * Fetch listener for a single audio item on the player activity: a resolved result is passed with
 * that item to validateAndStart, and a source-selection report stores the source name on the
 * activity for two specific return codes.
 */
package com.soltazo.animals;

final class Audioplayer_1604083841_daac5b91a4$16 implements AudioSource.FetchListener {

    final Audioplayer_1604083841_daac5b91a4 activity;
    final AudioItem item;

    Audioplayer_1604083841_daac5b91a4$16(Audioplayer_1604083841_daac5b91a4 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onItemResolved(AudioResult audioResult) {
        this.activity.validateAndStart(this.item, audioResult);
    }

    @Override
    public final void onSourceSelected(String sourceName, int retCode) {
        // Only codes -3 and -1 record sourceName in selectedSource; any other code leaves the
        // activity's selected source unchanged.
        switch (retCode) {
            case -3:
                /* fall through */
            case -1:
                this.activity.selectedSource = sourceName;
                break;

            default:
                break;
        }
    }
}
