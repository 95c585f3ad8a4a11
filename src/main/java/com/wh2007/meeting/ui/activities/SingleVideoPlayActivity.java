/*
 * Plays one video stream full screen in a WHMediaLayout: the presenter supplies the frame buffer
 * and name through showFileDetail and the title through setFileTitle. Touches go to a gesture
 * detector whose single tap toggles the title bar, and showing the bar restarts the presenter's
 * scheduleTimeout, which is also started once when the views are set up. The media layout is
 * released on destroy before the base class tears down.
 */
package com.wh2007.meeting.ui.activities;

import android.graphics.Color;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import butterknife.BindView;
import butterknife.OnClick;

import com.wh2007.cloudworld.R;
import com.wh2007.common.widgets.GestureDirectionListener;
import com.wh2007.media.buffer.FrameBuffer;
import com.wh2007.media.widget.WHMediaLayout;
import com.wh2007.meeting.fileshare.view.FileView;
import com.wh2007.meeting.presenter.SingleVideoPresenter;
import com.wh2007.meeting.ui.base.BaseMobileActivity;
import com.wh2007.open.util.DensityUtils;
import com.wh2007.open.util.LogUtil;

/**
 * Full-screen player of one video of one user (extras id, index, name). A tap shows the title bar,
 * which hides again after a few seconds.
 */
public class SingleVideoPlayActivity extends BaseMobileActivity<SingleVideoPresenter> implements FileView {

    @BindView(R.id.ml_big)
    WHMediaLayout mMediaLayout;

    @BindView(R.id.il_title)
    RelativeLayout mRlTitle;

    private WHMediaLayout.TextAttr textOverlay;
    private GestureDetector gestureDetector;

    public SingleVideoPlayActivity() {
        super(R.layout.activity_single_video_play, R.color.common_base_color_dark, true);
        // The constructor used here does not take fullScreen, so it is set directly; the base
        // onCreate reads it later to add the full-screen window flag.
        this.fullScreen = true;
    }

    @Override
    protected void onDestroy() {
        // Release errors are logged and swallowed so that super.onDestroy still runs.
        try {
            mMediaLayout.release();
        } catch (Exception ex) {
            ex.printStackTrace();
            LogUtil.error(className, ex.getMessage());
        }
        super.onDestroy();
    }

    @Override
    protected void injectDependencies() {
        getComponent().inject(this);
    }

    @Override
    protected void initViews() {
        super.initViews();
        mMediaLayout.setCoverImgSize(DensityUtils.dpToPx(this, 40.0F));
        mMediaLayout.setForbidImgSize(DensityUtils.dpToPx(this, 40.0F));
        mMediaLayout.setLoadingSize(DensityUtils.dpToPx(this, 45.0F));
        // The text overlay for the stream name is created once with empty text; showFileDetail
        // fills in the name, and it skips the overlay when called before initViews.
        this.textOverlay = new WHMediaLayout.TextAttr("", 0, 16, Color.parseColor("#FFFFFF"), DensityUtils.dpToPx(this, 10.0F), DensityUtils.dpToPx(this, 0.0F), DensityUtils.dpToPx(this, 10.0F), DensityUtils.dpToPx(this, 10.0F));
        this.gestureDetector = new GestureDetector(this, new GestureDirectionListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (mRlTitle.getVisibility() == View.VISIBLE) {
                    mRlTitle.setVisibility(View.GONE);
                } else {
                    mRlTitle.setVisibility(View.VISIBLE);
                    presenter.scheduleTimeout(true);
                }
                // Hiding leaves the timeout alone; only showing the bar restarts it.
                return false;
            }
        });
        presenter.scheduleTimeout(true);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Until initViews has created the detector, touches fall back to the default handling.
        if (this.gestureDetector == null) {
            return super.onTouchEvent(event);
        }
        return this.gestureDetector.onTouchEvent(event);
    }

    @OnClick(R.id.rl_title_left)
    public void onClick(View view) {
        if (view.getId() == R.id.rl_title_left) {
            finish();
        }
    }

    @Override
    public void showFileDetail(FrameBuffer buffer, String name) {
        // The render adapter is replaced on every call, even when the text overlay does not exist
        // yet.
        mMediaLayout.setRenderAdapter(buffer);
        if (textOverlay != null) {
            textOverlay.setText(name);
            mMediaLayout.setTextAttr(textOverlay);
        }
    }

    /**
     * True hides the title bar (the presenter's timeout after a tap).
     */
    @Override
    public void setUploadEnabled(boolean hide) {
        if (mRlTitle != null) {
            // The null check covers calls that arrive after unbind has cleared the field.
            mRlTitle.setVisibility(hide ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public void setFileTitle(String name) {
        titleView.setText(name);
    }
}
