/*
 * Presenter contract bound to UploadView through the MvpPresenter type parameter.
 */
package com.wh2007.meeting.fileshare.view;

import com.wh2007.mvp.base.MvpPresenter;

public interface UploadPresenter extends MvpPresenter<UploadView> {}
