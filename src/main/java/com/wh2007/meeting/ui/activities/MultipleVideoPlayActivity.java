/*
 * Plays one frame stream at a time in a full-screen layout, with a title bar that a single tap
 * hides or shows and a drop-down menu that drives a loop through the streams. The injected
 * presenter does the looping. The activity forwards menu taps to it (toggleLoop, restartLoop,
 * showDelayOptions, selectDelay), and calls scheduleRefresh(true) when its views are first set up,
 * when the title bar is shown by a tap, and when the menu is opened. Through the FileTransferView
 * callbacks the activity receives the current frame buffer and its name, the position text, the
 * loop-state label and a list of delay choices. The menu popup and the delay picker dialog are
 * built lazily on first use and kept for reuse.
 */
package com.wh2007.meeting.ui.activities;

import android.app.Dialog;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.wh2007.cloudworld.R;
import com.wh2007.common.widgets.GestureDirectionListener;
import com.wh2007.media.buffer.FrameBuffer;
import com.wh2007.media.widget.WHMediaLayout;
import com.wh2007.meeting.model.DelayOption;
import com.wh2007.meeting.fileshare.view.FileTransferView;
import com.wh2007.meeting.presenter.VideoLoopPresenter;
import com.wh2007.meeting.ui.base.BaseMobileActivity;
import com.wh2007.meeting.ui.widgets.wheel.adapter.WheelAdapter;
import com.wh2007.meeting.ui.widgets.placeview.lib.WheelView;
import com.wh2007.open.util.DensityUtils;
import com.wh2007.open.util.LogUtil;

import java.util.ArrayList;

/**
 * Full-screen player that shows one of several video streams at a time.
 */
public class MultipleVideoPlayActivity extends BaseMobileActivity<VideoLoopPresenter> implements FileTransferView {

    @BindView(R.id.ml_big)
    WHMediaLayout mMediaLayout;

    @BindView(R.id.rl_title_right)
    RelativeLayout mTitleRight;

    @BindView(R.id.il_title)
    RelativeLayout mRlTitle;

    /**
     * Drop-down menu, built on the first tap of the title's right area and reused afterwards.
     */
    private PopupWindow morePopup;
    private Dialog pickerDialog;
    /**
     * Start entry of the menu; its label is also kept in startText because the label can arrive
     * before the menu exists.
     */
    private TextView startTextView;
    private String startText;
    /**
     * Caption drawn over the video, built once in initViews; its text is replaced with each new
     * stream's name.
     */
    private WHMediaLayout.TextAttr textOverlay;
    /**
     * Null until initViews runs, and onTouchEvent falls back to the default handling until then.
     */
    public GestureDetector gestureDetector;

    /**
     * Marks the activity full-screen at construction, so the flag is set before any lifecycle
     * callback runs.
     */
    public MultipleVideoPlayActivity() {
        super(R.layout.activity_multiple_video_play, R.color.common_base_color_dark, true);
        this.fullScreen = true;
    }

    @Override
    protected void onDestroy() {
        // release() is guarded so that a failure while freeing the media layout is logged and
        // super.onDestroy still runs.
        try {
            mMediaLayout.release();
        } catch (Exception ex) {
            ex.printStackTrace();
            LogUtil.error(className, ex.getMessage());
        }

        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void injectDependencies() {
        getComponent().inject(this);
    }

    @Override
    protected void initViews() {
        super.initViews();

        // The right title area starts visible; updateProgress later hides it when count is below
        // two.
        mTitleRight.setVisibility(View.VISIBLE);
        mIvTitleRight.setVisibility(View.GONE);
        mIvTitleRight.setVisibility(View.VISIBLE);
        mIvTitleRight.setImageResource(R.drawable.ic_more_while);

        // Icon and loading-indicator sizes are converted from dp so they keep the same physical
        // size across screen densities.
        mMediaLayout.setCoverImgSize(DensityUtils.dpToPx(this, 40.0F));
        mMediaLayout.setForbidImgSize(DensityUtils.dpToPx(this, 40.0F));
        mMediaLayout.setLoadingSize(DensityUtils.dpToPx(this, 45.0F));

        // Text starts empty; showTransferFile fills in the stream name each time it attaches the
        // overlay.
        this.textOverlay = new WHMediaLayout.TextAttr("", 0, 16, Color.parseColor("#FFFFFF"), DensityUtils.dpToPx(this, 10.0F), DensityUtils.dpToPx(this, 0.0F), DensityUtils.dpToPx(this, 10.0F), DensityUtils.dpToPx(this, 10.0F));

        // Single taps toggle the title bar, and double taps are consumed without any action.
        GestureDirectionListener gestureDirectionListener = new GestureDirectionListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                toggleTitleBar();
                return false;
            }


            @Override
            public boolean onDoubleTap(MotionEvent e) {
                return true;
            }
        };

        this.gestureDetector = new GestureDetector(this, gestureDirectionListener);

        // Starts the presenter's refresh as soon as the views exist.
        presenter.scheduleRefresh(true);
        // Hides the system status bar on top of the base full-screen setting.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Before initViews sets the detector, touches go to the default handler; after that every
        // touch goes to the detector and its result is returned.
        if (this.gestureDetector == null) {
            return super.onTouchEvent(event);
        }
        return this.gestureDetector.onTouchEvent(event);
    }

    /**
     * Flips the title bar between GONE and VISIBLE, and only the hide-to-show direction asks the
     * presenter to refresh. Does nothing if the view is not bound.
     */
    private void toggleTitleBar() {
        if (mRlTitle == null) {
            return;
        }

        if (mRlTitle.getVisibility() == View.VISIBLE) {
            mRlTitle.setVisibility(View.GONE);
        } else {
            mRlTitle.setVisibility(View.VISIBLE);
            presenter.scheduleRefresh(true);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @OnClick({R.id.rl_title_left, R.id.rl_title_right})
    public void onClick(View view) {
        // Returns early when isQuickClick() is true, before any presenter call or popup work.
        if (isQuickClick()) {
            return;
        }

        switch (view.getId()) {
            case R.id.rl_title_left:
                finish();
                break;
            case R.id.rl_title_right:
                presenter.scheduleRefresh(true);
                // The popup is created once; updateMorePopup then copies the newest start label in
                // on every open. The -100 px x offset shifts it left of the title's right area.
                if (morePopup == null) {
                    initMorePopup();
                }
                updateMorePopup();
                this.morePopup.showAsDropDown(mTitleRight, -100, 0);
                break;
            default:
                break;
        }
    }

    /**
     * Inflates the three-entry menu. Each entry hands one action to the presenter and then closes
     * the popup.
     */
    private void initMorePopup() {
        morePopup = new PopupWindow();
        View contentView = LayoutInflater.from(this).inflate(R.layout.popupwindow_multiple_more, null);
        startTextView = contentView.findViewById(R.id.tv_start);
        TextView nextView = contentView.findViewById(R.id.tv_next);
        TextView roundTimeView = contentView.findViewById(R.id.tv_round_time);

        // Applies a label that arrived before the popup existed.
        if (startText != null) {
            startTextView.setText(startText);
        }

        startTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.toggleLoop();
                morePopup.dismiss();
            }
        });

        nextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.restartLoop();
                morePopup.dismiss();
            }
        });

        roundTimeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.showDelayOptions();
                morePopup.dismiss();
            }
        });


        morePopup.setContentView(contentView);
        morePopup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        morePopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

        // A background drawable together with focus and outside touch lets taps outside the popup,
        // or the back key, close it.
        morePopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        morePopup.setAnimationStyle(R.style.MoreDialogPopup);
        morePopup.setFocusable(true);
        morePopup.setTouchable(true);
        morePopup.setOutsideTouchable(true);
    }

    /**
     * Shows the latest loop state text on the popup's start entry.
     */
    private void updateMorePopup() {
        if (startText != null) {
            startTextView.setText(startText);
        }
    }

    /**
     * position is zero-based: with count 4 and position 0 the indicator reads "(1/4)". The right
     * title area with the menu only shows when count is 2 or more.
     */
    @Override
    public void updateProgress(int count, int position) {
        pageIndicator.setText("(" + (position + 1) + "/" + count + ")");
        if (count > 1) {
            mTitleRight.setVisibility(View.VISIBLE);
        } else {
            mTitleRight.setVisibility(View.GONE);
        }
    }

    /**
     * Switches the layout's render source to the given buffer, then relabels the caption with the
     * filename and reapplies it. The caption step is skipped if initViews has not run.
     */
    @Override
    public void showTransferFile(final FrameBuffer buffer, String filename) {
        mMediaLayout.setRenderAdapter(buffer);

        if (textOverlay != null) {
            textOverlay.setText(filename);
            mMediaLayout.setTextAttr(textOverlay);
        }
    }

    /**
     * Stores the text as the menu's start label and shows it at once if the menu is already built;
     * otherwise initMorePopup applies it later.
     */
    @Override
    public void showTransferError(String message) {
        this.startText = message;
        if (startTextView != null) {
            startTextView.setText(message);
        }
    }

    /**
     * true hides the title bar and false shows it; unlike toggleTitleBar, showing it here does not
     * trigger a refresh.
     */
    @Override
    public void setTransferActive(boolean active) {
        if (mRlTitle == null) {
            return;
        }

        if (active) {
            mRlTitle.setVisibility(View.GONE);
        } else {
            mRlTitle.setVisibility(View.VISIBLE);
        }
    }

    /**
     * roundTimes and position are used only when the dialog is first built, so later calls keep
     * the original wheel contents and selection.
     */
    @Override
    public void showTransferList(ArrayList<DelayOption> roundTimes, int position) {
        // The picker dialog is built on first use; later calls toggle it
        if (this.pickerDialog == null) {
            this.pickerDialog = new Dialog(this, R.style.MoreDialogPopup);
            LinearLayout contentView = (LinearLayout) LayoutInflater.from(this)
                    .inflate(R.layout.dialog_more_picker, null);

            Window window = pickerDialog.getWindow();
            // With no window the half-built dialog is dropped, so the next call starts over.
            if (window == null) {
                this.pickerDialog = null;
                return;
            }
            window.setGravity(Gravity.BOTTOM);
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            // Offsets the bottom-anchored dialog by 20 px on the y axis; the change only takes
            // effect when setAttributes is applied further down.
            layoutParams.y = -20;
            window.setWindowAnimations(R.style.MoreDialog);

            WheelView wheelView = contentView.findViewById(R.id.wv_picker);
            Button enterButton = contentView.findViewById(R.id.btn_enter);
            Button cancelButton = contentView.findViewById(R.id.btn_cancel);

            enterButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog closes only when the presenter accepts the chosen index; a false
                    // result leaves it open for another choice.
                    if (!presenter.selectDelay(wheelView.getCurrentItem())) {
                        return;
                    }

                    if (pickerDialog != null && pickerDialog.isShowing()) {
                        pickerDialog.dismiss();
                    }
                }
            });

            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (pickerDialog != null && pickerDialog.isShowing()) {
                        pickerDialog.dismiss();
                    }
                }
            });

            WheelAdapter<DelayOption> adapter = new WheelAdapter<>(roundTimes);
            wheelView.setAdapter(adapter);
            wheelView.setCyclic(false);
            wheelView.setHide(false);
            wheelView.setCurrentItem(position);

            window.setAttributes(layoutParams);
            // Outside taps don't close the dialog; the two buttons or another call to this method
            // do.
            this.pickerDialog.setCanceledOnTouchOutside(false);
            this.pickerDialog.setContentView(contentView);
            this.pickerDialog.show();
        } else if (this.pickerDialog.isShowing()) {
            this.pickerDialog.dismiss();
        } else {
            this.pickerDialog.show();
        }
    }
}
