/*
 * Presenter contract bound to DownloadView through the MvpPresenter type parameter.
 */
package com.wh2007.meeting.fileshare.view;

import com.wh2007.mvp.base.MvpPresenter;

public interface DownloadPresenter extends MvpPresenter<DownloadView> {}
