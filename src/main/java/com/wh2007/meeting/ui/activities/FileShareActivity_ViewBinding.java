/*
 * Finds FileShareActivity's two tab labels in the root view and stores them in the activity's
 * fields. It attaches one shared debouncing listener to the two tabs and to both title-bar areas,
 * so every click lands in the activity's onClick, which tells the views apart by id. unbind nulls
 * the tab fields, detaches the listener from all four views and clears the target; a second call
 * throws because target is already null.
 */
package com.wh2007.meeting.ui.activities;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.wh2007.cloudworld.R;

/**
 * Binds the tabs and the back handler of FileShareActivity. unbind may run only once.
 */
public class FileShareActivity_ViewBinding implements Unbinder {
    private FileShareActivity target;

    private View viewTitleLeft;
    private View viewTitleRight;
    private View viewTabUpload;
    private View viewTabDownload;

    @UiThread
    public FileShareActivity_ViewBinding(final FileShareActivity target, View source) {
        this.target = target;

        // One listener instance serves all four views; it captures target, and unbind detaches it
        // from each view so later clicks no longer reach the activity.
        DebouncingOnClickListener listener = new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                target.onClick(clicked);
            }
        };
        viewTabUpload = Utils.findRequiredView(source, R.id.tv_tab_upload, "field 'mTvTabUpload' and method 'onClick'");
        target.mTvTabUpload = Utils.castView(viewTabUpload, R.id.tv_tab_upload, "field 'mTvTabUpload'", TextView.class);
        viewTabUpload.setOnClickListener(listener);
        viewTabDownload = Utils.findRequiredView(source, R.id.tv_tab_download, "field 'mTvTabDownload' and method 'onClick'");
        target.mTvTabDownload = Utils.castView(viewTabDownload, R.id.tv_tab_download, "field 'mTvTabDownload'", TextView.class);
        viewTabDownload.setOnClickListener(listener);
        // The title areas have no fields in the activity; their views are kept only so unbind can
        // remove the listener.
        viewTitleLeft = Utils.findRequiredView(source, R.id.rl_title_left, "method 'onClick'");
        viewTitleLeft.setOnClickListener(listener);
        viewTitleRight = Utils.findRequiredView(source, R.id.rl_title_right, "method 'onClick'");
        viewTitleRight.setOnClickListener(listener);
    }

    @Override
    @CallSuper
    public void unbind() {
        FileShareActivity target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mTvTabUpload = null;
        target.mTvTabDownload = null;

        viewTabUpload.setOnClickListener(null);
        viewTabUpload = null;
        viewTabDownload.setOnClickListener(null);
        viewTabDownload = null;
        viewTitleLeft.setOnClickListener(null);
        viewTitleLeft = null;
        viewTitleRight.setOnClickListener(null);
        viewTitleRight = null;
    }
}
