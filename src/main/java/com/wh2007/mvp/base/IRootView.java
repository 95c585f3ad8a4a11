/*
 * Base custom view that builds itself in every constructor through init, which calls getLayout,
 * binds views with ButterKnife, then runs initView and initData. Attaching to a window rebinds the
 * views if they were unbound and attaches the presenter. Detaching detaches the presenter and
 * unbinds, clearing unbinder so the next attach binds again.
 */
package com.wh2007.mvp.base;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import butterknife.ButterKnife;
import butterknife.Unbinder;

public abstract class IRootView<T extends MvpPresenter> extends View implements MvpView {
    protected T presenter;

    protected Unbinder unbinder;

    public IRootView(Context context) {
        super(context);
        // init runs inside the constructor, before subclass field initializers, so overrides
        // called from it see default field values.
        init();
    }

    public IRootView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public IRootView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Only null after an earlier detach, so a view that is attached again gets its bindings
        // back.
        if (unbinder == null) {
            unbinder = ButterKnife.bind(this);
        }
        if (presenter != null) {
            presenter.attachView(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (presenter != null) {
            presenter.detachView();
        }
        if (unbinder != null) {
            unbinder.unbind();
            unbinder = null;
        }
    }

    protected void init() {
        getContext();
        // getLayout comes before the bind so the child views exist to be found.
        getLayout();
        unbinder = ButterKnife.bind(this);

        initView();

        initData();
    }

    protected abstract void getLayout();

    protected abstract void initView();

    protected abstract void initData();
}
