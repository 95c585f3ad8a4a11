/*
 * Looks up ChatActivity's chat list, emotion panel and receiver label in the given root view and
 * stores them in the activity's fields, then sends clicks on the receiver label and on the title
 * bar's left area to the activity's onClick. unbind reverses this: it nulls those fields, detaches
 * both listeners and clears the held target, so a second call finds target null and throws.
 */
package com.wh2007.meeting.ui.activities;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.wh2007.cloudworld.R;

/**
 * Binds the views and click handlers of ChatActivity. unbind may run only once.
 */
public class ChatActivity_ViewBinding implements Unbinder {
    private ChatActivity target;

    private View viewTitleLeft;
    private View viewReceiver;

    @UiThread
    public ChatActivity_ViewBinding(final ChatActivity target, View source) {
        this.target = target;

        View view;
        target.mLvChat = Utils.findRequiredViewAsType(source, R.id.lv_chat, "field 'mLvChat'", ListView.class);
        target.mFlEmotion = Utils.findRequiredViewAsType(source, R.id.fl_emotion, "field 'mFlEmotion'", FrameLayout.class);
        // The receiver view is fetched once as a plain View so it can both be cast into the field
        // and be kept in viewReceiver, where unbind finds it to detach its listener.
        view = Utils.findRequiredView(source, R.id.tv_receiver, "field 'mTvReceiver' and method 'onClick'");
        target.mTvReceiver = Utils.castView(view, R.id.tv_receiver, "field 'mTvReceiver'", TextView.class);
        viewReceiver = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                target.onClick(clicked);
            }
        });
        // The title-left area has no field in the activity; it is kept here only so unbind can
        // remove its listener.
        view = Utils.findRequiredView(source, R.id.rl_title_left, "method 'onClick'");
        viewTitleLeft = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                target.onClick(clicked);
            }
        });
    }

    @Override
    @CallSuper
    public void unbind() {
        ChatActivity target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mLvChat = null;
        target.mTvReceiver = null;
        target.mFlEmotion = null;

        viewReceiver.setOnClickListener(null);
        viewReceiver = null;
        viewTitleLeft.setOnClickListener(null);
        viewTitleLeft = null;
    }
}
