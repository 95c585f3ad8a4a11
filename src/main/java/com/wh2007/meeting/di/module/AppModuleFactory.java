/*
 * Supplies the Application held by an AppModule; get reads the module's field on each call, so it
 * returns whatever Application the module was built with.
 */
package com.wh2007.meeting.di.module;

import android.app.Application;

import dagger.internal.Factory;

public final class AppModuleFactory implements Factory<Application> {
    private final AppModule module;

    /**
     * Private, so create is the only way to obtain one.
     */
    private AppModuleFactory(AppModule module) {
        this.module = module;
    }

    public static AppModuleFactory create(AppModule module) {
        return new AppModuleFactory(module);
    }

    @Override
    public Application get() {
        return module.application;
    }
}
