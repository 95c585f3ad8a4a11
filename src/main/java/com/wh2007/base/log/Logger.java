/*
 * Static logging front end that forwards messages above level 2 to one lazily created LogBuffer,
 * but only while the enabled flag is set.
 */
package com.wh2007.base.log;

import com.wh2007.open.util.LogUtil;

public class Logger extends LogUtil {
    /**
     * Volatile for the double-checked creation in getWriter, which locks on LogBuffer.class.
     */
    private static volatile LogBuffer writer;

    private static boolean enabled;

    private static LogBuffer getWriter() {
        if (writer == null) {
            synchronized (LogBuffer.class) {
                if (writer == null) {
                    writer = new LogBuffer();
                }
            }
        }
        return writer;
    }

    private static synchronized boolean isEnabled() {
        return enabled;
    }

    public static void logInfo(String str, String str2) {
        logMessage(3, 103, str, str2);
    }

    public static void logMessage(int level, int code, String tag, String message) {
        try {
            if (!isEnabled()) {
                return;
            }
            if (level <= 2) {
                return;
            }
            getWriter().append(level, code, tag, message);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
