/*
 * Settings contract: applies values from a Bundle and shows a titled list of string options,
 * either single-choice or not.
 */
package com.wh2007.meeting.fileshare.view;

import android.os.Bundle;

import com.wh2007.mvp.base.MvpView;

import java.util.List;

public interface SettingsView extends MvpView {

    void applySettings(Bundle bundle);

    void showOptionList(String title, boolean isSingleChoice, List<String> itemList);
}
