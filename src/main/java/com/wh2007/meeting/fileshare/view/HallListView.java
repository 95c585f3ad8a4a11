/*
 * Hall list contract: the presenter sets the adapter, filters by name, clears, refreshes or shows
 * the empty state, and saves and restores state through Bundles.
 */
package com.wh2007.meeting.fileshare.view;

import android.os.Bundle;

import com.wh2007.meeting.ui.adapters.HallListRvAdapter;
import com.wh2007.mvp.base.MvpView;

public interface HallListView extends MvpView {

    void restoreHallState(Bundle savedInstanceState);

    void setHallAdapter(HallListRvAdapter listAdapter);

    void showHallEmpty();

    void clearHalls();

    void refreshHalls();

    void saveHallState(Bundle outState);

    void filterHalls(String name);
}
