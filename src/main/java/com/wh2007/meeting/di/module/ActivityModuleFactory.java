/*
 * Supplies the Activity held by an ActivityModule; get reads the module's field on each call, so
 * it returns whatever Activity the module was built with.
 */
package com.wh2007.meeting.di.module;

import android.app.Activity;

import dagger.internal.Factory;

public final class ActivityModuleFactory implements Factory<Activity> {
    private final ActivityModule module;

    /**
     * Private, so create is the only way to obtain one.
     */
    private ActivityModuleFactory(ActivityModule module) {
        this.module = module;
    }

    public static ActivityModuleFactory create(ActivityModule module) {
        return new ActivityModuleFactory(module);
    }

    @Override
    public Activity get() {
        return module.activity;
    }
}
