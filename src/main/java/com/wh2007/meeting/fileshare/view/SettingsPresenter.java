/*
 * Presenter contract bound to SettingsView through the MvpPresenter type parameter.
 */
package com.wh2007.meeting.fileshare.view;

import com.wh2007.mvp.base.MvpPresenter;

public interface SettingsPresenter extends MvpPresenter<SettingsView> {}
