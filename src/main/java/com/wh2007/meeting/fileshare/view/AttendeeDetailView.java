/*
 * Screen contract for one attendee's details: the presenter supplies a list adapter and a UserInfo
 * to display, and state is saved to and restored from Bundles.
 */
package com.wh2007.meeting.fileshare.view;

import android.os.Bundle;

import com.wh2007.meeting.ui.adapters.AttendeeDetailRvAdapter;
import com.wh2007.mvp.base.MvpView;

import app.config.UserInfo;

public interface AttendeeDetailView extends MvpView {

    void setDetailAdapter(AttendeeDetailRvAdapter attendeeDetailListAdapter);

    void restoreDetailState(Bundle savedInstanceState);

    void showAttendeeInfo(UserInfo userInfo);

    void saveDetailState(Bundle outState);
}
