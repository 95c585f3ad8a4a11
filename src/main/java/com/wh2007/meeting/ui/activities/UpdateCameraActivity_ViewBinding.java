/*
 * Connects UpdateCameraActivity to its inflated layout. The constructor looks up the media layout
 * and recycler view into the activity's fields and attaches a debounced click listener to each of
 * seven views, all forwarding to the activity's onClick. Each clicked view is kept so unbind can
 * detach its listener. unbind clears the activity's fields and these references and may succeed
 * only once per instance.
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
import com.wh2007.media.widget.WHMediaLayout;

public class UpdateCameraActivity_ViewBinding implements Unbinder {
    /**
     * Set to null by unbind; that null is how a repeated unbind is detected.
     */
    private UpdateCameraActivity target;

    /**
     * These views are held only so unbind can remove their listeners.
     */
    private View titleLeftView;
    private View switchCameraView;
    private View switchVideoView;
    private View switchModelView;
    private View switchCalibrationView;
    private View switchResolveView;
    private View switchFpsView;

    @UiThread
    public UpdateCameraActivity_ViewBinding(final UpdateCameraActivity target, View source) {
        this.target = target;

        View view;
        // A missing view or one of another type makes the lookup fail with a message naming the
        // field.
        target.mMediaLayout = Utils.findRequiredViewAsType(source, R.id.ml_big, "field 'mMediaLayout'", WHMediaLayout.class);
        target.mRvMore = Utils.findRequiredViewAsType(source, R.id.rv_camera, "field 'mRvMore'", RecyclerView.class);
        view = Utils.findRequiredView(source, R.id.rl_title_left, "method 'onClick'");
        titleLeftView = view;
        // The debouncing listener suppresses a click that arrives too soon after another; every
        // listener passes the view itself, so onClick can switch on its id.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClick(v);
            }
        });
        view = Utils.findRequiredView(source, R.id.ll_switch_camera, "method 'onClick'");
        switchCameraView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClick(v);
            }
        });
        view = Utils.findRequiredView(source, R.id.ll_switch_video, "method 'onClick'");
        switchVideoView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClick(v);
            }
        });
        view = Utils.findRequiredView(source, R.id.ll_switch_model, "method 'onClick'");
        switchModelView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClick(v);
            }
        });
        view = Utils.findRequiredView(source, R.id.ll_switch_calibration, "method 'onClick'");
        switchCalibrationView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClick(v);
            }
        });
        view = Utils.findRequiredView(source, R.id.ll_switch_resolve, "method 'onClick'");
        switchResolveView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClick(v);
            }
        });
        view = Utils.findRequiredView(source, R.id.ll_switch_fps, "method 'onClick'");
        switchFpsView = view;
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
        // target is read into a local before the field is cleared, so it can still be used to
        // clear the activity's fields.
        UpdateCameraActivity target = this.target;
        if (target == null) {
            // A second unbind call lands here, because the first call set target to null.
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.target = null;

        target.mMediaLayout = null;
        target.mRvMore = null;

        // Removing each listener drops the captured activity reference held by the anonymous
        // listener.
        titleLeftView.setOnClickListener(null);
        titleLeftView = null;
        switchCameraView.setOnClickListener(null);
        switchCameraView = null;
        switchVideoView.setOnClickListener(null);
        switchVideoView = null;
        switchModelView.setOnClickListener(null);
        switchModelView = null;
        switchCalibrationView.setOnClickListener(null);
        switchCalibrationView = null;
        switchResolveView.setOnClickListener(null);
        switchResolveView = null;
        switchFpsView.setOnClickListener(null);
        switchFpsView = null;
    }
}
