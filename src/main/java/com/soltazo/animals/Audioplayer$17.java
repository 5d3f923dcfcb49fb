/*
 * Handles the track info fetched for an audio item on the activity. It swaps dialog 3 for dialog 2
 * and records the item's feed URL and result id as current. It copies source type, MIME type and
 * codecs from the info, clears quality, and refreshes the favorite highlight and playlist actions.
 */
package com.soltazo.animals;

final class Audioplayer$17 implements InfoCallback {
    final AudioItem item;
    final Audioplayer activity;

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        this.activity.showPlaybackMessage();
        this.activity.mCurrentFeedURL = this.item.feedUrl;
        // A null info still marks track info as showing, with the three fields cleared to empty
        // strings instead of keeping the previous item's values.
        if (trackInfo != null) {
            this.activity.mCurrentSourceType = trackInfo.sourceType;
            this.activity.mCurrentMimeType = trackInfo.mimeType;
            this.activity.mCurrentCodecs = trackInfo.codecs;
        } else {
            this.activity.mCurrentSourceType = "";
            this.activity.mCurrentMimeType = "";
            this.activity.mCurrentCodecs = "";
        }
        this.activity.mCurrentQuality = "";
        this.activity.mCurrentResultId = this.item.resultId;
        this.activity.updateFavoriteItemHighlight();
        this.activity.showingTrackInfo = true;
        this.activity.updatePlaylistActions();
        this.activity.showDialog(2);
    }

    Audioplayer$17(final Audioplayer activity, final AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }
}
