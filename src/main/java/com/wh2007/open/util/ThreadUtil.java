package com.wh2007.open.util;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs code on the main thread or on a handler's thread, at once when already there.
 */
public final class ThreadUtil {
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    private ThreadUtil() {
    }

    public static void runInUIThread(Runnable runnable) {
        runInHandlerThread(MAIN_HANDLER, runnable);
    }

    public static void runInHandlerThread(Handler handler, Runnable runnable) {
        if (Looper.myLooper() == handler.getLooper()) {
            runnable.run();
        } else {
            handler.post(runnable);
        }
    }

    /**
     * An interrupt ends the sleep early and is kept as the thread's interrupt flag.
     */
    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
