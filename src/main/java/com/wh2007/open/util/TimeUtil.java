package com.wh2007.open.util;

import java.util.Locale;

public final class TimeUtil {
    private TimeUtil() {
    }

    /**
     * The time left from now to end (both in milliseconds) as H:mm:ss; 0:00:00 once end is reached.
     */
    public static String getCountDown(long now, long end) {
        long seconds = Math.max(0, end - now) / 1000;
        return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }
}
