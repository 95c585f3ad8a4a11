package com.wh2007.meeting.ui.fragments;

import android.content.Intent;

import com.wh2007.common.ui.BaseFragment;
import com.wh2007.meeting.app.WHApp;
import com.wh2007.meeting.di.DaggerFragmentComponent;
import com.wh2007.meeting.di.FragmentMembersInjector;
import com.wh2007.meeting.di.module.FragmentModule;
import com.wh2007.mvp.base.MvpPresenter;
import com.wh2007.mvp.base.MvpView;

/**
 * Base of the fragments of the meeting screens. The view calls of the presenters (toasts, dialogs,
 * loading, launch extras) go to the hosting activity; the presenter is bound from initView, which
 * runs in onAttach, before the view is created and the presenter attached.
 */
public abstract class MeetingFragment<T extends MvpPresenter> extends BaseFragment<T> implements MvpView {

    public MeetingFragment(int layoutId) {
        super(layoutId);
    }

    protected FragmentMembersInjector getComponent() {
        return DaggerFragmentComponent.builder().module(new FragmentModule(this))
                .appComponent(WHApp.getInstance().getAppComponent()).build();
    }

    private MvpView host() {
        return (MvpView) getActivity();
    }

    @Override
    public void showToast(String msg) {
        host().showToast(msg);
    }

    @Override
    public boolean isQuickClick() {
        return host().isQuickClick();
    }

    @Override
    public void hideLoading() {
        host().hideLoading();
    }

    @Override
    public void showLoading(String content) {
        host().showLoading(content);
    }

    @Override
    public void dismissDialog() {
        host().dismissDialog();
    }

    @Override
    public void showError(String msg) {
        host().showError(msg);
    }

    @Override
    public Intent getLaunchIntent() {
        return getActivity().getIntent();
    }
}
