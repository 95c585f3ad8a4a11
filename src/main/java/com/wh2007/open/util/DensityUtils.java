package com.wh2007.open.util;

import android.content.Context;

/**
 * dp to pixel conversion with the screen density.
 */
public final class DensityUtils {
    private DensityUtils() {
    }

    public static int dpToPx(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
