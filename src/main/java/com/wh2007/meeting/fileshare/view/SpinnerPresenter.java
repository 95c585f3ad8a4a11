/*
 * Presenter contract bound to SpinnerView through the MvpPresenter type parameter.
 */
package com.wh2007.meeting.fileshare.view;

import com.wh2007.mvp.base.MvpPresenter;

public interface SpinnerPresenter extends MvpPresenter<SpinnerView> {}
