/*
 * Binds MoreActivity's mRvMore RecyclerView by id and sends clicks on rl_title_left to onClick
 * through a debouncing listener; unbind nulls the field, detaches that listener and throws if it
 * runs a second time.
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

public class MoreActivity_ViewBinding implements Unbinder {
    private MoreActivity target;

    private View viewTitleLeft;

    @UiThread
    public MoreActivity_ViewBinding(final MoreActivity target, View source) {
        this.target = target;

        View view;
        target.mRvMore = Utils.findRequiredViewAsType(source, R.id.rv_more, "field 'mRvMore'", RecyclerView.class);
        // The title-left view has no field on the activity; it is kept only in viewTitleLeft so
        // unbind can remove its listener.
        view = Utils.findRequiredView(source, R.id.rl_title_left, "method 'onClick'");
        viewTitleLeft = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClick(v);
            }
        });
    }

    @Override
    @CallSuper
    public void unbind() {
        MoreActivity target = this.target;
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.target = null;

        target.mRvMore = null;

        viewTitleLeft.setOnClickListener(null);
        viewTitleLeft = null;
    }
}
