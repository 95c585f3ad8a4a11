/*
 * Runs the camera settings screen: a media layout that draws a frame source with a text overlay, a
 * recycler list whose adapter the presenter supplies, and three bottom picker dialogs for draw
 * type, resolution and frame rate. Row taps go through onClick, which only forwards to presenter
 * methods; the pickers appear when lists arrive through the MediaListView callbacks showAudioList,
 * showVideoList and showImageList. Each dialog is built on its first callback and cached in a
 * field, so later callbacks just toggle it. Confirming a picker hands the wheel's current position
 * back to the presenter. initViews must run before showMediaItem for the overlay text to be
 * applied.
 */
package com.wh2007.meeting.ui.activities;

import android.app.Dialog;
import android.graphics.Color;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;

import butterknife.BindView;
import butterknife.OnClick;

import com.wh2007.cloudworld.R;
import com.wh2007.common.resolution.DrawTypeItem;
import com.wh2007.common.resolution.FpsItem;
import com.wh2007.common.resolution.Resolution;
import com.wh2007.media.buffer.FrameBuffer;
import com.wh2007.media.widget.WHMediaLayout;
import com.wh2007.meeting.presenter.MoreMenuPresenter;
import com.wh2007.meeting.fileshare.view.MediaListView;
import com.wh2007.meeting.ui.adapters.MoreListRvAdapter;
import com.wh2007.meeting.ui.base.BaseMobileActivity;
import com.wh2007.meeting.ui.widgets.wheel.adapter.WheelAdapter;
import com.wh2007.meeting.ui.widgets.placeview.lib.WheelView;
import com.wh2007.open.util.DensityUtils;

import java.util.ArrayList;

/**
 * 摄影头设置窗体
 */
public class UpdateCameraActivity extends BaseMobileActivity<MoreMenuPresenter> implements MediaListView {
    @BindView(R.id.ml_big)
    WHMediaLayout mMediaLayout;
    @BindView(R.id.rv_camera)
    RecyclerView mRvMore;

    /**
     * Each picker dialog is created on first use and then reused; null means it has not been built
     * yet, or its window was unavailable on the last attempt.
     */
    private Dialog drawTypeDialog;
    private Dialog resolutionDialog;
    private Dialog fpsDialog;
    /**
     * One text style object is reused for every showMediaItem call, where only its text is
     * replaced; it stays null until initViews runs.
     */
    private WHMediaLayout.TextAttr overlayConfig;

    public UpdateCameraActivity() {
        super(R.layout.activity_update_camera, R.color.common_base_color_dark, true);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * 页面点击事件
     *
     * @param v 控件
     */
    @OnClick({R.id.rl_title_left, R.id.ll_switch_model, R.id.ll_switch_resolve, R.id.ll_switch_fps, R.id.ll_switch_video, R.id.ll_switch_camera, R.id.ll_switch_calibration})
    public void onClick(View v) {
        // Taps the base class judges too quick are dropped here, on top of the debouncing done by
        // the binding listeners.
        if (isQuickClick()) {
            return;
        }

        switch (v.getId()) {
            case R.id.rl_title_left:
                finish();
                break;

            // The draw-type, resolution and frame-rate rows open nothing directly; they only ask
            // the presenter to refresh its list.
            case R.id.ll_switch_model:
                presenter.refreshDrawTypes();
                break;

            case R.id.ll_switch_resolve:
                presenter.refreshSizeList();

                break;

            case R.id.ll_switch_fps:
                presenter.refreshFpsList();

                break;

            case R.id.ll_switch_video:
                presenter.toggleVideo();

                break;

            case R.id.ll_switch_camera:

                break;

            case R.id.ll_switch_calibration:
                presenter.rotateCamera();
                break;

            default:

                break;
        }
    }

    @Override
    protected void onDestroy() {
        // The field may still be null if binding never happened, so release is guarded; it runs
        // before super.onDestroy().
        if (mMediaLayout != null) {
            mMediaLayout.release();
        }

        super.onDestroy();
    }

    @Override
    protected void injectDependencies() {
        // The component fills in this activity's injected dependencies, so this must run before
        // any injected member is used.
        getComponent().inject(this);
    }

    @Override
    protected void initViews() {
        super.initViews();

        // titleView belongs to the base activity and is usable here only after super.initViews().
        titleView.setText(getString(R.string.xml_update_camera_title));

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        mRvMore.setLayoutManager(layoutManager);

        // The empty text is replaced in showMediaItem; the four spacing values are converted from
        // dp to pixels so they scale with screen density.
        overlayConfig = new WHMediaLayout.TextAttr("",
                0, 16, Color.parseColor("#FFFFFF"), Color.parseColor("#FFFFFF"),
                DensityUtils.dpToPx(this, 10.0F), DensityUtils.dpToPx(this, 0.0F),
                DensityUtils.dpToPx(this, 10.0F), DensityUtils.dpToPx(this, 10.0F));
    }

    @Override
    public void setMediaAdapter(MoreListRvAdapter moreListRvAdapter) {
        mRvMore.setAdapter(moreListRvAdapter);
    }

    /**
     * Frame-rate picker. The first call builds the dialog with this list and preselects index;
     * later calls ignore both arguments and only toggle the cached dialog. For example, a first
     * call with index 2 shows it on row 2, a second call while it is open dismisses it, and a
     * third shows it again with the old list.
     */
    @Override
    public void showImageList(ArrayList<FpsItem> mediaItemArrayList, int index) {
        if (null == fpsDialog) {
            fpsDialog = new Dialog(this, R.style.MoreDialogPopup);
            LinearLayout layout = (LinearLayout) LayoutInflater.from(this)
                    .inflate(R.layout.dialog_more_picker, null);

            Window window = fpsDialog.getWindow();

            // A dialog without a window cannot be placed, so the field is cleared and the next
            // call starts the build over.
            if (window == null) {
                fpsDialog = null;
                return;
            }

            window.setGravity(Gravity.BOTTOM);
            WindowManager.LayoutParams lp = window.getAttributes();
            // The offset takes effect only when lp is written back by setAttributes further down.
            lp.y = -20;
            window.setWindowAnimations(R.style.MoreDialog);

            final WheelView wheelPicker = layout.findViewById(R.id.wv_picker);
            Button positiveButton = layout.findViewById(R.id.btn_enter);

            Button negativeButton = layout.findViewById(R.id.btn_cancel);

            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int selectedPosition = wheelPicker.getCurrentItem();

                    // If the presenter rejects the position, the dialog stays open so another row
                    // can be picked.
                    if (!presenter.selectFps(selectedPosition)) {
                        return;
                    }

                    // The field and showing checks keep the dismiss from acting on a cleared or
                    // already closed dialog.
                    if (fpsDialog != null && fpsDialog.isShowing()) {
                        fpsDialog.dismiss();
                    }
                }
            });

            negativeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (fpsDialog != null && fpsDialog.isShowing()) {
                        fpsDialog.dismiss();
                    }
                }
            });

            wheelPicker.setAdapter(new WheelAdapter<>(mediaItemArrayList));
            wheelPicker.setCyclic(false);
            wheelPicker.setHide(false);
            wheelPicker.setCurrentItem(index);

            // Writes lp back so the y offset set earlier is applied to the window.
            window.setAttributes(lp);

            // Only the two buttons close the picker; touches outside it do not.
            fpsDialog.setCanceledOnTouchOutside(false);

            fpsDialog.setContentView(layout);
            fpsDialog.show();
        } else {
            if (fpsDialog.isShowing()) {
                fpsDialog.dismiss();
            } else {
                fpsDialog.show();
            }
        }
    }

    /**
     * Resolution picker with the same build-once-then-toggle behaviour as showImageList. An empty
     * list shows the no-camera error and returns before any dialog is built or toggled, even if
     * one is already cached.
     */
    @Override
    public void showVideoList(ArrayList<Resolution> mediaItemArrayList, int index) {
        if (mediaItemArrayList.isEmpty()) {
            showError(getString(R.string.act_more_no_camera));
            return;
        }

        if (null == resolutionDialog) {
            resolutionDialog = new Dialog(this, R.style.MoreDialogPopup);
            LinearLayout layout = (LinearLayout) LayoutInflater.from(this)
                    .inflate(R.layout.dialog_more_picker, null);

            Window window = resolutionDialog.getWindow();

            if (window == null) {
                resolutionDialog = null;
                return;
            }

            window.setGravity(Gravity.BOTTOM);
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.y = -20;
            window.setWindowAnimations(R.style.MoreDialog);

            final WheelView wheelPicker = layout.findViewById(R.id.wv_picker);
            Button positiveButton = layout.findViewById(R.id.btn_enter);

            Button negativeButton = layout.findViewById(R.id.btn_cancel);

            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int selectedPosition = wheelPicker.getCurrentItem();

                    // A rejected size leaves the dialog open for another choice.
                    if (!presenter.selectSize(selectedPosition)) {
                        return;
                    }

                    if (resolutionDialog != null && resolutionDialog.isShowing()) {
                        resolutionDialog.dismiss();
                    }
                }
            });

            negativeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (resolutionDialog != null && resolutionDialog.isShowing()) {
                        resolutionDialog.dismiss();
                    }
                }
            });

            wheelPicker.setAdapter(new WheelAdapter<>(mediaItemArrayList));
            wheelPicker.setCyclic(false);
            wheelPicker.setHide(false);
            wheelPicker.setCurrentItem(index);

            window.setAttributes(lp);

            resolutionDialog.setCanceledOnTouchOutside(false);

            resolutionDialog.setContentView(layout);
            resolutionDialog.show();
        } else {
            if (resolutionDialog.isShowing()) {
                resolutionDialog.dismiss();
            } else {
                resolutionDialog.show();
            }
        }
    }

    /**
     * Draw-type picker with the same build-once-then-toggle behaviour. Unlike the other two
     * pickers, confirming always closes it, whatever the presenter does with the choice.
     */
    @Override
    public void showAudioList(ArrayList<DrawTypeItem> mediaItemArrayList, int index) {
        if (null == drawTypeDialog) {
            drawTypeDialog = new Dialog(this, R.style.MoreDialogPopup);
            LinearLayout layout = (LinearLayout) LayoutInflater.from(this)
                    .inflate(R.layout.dialog_more_picker, null);

            Window window = drawTypeDialog.getWindow();

            if (window == null) {
                drawTypeDialog = null;
                return;
            }

            WindowManager.LayoutParams lp = window.getAttributes();
            final WheelView wheelPicker = layout.findViewById(R.id.wv_picker);
            Button positiveButton = layout.findViewById(R.id.btn_enter);

            Button negativeButton = layout.findViewById(R.id.btn_cancel);
            window.setGravity(Gravity.BOTTOM);
            lp.y = -20;
            window.setWindowAnimations(R.style.MoreDialog);

            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int selectedPosition = wheelPicker.getCurrentItem();
                    // No result is checked here, so the dismiss below follows every confirm.
                    presenter.selectDrawType(selectedPosition);

                    if (drawTypeDialog != null && drawTypeDialog.isShowing()) {
                        drawTypeDialog.dismiss();
                    }
                }
            });

            negativeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (drawTypeDialog != null && drawTypeDialog.isShowing()) {
                        drawTypeDialog.dismiss();
                    }
                }
            });

            wheelPicker.setAdapter(new WheelAdapter<>(mediaItemArrayList));
            wheelPicker.setCyclic(false);
            wheelPicker.setHide(false);
            wheelPicker.setCurrentItem(index);

            window.setAttributes(lp);

            drawTypeDialog.setCanceledOnTouchOutside(false);
            drawTypeDialog.setContentView(layout);
            drawTypeDialog.show();
        } else {
            if (drawTypeDialog.isShowing()) {
                drawTypeDialog.dismiss();
            } else {
                drawTypeDialog.show();
            }
        }
    }

    /**
     * Always points the media layout at the new frame source. It updates and reapplies the overlay
     * text only after initViews has built overlayConfig; before that, the text argument is
     * dropped.
     */
    @Override
    public void showMediaItem(FrameBuffer renderEngine, String text) {
        mMediaLayout.setRenderAdapter(renderEngine);

        if (overlayConfig != null) {
            overlayConfig.setText(text);

            mMediaLayout.setTextAttr(overlayConfig);
        }
    }
}
