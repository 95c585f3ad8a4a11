/*
 * Holds the Application given at construction for its factory to supply.
 */
package com.wh2007.meeting.di.module;

import android.app.Application;

public class AppModule {
    final Application application;

    public AppModule(Application application) {
        this.application = application;
    }
}
