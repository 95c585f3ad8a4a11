package com.wh2007.mvp.app;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;

import com.wh2007.mvp.event.AppStopEvent;

import org.greenrobot.eventbus.EventBus;

/**
 * Application template: onCreate keeps the process context, picks the debug or release hook from
 * the debuggable flag, then runs initCore, initThirdParty, initServices and registerListeners in
 * that order, and reports foreground changes (any activity started) to onForegroundChanged.
 */
public abstract class App extends Application {
    public static Context context;

    private int startedActivities = 0;
    private boolean inForeground = false;

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            onDebugMode();
        } else {
            onReleaseMode();
        }
        initCore();
        initThirdParty();
        initServices();
        registerListeners();
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityStarted(Activity activity) {
                if (++startedActivities == 1) setInForeground(true);
            }

            @Override
            public void onActivityStopped(Activity activity) {
                if (--startedActivities == 0) setInForeground(false);
            }

            @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
            @Override public void onActivityResumed(Activity activity) {}
            @Override public void onActivityPaused(Activity activity) {}
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
            @Override public void onActivityDestroyed(Activity activity) {}
        });
    }

    public void onDebugMode() {
    }

    public void onReleaseMode() {
    }

    protected void initCore() {
    }

    protected void initThirdParty() {
    }

    protected void initServices() {
    }

    public void registerListeners() {
    }

    /**
     * Also set by the app itself, e.g. to false before it sends the user to the home screen for
     * screen sharing. onForegroundChanged runs, and AppStopEvent is posted, only when the value
     * changes.
     */
    public void setInForeground(boolean inForeground) {
        if (this.inForeground != inForeground) {
            this.inForeground = inForeground;
            onForegroundChanged(inForeground);
            EventBus.getDefault().post(new AppStopEvent(inForeground));
        }
    }

    public void onForegroundChanged(boolean isFront) {
    }
}
