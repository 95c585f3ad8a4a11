/*
 * Presenter for a placeholder view that adds no behaviour: its bind step only defers to the base
 * class, and it builds no views.
 */
package com.wh2007.meeting.presenter;

import com.wh2007.meeting.base.MeetingBasePresenter;
import com.wh2007.meeting.fileshare.view.PlaceholderPresenter;
import com.wh2007.meeting.fileshare.view.PlaceholderView;

public class PlaceholderPage extends MeetingBasePresenter<PlaceholderView> implements PlaceholderPresenter {

    @Override
    protected void bindActivity() {
        super.bindActivity();

    }

    @Override
    protected void initViews() {

    }
}
