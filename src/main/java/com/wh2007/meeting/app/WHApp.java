package com.wh2007.meeting.app;

import com.wh2007.common.CommonApplication;
import com.wh2007.meeting.di.AppComponent;
import com.wh2007.meeting.di.DaggerAppComponent;
import com.wh2007.meeting.di.module.AppModule;

/**
 * The application (manifest android:name). Brand id 0: the default, non-OEM build.
 */
public class WHApp extends CommonApplication {
    private AppComponent appComponent;

    /**
     * Null until CommonApplication.onCreate has run the start-up template.
     */
    public static WHApp getInstance() {
        return (WHApp) CommonApplication.getInstance();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appComponent = DaggerAppComponent.builder().module(new AppModule(this)).build();
    }

    public AppComponent getAppComponent() {
        return appComponent;
    }

    @Override
    protected int getOemId() {
        return 0;
    }

    /**
     * Called by the splash once its defaults are in place; the app has nothing left to prepare.
     */
    public void onSplashReady() {
    }

    /**
     * Without storage the app cannot keep its files, so it exits.
     */
    public void onStorageDenied() {
        exitApp();
    }
}
