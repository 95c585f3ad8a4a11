/*
 * Holds the Activity given at construction for its factory to supply.
 */
package com.wh2007.meeting.di.module;

import android.app.Activity;

public class ActivityModule {
    final Activity activity;

    public ActivityModule(Activity activity) {
        this.activity = activity;
    }
}
