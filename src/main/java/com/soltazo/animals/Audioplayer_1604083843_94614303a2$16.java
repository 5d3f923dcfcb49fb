/*
 * Passes the result of an AudioSource fetch for one AudioItem back to the outer object's
 * validateAndStart, and keeps the message of certain status reports in its lastErrorMessage field.
 */
package com.soltazo.animals;

final class Audioplayer_1604083843_94614303a2$16 implements
                AudioSource.FetchListener {
    final Audioplayer_1604083843_94614303a2 outer;
    final AudioItem item;

    Audioplayer_1604083843_94614303a2$16(final Audioplayer_1604083843_94614303a2 activity,
                                         final AudioItem audioItem) {
        this.outer = activity;
        this.item = audioItem;
    }

    @Override
    public final void onFetched(final AudioResult result) {
        this.outer.validateAndStart(this.item, result);
    }

    @Override
    public final void onStatus(final String result, final int status) {
        // Only status -3 and status -1 store the message; every other status is ignored.
        switch (status) {
            case -3:
            case -1: {
                this.outer.lastErrorMessage = result;
            }
        }
    }
}
