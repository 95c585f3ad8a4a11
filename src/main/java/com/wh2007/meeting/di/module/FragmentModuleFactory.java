/*
 * Supplies the Fragment held by a FragmentModule; get reads the module's field on each call, so it
 * returns whatever Fragment the module was built with.
 */
package com.wh2007.meeting.di.module;

import android.support.v4.app.Fragment;

import dagger.internal.Factory;

public final class FragmentModuleFactory implements Factory<Fragment> {
    private final FragmentModule module;

    /**
     * Private, so create is the only way to obtain one.
     */
    private FragmentModuleFactory(FragmentModule module) {
        this.module = module;
    }

    public static FragmentModuleFactory create(FragmentModule module) {
        return new FragmentModuleFactory(module);
    }

    @Override
    public Fragment get() {
        return module.fragment;
    }
}
