/*
 * Shows dialog 2 for an item without any track info, with the same effect as the info callback
 * given null. It records the item's feed URL and result id, and clears source type, MIME type,
 * codecs and quality to empty strings. Playlist actions are refreshed before these fields change.
 */
package com.soltazo.animals;

final class Audioplayer$18 implements Runnable {
    final AudioItem item;
    final Audioplayer activity;

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.showPlaybackMessage();
        this.activity.updatePlaylistActions();
        this.activity.mCurrentFeedURL = this.item.feedUrl;
        this.activity.mCurrentSourceType = "";
        this.activity.mCurrentMimeType = "";
        this.activity.mCurrentCodecs = "";
        this.activity.mCurrentQuality = "";
        this.activity.mCurrentResultId = this.item.resultId;
        this.activity.updateFavoriteItemHighlight();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }

    Audioplayer$18(final Audioplayer activity, final AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }
}
