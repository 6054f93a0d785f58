/*
 * Static helpers that read display metrics and orientation from a Context's resources to size
 * layouts.
 */
package com.melroVex.CM.music;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

final class ScreenUtils {
    private ScreenUtils() {
    }

    /** The display's width in pixels when held upright: the smaller of its two sides. */
    static int getScreenWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Taking the minimum gives the same value in either orientation, e.g. 1080 for a 1080×1920
        // or a 1920×1080 report.
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }

    /** Columns are adapted only in landscape, where the view is wider than the upright screen. */
    static boolean shouldAdaptColumns(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }
}
