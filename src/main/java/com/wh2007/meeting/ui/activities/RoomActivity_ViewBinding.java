/*
 * Wires 27 annotated fields of RoomActivity to views in its layout and routes clicks on four of
 * those views to the activity's onClick. The constructor looks up each id, checks the view's type
 * and assigns the field. For clickable views it also attaches a debouncing listener and saves the
 * view in a private field. unbind is the reverse: it nulls every field and removes the four
 * listeners. It can run once, and a second call throws IllegalStateException.
 */
package com.wh2007.meeting.ui.activities;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.wh2007.cloudworld.R;
import com.wh2007.media.widget.WHMediaLayout;
import com.wh2007.scrshare.widget.WHGLScrShareLayout;

public class RoomActivity_ViewBinding implements Unbinder {
    /**
     * Set by the constructor and cleared by unbind; a null value marks the binding as released.
     */
    private RoomActivity target;

    /**
     * The four click targets, held only so that unbind can detach their listeners after the
     * activity's fields are nulled.
     */
    private View viewAudioStatus;
    private View viewLogoutCancel;
    private View viewLogoutEnter;
    private View viewShare;

    @UiThread
    public RoomActivity_ViewBinding(final RoomActivity target, View source) {
        this.target = target;

        // One local is reused for every clickable view, and each time it is saved in its own field
        // before being overwritten.
        View view;
        // mRlQuit is bound without a click listener, so this class does not route its clicks to
        // onClick.
        target.mRlQuit = Utils.findRequiredViewAsType(source, R.id.rl_title_right, "field 'mRlQuit'", RelativeLayout.class);
        target.mRlTopBar = Utils.findRequiredViewAsType(source, R.id.rl_top, "field 'mRlTopBar'", RelativeLayout.class);
        target.mLlStatusBar = Utils.findRequiredViewAsType(source, R.id.ll_status_bar, "field 'mLlStatusBar'", LinearLayout.class);
        // For a field that is also a click target, the view is fetched once, then castView checks
        // that it is an ImageView before the field is set. A missing id or a wrong type fails with
        // the description string.
        view = Utils.findRequiredView(source, R.id.iv_audio_status, "field 'mIvAudioStatus' and method 'onClick'");
        target.mIvAudioStatus = Utils.castView(view, R.id.iv_audio_status, "field 'mIvAudioStatus'", ImageView.class);
        viewAudioStatus = view;
        // All four listeners call the same target.onClick, passing the clicked view.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                target.onClick(clicked);
            }
        });
        // Plain fields use findRequiredViewAsType, which does the lookup and the type check in one
        // call.
        target.mIvAudioUploadStatus = Utils.findRequiredViewAsType(source, R.id.iv_audio_upload, "field 'mIvAudioUploadStatus'", ImageView.class);
        target.mIvVideoStatus = Utils.findRequiredViewAsType(source, R.id.iv_video_status, "field 'mIvVideoStatus'", ImageView.class);
        target.mIvAudio = Utils.findRequiredViewAsType(source, R.id.iv_audio, "field 'mIvAudio'", ImageView.class);
        target.mTvDialogContentTitle = Utils.findRequiredViewAsType(source, R.id.tv_dialog_content_title, "field 'mTvDialogContentTitle'", TextView.class);
        target.mTvTitleTime = Utils.findRequiredViewAsType(source, R.id.tv_title_time, "field 'mTvTitleTime'", TextView.class);
        target.mTvTitleCenter = Utils.findRequiredViewAsType(source, R.id.tv_title_center, "field 'mTvTitleCenter'", TextView.class);
        target.mTvUserName = Utils.findRequiredViewAsType(source, R.id.tv_username, "field 'mTvUserName'", TextView.class);
        target.mTvDialogTitle = Utils.findRequiredViewAsType(source, R.id.tv_dialog_title, "field 'mTvDialogTitle'", TextView.class);
        target.mTvDialogContent = Utils.findRequiredViewAsType(source, R.id.tv_dialog_content, "field 'mTvDialogContent'", TextView.class);
        // The logout confirm and cancel buttons follow the same field-plus-listener pattern.
        view = Utils.findRequiredView(source, R.id.btn_logout_enter, "field 'mBtnLogoutEnter' and method 'onClick'");
        target.mBtnLogoutEnter = Utils.castView(view, R.id.btn_logout_enter, "field 'mBtnLogoutEnter'", Button.class);
        viewLogoutEnter = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                target.onClick(clicked);
            }
        });
        view = Utils.findRequiredView(source, R.id.btn_logout_cancel, "field 'mBtnLogoutCancel' and method 'onClick'");
        target.mBtnLogoutCancel = Utils.castView(view, R.id.btn_logout_cancel, "field 'mBtnLogoutCancel'", Button.class);
        viewLogoutCancel = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                target.onClick(clicked);
            }
        });
        // The screen-share layout is a click target too, so taps on it also reach onClick.
        view = Utils.findRequiredView(source, R.id.sl_share, "field 'mSShareLayout' and method 'onClick'");
        target.mSShareLayout = Utils.castView(view, R.id.sl_share, "field 'mSShareLayout'", WHGLScrShareLayout.class);
        viewShare = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                target.onClick(clicked);
            }
        });
        // Main video layout first, then the containers and the three smaller media layouts.
        target.mMediaLayout = Utils.findRequiredViewAsType(source, R.id.ml_big_video, "field 'mMediaLayout'", WHMediaLayout.class);
        target.mLlContent = Utils.findRequiredViewAsType(source, R.id.ll_videos, "field 'mLlContent'", LinearLayout.class);
        target.mLlAudio = Utils.findRequiredViewAsType(source, R.id.ll_audio, "field 'mLlAudio'", LinearLayout.class);
        target.mLlContentChild = Utils.findRequiredViewAsType(source, R.id.ll_video_content_one, "field 'mLlContentChild'", LinearLayout.class);
        target.mMediaLayout1 = Utils.findRequiredViewAsType(source, R.id.ml_small_one, "field 'mMediaLayout1'", WHMediaLayout.class);
        target.mMediaLayout2 = Utils.findRequiredViewAsType(source, R.id.ml_small_two, "field 'mMediaLayout2'", WHMediaLayout.class);
        target.mMediaLayout3 = Utils.findRequiredViewAsType(source, R.id.ml_small_three, "field 'mMediaLayout3'", WHMediaLayout.class);
        target.mLlQuitDialog = Utils.findRequiredViewAsType(source, R.id.ll_dialog, "field 'mLlQuitDialog'", LinearLayout.class);
        target.mRvRoomButton = Utils.findRequiredViewAsType(source, R.id.rv_room_button, "field 'mRvRoomButton'", RecyclerView.class);
        target.mTvAudio = Utils.findRequiredViewAsType(source, R.id.tv_audio, "field 'mTvAudio'", TextView.class);
        target.mTvVideo = Utils.findRequiredViewAsType(source, R.id.tv_video, "field 'mTvVideo'", TextView.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        // Reads target into a local so its fields can still be cleared after the binding is marked
        // released.
        RoomActivity target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // Every field set in the constructor is nulled here, so a field added there needs a
        // matching line here.
        target.mRlQuit = null;
        target.mRlTopBar = null;
        target.mLlStatusBar = null;
        target.mIvAudioStatus = null;
        target.mIvAudioUploadStatus = null;
        target.mIvVideoStatus = null;
        target.mIvAudio = null;
        target.mTvDialogContentTitle = null;
        target.mTvTitleTime = null;
        target.mTvTitleCenter = null;
        target.mTvUserName = null;
        target.mTvDialogTitle = null;
        target.mTvDialogContent = null;
        target.mBtnLogoutEnter = null;
        target.mBtnLogoutCancel = null;
        target.mSShareLayout = null;
        target.mMediaLayout = null;
        target.mLlContent = null;
        target.mLlAudio = null;
        target.mLlContentChild = null;
        target.mMediaLayout1 = null;
        target.mMediaLayout2 = null;
        target.mMediaLayout3 = null;
        target.mLlQuitDialog = null;
        target.mRvRoomButton = null;
        target.mTvAudio = null;
        target.mTvVideo = null;

        // Listeners are removed through the saved views, not the activity fields, because those
        // fields were just nulled.
        viewAudioStatus.setOnClickListener(null);
        viewAudioStatus = null;
        viewLogoutEnter.setOnClickListener(null);
        viewLogoutEnter = null;
        viewLogoutCancel.setOnClickListener(null);
        viewLogoutCancel = null;
        viewShare.setOnClickListener(null);
        viewShare = null;
    }
}
