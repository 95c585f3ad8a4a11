/*
 * Sets a fragment's protected presenter field, reachable because both share this package.
 */
package com.wh2007.mvp.base;

public final class FragmentBinder<T extends MvpPresenter> {

    public static <T extends MvpPresenter> void injectPresenter(IBaseMvpFragment<T> fragment, T presenter) {
        fragment.presenter = presenter;
    }

}
