/*
 * Sets an activity's protected presenter field, reachable because both share this package.
 */
package com.wh2007.mvp.base;

public final class ActivityBinder<T extends MvpPresenter> {

    public static <T extends MvpPresenter> void injectPresenter(IBaseMvpActivity<T> activity, T presenter) {
        activity.presenter = presenter;

    }

}
