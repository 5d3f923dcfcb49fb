package com.soltazo.animals;

import android.content.Context;

final class DisplayUtils {

    private DisplayUtils() {
    }

    /** A screen whose smallest side is at least 600dp counts as a tablet. */
    static boolean isTablet(final Context context) {
        // smallestScreenWidthDp does not change on rotation, so neither does the answer.
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /** The screen's width in dp. */
    static int getScreenWidth(final Context context) {
        // Unlike smallestScreenWidthDp, this changes with rotation.
        return context.getResources().getConfiguration().screenWidthDp;
    }
}
