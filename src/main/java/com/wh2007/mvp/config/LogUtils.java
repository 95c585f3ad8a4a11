/*
 * Sets up the Logger library with a pretty-print format whose output is switched on or off by one
 * flag, and logs objects at debug level.
 */
package com.wh2007.mvp.config;

import android.support.annotation.Nullable;

import com.orhanobut.logger.AndroidLogAdapter;
import com.orhanobut.logger.Logger;
import com.orhanobut.logger.PrettyFormatStrategy;

public class LogUtils {
    /**
     * 以新的log规则打印
     */
    public static void initLogger(final boolean isdebug, String prefix) {
        PrettyFormatStrategy.Builder formatStrategy = PrettyFormatStrategy.newBuilder();
        formatStrategy.showThreadInfo(true);
        formatStrategy.methodCount(2);
        formatStrategy.methodOffset(5);
        formatStrategy.tag(prefix);
        Logger.addLogAdapter(new AndroidLogAdapter(formatStrategy.build()) {
            @Override
            public boolean isLoggable(int priority, @Nullable String tag) {
                // Ignores priority and tag, so passing false to initLogger silences every message
                // sent through this adapter at any level.
                return isdebug;
            }
        });
    }

    /**
     * 以新的log规则打印对象
     */
    public static void logObject(Object object) {
        // Logs at debug level, so nothing appears through this adapter when initLogger was given
        // false.
        Logger.d(object);
    }
}
