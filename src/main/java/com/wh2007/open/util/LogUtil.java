package com.wh2007.open.util;

import android.text.TextUtils;
import android.util.Log;

import com.wh2007.open.AppContext;

/**
 * Logcat output of the library. Nothing is written while AppContext.setLogEnabled(false);
 * debug lines also need AppContext.setDebug(true).
 */
public class LogUtil {
    private static final String TAG = "WHLog";

    public static void error(String msg) {
        error(TAG, msg);
    }

    /**
     * The parts after the tag are joined into one message.
     */
    public static void error(String tag, String... parts) {
        if (AppContext.isLogEnabled()) {
            Log.e(tag, TextUtils.join("", parts));
        }
    }

    public static void debug(String tag, String msg) {
        if (AppContext.isLogEnabled() && AppContext.isDebug()) {
            Log.d(tag, msg);
        }
    }
}
