package com.wh2007.open;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.support.annotation.StringRes;

/**
 * Process-wide holder of the application context and of the library switches. init registers
 * activity lifecycle callbacks: the app is in the background while none of its activities is
 * started (also before the first one starts). Called once per Application instance.
 */
public final class AppContext {
    private static Application application;
    private static volatile int startedActivities;
    private static volatile boolean debug;
    private static volatile boolean logEnabled = true;

    private AppContext() {
    }

    public static void init(Application app) {
        application = app;
        startedActivities = 0;
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityStarted(Activity activity) {
                startedActivities++;
            }

            @Override
            public void onActivityStopped(Activity activity) {
                startedActivities--;
            }

            @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
            @Override public void onActivityResumed(Activity activity) {}
            @Override public void onActivityPaused(Activity activity) {}
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
            @Override public void onActivityDestroyed(Activity activity) {}
        });
    }

    public static boolean isInstalled() {
        return application != null;
    }

    public static Context getContext() {
        return application;
    }

    public static String getString(@StringRes int resId) {
        return application.getString(resId);
    }

    public static AssetManager getAssets() {
        return application == null ? null : application.getAssets();
    }

    public static boolean isInBackground() {
        return startedActivities <= 0;
    }

    /**
     * Debug mode also lets LogUtil.debug lines through.
     */
    public static void setDebug(boolean isDebug) {
        debug = isDebug;
    }

    public static boolean isDebug() {
        return debug;
    }

    /**
     * Switches all LogUtil output on or off (on by default).
     */
    public static void setLogEnabled(boolean enabled) {
        logEnabled = enabled;
    }

    public static boolean isLogEnabled() {
        return logEnabled;
    }

    /**
     * USB camera policy switches; nothing in the app restricts USB cameras, so both are false.
     */
    public static boolean isUsbDisabled() {
        return false;
    }

    public static boolean isUsbRestricted() {
        return false;
    }

    /**
     * Whether pooled threads end as soon as they are idle; the app keeps them for reuse.
     */
    public static boolean shouldReleaseIdleThreads() {
        return false;
    }
}
