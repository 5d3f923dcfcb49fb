/*
 * Passes the fetch result for the item captured at construction to the owner's onFetchResult, and
 * keeps selected messages as the owner's lastError.
 */
package com.soltazo.animals;

final class Audioplayer_1604083847_738f004756$16
        implements AudioSource.FetchListener {
    final Audioplayer_1604083847_738f004756 owner;
    final AudioItem item;
    Audioplayer_1604083847_738f004756$16(
            Audioplayer_1604083847_738f004756 owner,
            AudioItem nowplaying) {
        this.owner = owner;
        this.item = nowplaying;
    }

    @SuppressWarnings("synthetic-access")
    @Override
    public final void onResult(AudioResult result) {
        owner.onFetchResult(item, result);
    }

    @Override
    public final void onMessage(String msg, int type) {
        // Only types -3 and -1 are kept; other message types are dropped.
        if (type == -3 || type == -1) {
            owner.lastError = msg;
        }
    }
}
