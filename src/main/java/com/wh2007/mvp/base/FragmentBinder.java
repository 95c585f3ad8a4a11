package com.wh2007.mvp.base;

public final class FragmentBinder<T extends MvpPresenter> implements c.b_2<IBaseMvpFragment<T>> {

    /**
     * Must run before onCreateView, where a non-null presenter is attached.
     */
    public static <T extends MvpPresenter> void bindPresenter(IBaseMvpFragment<T> fragment, T presenter) {
        fragment.presenter = presenter;
    }

}
