/*
 * Stores SingleVideoPlayActivity's media layout and title bar from the root view into its fields
 * and sends debounced clicks on the title's left area to onClick. unbind nulls both fields,
 * detaches the listener and clears the target, so a second call throws.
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

/**
 * Binds the video, the title bar and the back handler of SingleVideoPlayActivity. unbind may run
 * only once.
 */
public class SingleVideoPlayActivity_ViewBinding implements Unbinder {
    private SingleVideoPlayActivity target;

    private View viewTitleLeft;

    @UiThread
    public SingleVideoPlayActivity_ViewBinding(final SingleVideoPlayActivity target, View source) {
        this.target = target;

        target.mMediaLayout = Utils.findRequiredViewAsType(source, R.id.ml_big, "field 'mMediaLayout'", WHMediaLayout.class);
        target.mRlTitle = Utils.findRequiredViewAsType(source, R.id.il_title, "field 'mRlTitle'", RelativeLayout.class);
        // Only the left area's view is kept, because unbind needs it to remove the listener; a
        // missing view makes this lookup throw with the given description.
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
        SingleVideoPlayActivity target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mMediaLayout = null;
        target.mRlTitle = null;

        viewTitleLeft.setOnClickListener(null);
        viewTitleLeft = null;
    }
}
