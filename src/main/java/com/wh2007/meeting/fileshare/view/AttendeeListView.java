/*
 * Contract for an attendee list screen: the presenter hands it an adapter and a search keyword,
 * and state is saved to and restored from Bundles.
 */
package com.wh2007.meeting.fileshare.view;

import android.os.Bundle;

import com.wh2007.meeting.ui.adapters.AttendeeRvAdapter;
import com.wh2007.mvp.base.MvpView;

public interface AttendeeListView extends MvpView {

    void setAttendeeAdapter(AttendeeRvAdapter attendeeListAdapter);

    void setSearchKeyword(String searchKey);

    void restoreAttendeeState(Bundle savedInstanceState);

    void saveAttendeeState(Bundle outState);
}
