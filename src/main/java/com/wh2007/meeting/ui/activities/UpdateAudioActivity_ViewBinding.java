/*
 * Puts UpdateAudioActivity's settings list from the root view into its mRvMore field and sends
 * debounced clicks on the title's left area to onClick; unbind nulls the field, removes the
 * listener and clears the target, throwing if called twice.
 */
package com.wh2007.meeting.ui.activities;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.wh2007.cloudworld.R;

/**
 * Binds the list and the back handler of UpdateAudioActivity. unbind may run only once.
 */
public class UpdateAudioActivity_ViewBinding implements Unbinder {
    private UpdateAudioActivity target;

    private View viewTitleLeft;

    @UiThread
    public UpdateAudioActivity_ViewBinding(final UpdateAudioActivity target, View source) {
        this.target = target;

        target.mRvMore = Utils.findRequiredViewAsType(source, R.id.rv_more, "field 'mRvMore'", RecyclerView.class);
        // This lookup throws when the layout lacks the view; the view is held only so unbind can
        // remove its listener.
        viewTitleLeft = Utils.findRequiredView(source, R.id.rl_title_left, "method 'onClick'");
        viewTitleLeft.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                target.onClick(clicked);
            }
        });
    }

    @Override
    @CallSuper
    public void unbind() {
        UpdateAudioActivity target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mRvMore = null;

        viewTitleLeft.setOnClickListener(null);
        viewTitleLeft = null;
    }
}
