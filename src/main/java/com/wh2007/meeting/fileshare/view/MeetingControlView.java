/*
 * Meeting control contract: the presenter shows a prompt with a user name, a title and an int
 * duration, and sends update and apply calls that each carry two strings and two flags. It can
 * also show, hide, enable, disable or reset the controls and restore state from a Bundle.
 */
package com.wh2007.meeting.fileshare.view;

import android.os.Bundle;

import com.wh2007.mvp.base.MvpView;

public interface MeetingControlView extends MvpView {

    void showControlPrompt(String userName, String title, int duration);

    void updateControl(String originaltips, String clauthino, boolean b, boolean isRequest);

    void applyControl(String title, String text, boolean b, boolean isRequest);

    void restoreControlState(Bundle savedInstanceState);

    void enableControls();

    void disableControls();

    void showControlPanel();

    void resetControls();

    void hideControlPanel();
}
