/*
 * Progress-view presenter whose handler has no message cases, so any message posted to it is
 * dropped. Its only work is on unbind: after the base unbind it unregisters itself from the
 * default EventBus and then quits the handler.
 */
package com.wh2007.meeting.presenter;

import android.os.Bundle;
import android.os.Message;

import com.wh2007.meeting.base.MeetingBasePresenter;
import com.wh2007.meeting.fileshare.view.ProgressPresenter;
import com.wh2007.meeting.fileshare.view.ProgressView;
import com.wh2007.open.handler.BaseHandler;

import org.greenrobot.eventbus.EventBus;

public class EventBusPage extends MeetingBasePresenter<ProgressView> implements ProgressPresenter {
    private EventBusHandler handler = new EventBusHandler(this);
    @Override
    protected void bindActivity() {
        super.bindActivity();
    }

    @Override
    protected void unbindActivity() {
        super.unbindActivity();
        EventBus.getDefault().unregister(this);
        handler.quit();
    }

    @Override
    protected void initViews() {

    }

    static class EventBusHandler extends BaseHandler<EventBusPage> {

        EventBusHandler(EventBusPage activity) {
            super(activity);
        }

        @Override
        protected void handleMessage(EventBusPage context, Message msg, Bundle data) {
            // No code has a case; each one falls through to default and is ignored.
            switch (msg.what) {
                default: break;
            }
        }

        @Override
        protected void beforeQuitLooper(EventBusPage context) {

        }
    }

}
