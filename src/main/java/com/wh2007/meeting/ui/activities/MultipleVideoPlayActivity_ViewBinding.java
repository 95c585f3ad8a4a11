/*
 * Connects the activity's annotated fields and its click handler to views in the inflated layout,
 * and undoes that on unbind. The constructor looks up each id, stores the view in the matching
 * field, and routes clicks on both title areas to target.onClick. unbind nulls the fields and
 * detaches the listeners.
 */
package com.wh2007.meeting.ui.activities;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.RelativeLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.wh2007.cloudworld.R;
import com.wh2007.media.widget.WHMediaLayout;

public class MultipleVideoPlayActivity_ViewBinding implements Unbinder {
    private MultipleVideoPlayActivity target;

    /**
     * Kept only so that unbind can remove their listeners.
     */
    private View viewTitleLeft;
    private View viewTitleRight;

    @UiThread
    public MultipleVideoPlayActivity_ViewBinding(final MultipleVideoPlayActivity target, View source) {
        this.target = target;

        View view;
        target.mMediaLayout = Utils.findRequiredViewAsType(source, R.id.ml_big, "field 'mMediaLayout'", WHMediaLayout.class);
        // The right title area is both a field and a click target, so it is looked up once and
        // then cast for the field.
        view = Utils.findRequiredView(source, R.id.rl_title_right, "field 'mTitleRight' and method 'onClick'");
        target.mTitleRight = Utils.castView(view, R.id.rl_title_right, "field 'mTitleRight'", RelativeLayout.class);
        viewTitleRight = view;
        // The debouncing listener drops rapid repeat clicks before they reach onClick.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                target.onClick(clicked);
            }
        });
        target.mRlTitle = Utils.findRequiredViewAsType(source, R.id.il_title, "field 'mRlTitle'", RelativeLayout.class);
        view = Utils.findRequiredView(source, R.id.rl_title_left, "method 'onClick'");
        viewTitleLeft = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                target.onClick(clicked);
            }
        });
    }

    /**
     * Can run only once; a second call throws because target is already null.
     */
    @Override
    @CallSuper
    public void unbind() {
        MultipleVideoPlayActivity target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mMediaLayout = null;
        target.mTitleRight = null;
        target.mRlTitle = null;

        viewTitleRight.setOnClickListener(null);
        viewTitleRight = null;
        viewTitleLeft.setOnClickListener(null);
        viewTitleLeft = null;
    }
}
