/*
 * Holds the Fragment given at construction for its factory to supply.
 */
package com.wh2007.meeting.di.module;

import android.support.v4.app.Fragment;

public class FragmentModule {
    final Fragment fragment;

    public FragmentModule(Fragment fragment) {
        this.fragment = fragment;
    }
}
