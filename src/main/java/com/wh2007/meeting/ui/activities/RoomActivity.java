/*
 * Runs the in-meeting screen: four WHMediaLayout tiles, a screen-share view, a status bar, a
 * button grid and one in-layout dialog. It implements RoomView, so the injected MeetingManager
 * presenter pushes state into these views through the overridden methods. Rotation is handled in
 * place by re-running a layout/addChildren pair for portrait or landscape. Each method that shows
 * the shared dialog first sets dialogType, which onClick, onBackPressed and onActivityResult later
 * read to choose an action. Device and system events arrive as main-thread EventBus calls,
 * registered in initViews and unregistered in onDestroy, and are mostly passed on to the presenter
 * or ConfManager.
 */
package com.wh2007.meeting.ui.activities;

import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.wh2007.base.widget.WHSurfaceView;
import com.wh2007.cloudworld.R;
import com.wh2007.common.audio.ScreenShareNotifier;
import com.wh2007.common.event.BlueToothEvent;
import com.wh2007.common.event.ForegroundEvent;
import com.wh2007.common.event.HeadsetEvent;
import com.wh2007.common.event.NetworkTypeEvent;
import com.wh2007.common.event.NotificationEvent;
import com.wh2007.common.event.PhoneCallEvent;
import com.wh2007.common.widgets.GestureDirectionListener;
import com.wh2007.conf.manager.ConfManager;
import com.wh2007.media.buffer.FrameBuffer;
import com.wh2007.media.widget.WHMediaLayout;
import com.wh2007.meeting.app.WHApp;
import com.wh2007.meeting.callback.ShareConfirmCallback;
import com.wh2007.meeting.event.AudioChangeEvent;
import com.wh2007.meeting.event.AudioModeEvent;
import com.wh2007.meeting.event.CameraSwitchEvent;
import com.wh2007.meeting.presenter.MeetingManager;
import com.wh2007.meeting.fileshare.view.RoomView;
import com.wh2007.meeting.service.AppStopService;
import com.wh2007.meeting.ui.adapters.RoomButtonRvAdapter;
import com.wh2007.meeting.ui.base.BaseMobileActivity;
import com.wh2007.mvp.app.AppActivityManager;
import com.wh2007.mvp.config.PrefsUtils;
import com.wh2007.mvp.event.AppStopEvent;
import com.wh2007.open.util.DensityUtils;
import com.wh2007.open.util.LogUtil;
import com.wh2007.scrshare.adapter.ScrShareAdapter;
import com.wh2007.scrshare.widget.WHGLScrShareLayout;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class RoomActivity extends BaseMobileActivity<MeetingManager>
        implements RoomView {
    /**
     * Text overlay for the share view. It is built on the first onShareStarted with show true and
     * then reused; later calls replace only its text.
     */
    private WHGLScrShareLayout.TextAttr config;
    /**
     * Index 0 is the big tile and 1 to 3 are the small ones. The order added in initViews is the
     * index that screenNum and position arguments of the presenter callbacks refer to.
     */
    List<WHMediaLayout> mediaLayouts = new ArrayList<>();
    /**
     * Gap in pixels, applied as padding, between the small tiles and between the small-tile
     * container and the big tile.
     */
    int contentPadding = 1;
    /**
     * One TextAttr per tile, matched to mediaLayouts by index. setUserName and onMediaChanged both
     * change the stored object's text and re-apply it, so the later call wins for that tile.
     */
    private List<WHMediaLayout.TextAttr> textAttrs = new ArrayList<>();
    /**
     * Outer container. Its orientation is vertical in portrait and horizontal in landscape.
     */
    @BindView(R.id.ll_videos)
    LinearLayout mLlContent;
    /**
     * Holds the small tiles. Its children are removed and added again on every relayout.
     */
    @BindView(R.id.ll_video_content_one)
    LinearLayout mLlContentChild;
    @BindView(R.id.ml_big_video)
    WHMediaLayout mMediaLayout;
    @BindView(R.id.ml_small_one)
    WHMediaLayout mMediaLayout1;
    @BindView(R.id.ml_small_two)
    WHMediaLayout mMediaLayout2;
    @BindView(R.id.ml_small_three)
    WHMediaLayout mMediaLayout3;
    @BindView(R.id.iv_audio)
    ImageView mIvAudio;
    @BindView(R.id.rv_room_button)
    RecyclerView mRvRoomButton;
    @BindView(R.id.tv_username)
    TextView mTvUserName;
    @BindView(R.id.tv_audio)
    TextView mTvAudio;
    @BindView(R.id.tv_video)
    TextView mTvVideo;
    @BindView(R.id.rl_top)
    RelativeLayout mRlTopBar;
    @BindView(R.id.tv_title_time)
    TextView mTvTitleTime;
    @BindView(R.id.tv_title_center)
    TextView mTvTitleCenter;
    @BindView(R.id.rl_title_right)
    RelativeLayout mRlQuit;
    @BindView(R.id.ll_status_bar)
    LinearLayout mLlStatusBar;
    @BindView(R.id.iv_video_status)
    ImageView mIvVideoStatus;
    @BindView(R.id.iv_audio_status)
    ImageView mIvAudioStatus;
    @BindView(R.id.iv_audio_upload)
    ImageView mIvAudioUploadStatus;
    @BindView(R.id.ll_audio)
    LinearLayout mLlAudio;
    /**
     * Shown in place of the small-tile container while a screen share is displayed (see
     * setScreenOn).
     */
    @BindView(R.id.sl_share)
    WHGLScrShareLayout mSShareLayout;
    /**
     * One dialog reused for every dialog kind. The method that shows it rewrites its title,
     * content, button texts and cancel-button visibility.
     */
    @BindView(R.id.ll_dialog)
    LinearLayout mLlQuitDialog;
    @BindView(R.id.tv_dialog_title)
    TextView mTvDialogTitle;
    @BindView(R.id.tv_dialog_content_title)
    TextView mTvDialogContentTitle;
    @BindView(R.id.tv_dialog_content)
    TextView mTvDialogContent;
    @BindView(R.id.btn_logout_cancel)
    Button mBtnLogoutCancel;
    @BindView(R.id.btn_logout_enter)
    Button mBtnLogoutEnter;
    /**
     * Keeps its last value after the dialog is hidden, so later reads in showNotice, showSubtitle
     * and onActivityResult see the kind of dialog shown most recently.
     */
    int dialogType = 0;   // 0 退出会议 1 请求共享 2 点名 3 悬浮窗权限
    /**
     * Inflated in initViews and added to the WindowManager by refreshView as a 1x1 window.
     * onDestroy removes it only if overlayAdded is set and the view still has a parent.
     */
    private ViewGroup previewContainer;
    WHSurfaceView previewSurface;
    /**
     * Set to null in onDestroy. Every touch path checks for null, so touches arriving after that
     * are not passed to it.
     */
    GestureDetector gestureDetector;
    private GridLayoutManager gridLayoutManager;
    /**
     * Set to true in refreshView before the window is added, so refreshView adds the window at
     * most once. onDestroy clears it after removing the view.
     */
    private boolean overlayAdded = false;
    /**
     * Created on the first link status 205 and reused afterward. resetBlinkAnimation stops it
     * before each status update.
     */
    private Animation blinkAnimation = null;

    /**
     * Passes the room layout and two flags to the base class and sets the base field
     * handleConfigChange. The relayout on rotation is done in onConfigurationChanged below.
     */
    public RoomActivity() {
        super(R.layout.activity_room, true, false);
        handleConfigChange = true;
    }

    /**
     * 停止尚未结束的闪烁动画
     */
    private void resetBlinkAnimation() {
        // An animation that was never started or has already ended needs no cancel. reset returns
        // it to its first frame so setRecordingState can start the same object again.
        if (blinkAnimation != null && !blinkAnimation.hasEnded()) {
            blinkAnimation.cancel();
            blinkAnimation.reset();
        }
    }

    /**
     * Only hides the dialog. dialogType is left as it was, because onClick reads it after this
     * call to pick the action.
     */
    private void hideQuitDialog() {
        if (mLlQuitDialog.getVisibility() == View.VISIBLE) {
            mLlQuitDialog.setVisibility(View.GONE);
        }
    }

    /**
     * The null check covers calls made before views are bound. Showing the bar restarts the
     * presenter's toolbar timer with true. Hiding the bar leaves the timer alone.
     */
    private void toggleTopBar() {
        if (mRlTopBar == null) {
            return;
        }
        if (mRlTopBar.getVisibility() == View.VISIBLE) {
            mRlTopBar.setVisibility(View.GONE);
        } else {
            mRlTopBar.setVisibility(View.VISIBLE);
            presenter.restartToolbarTimer(true);
        }
    }

    /**
     * 打开悬浮窗权限设置页，失败时改为打开应用详情设置页
     */
    private void requestOverlayPermission() {
        // Does nothing below API 23, where neither canDrawOverlays nor the overlay settings screen
        // exists. Every branch uses request code 444, which onActivityResult handles by hiding a
        // type-3 dialog and asking the presenter to recheck.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(this)) {
                try {
                    // First choice when the permission is missing: the system overlay settings
                    // page for this package. If no activity can handle it, the app-details page is
                    // tried next.
                    startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                            Uri.parse("package:" + getPackageName())), 444);
                } catch (ActivityNotFoundException e) {
                    showToast(getString(R.string.pt_room_suspension_fail));
                    // Fallback to the app-details page. If that also cannot be opened, the user
                    // sees the failure toast a second time and the app exits.
                    try {
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        intent.setData(Uri.fromParts("package", getPackageName(), null));
                        startActivityForResult(intent, 444);
                    } catch (ActivityNotFoundException e2) {
                        showToast(getString(R.string.pt_room_suspension_fail));
                        WHApp.getInstance().exitApp();
                    }
                }
            } else {
                // The permission is already granted. The app-details page is opened under the same
                // request code, so the presenter still rechecks when the user returns.
                try {
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.setData(Uri.fromParts("package", getPackageName(), null));
                    startActivityForResult(intent, 444);
                } catch (ActivityNotFoundException e) {
                    showToast(getString(R.string.pt_room_suspension_fail));
                    WHApp.getInstance().exitApp();
                }
            }
        }
    }

    /**
     * Type 0 makes the enter button call presenter.returnToRoom. The cancel button is made visible
     * again because showMessageCode hides it.
     */
    private void showLogoutDialog() {
        dialogType = 0;
        mTvDialogTitle.setText(getString(R.string.act_menu_logout));
        mTvDialogContent.setText(getString(R.string.act_menu_logout_confirm));
        mBtnLogoutEnter.setText(this.getString(R.string.xml_dialog_editpwd_enter));
        mBtnLogoutCancel.setText(this.getString(R.string.xml_dialog_editpwd_cancel));
        mBtnLogoutCancel.setVisibility(View.VISIBLE);
        mTvDialogContentTitle.setVisibility(View.GONE);
        mLlQuitDialog.setVisibility(View.VISIBLE);
    }

    @Override
    protected void injectDependencies() {
        getComponent().inject(this);
    }

    @Override
    protected void initViews() {
        super.initViews();

        // Must pair with the unregister call in onDestroy. The @Subscribe handlers below are only
        // called while this activity is registered.
        EventBus.getDefault().register(this);

        // Inflated with the application context and no parent because refreshView adds it straight
        // to the WindowManager, not to this activity's view tree.
        previewContainer = (ViewGroup) View.inflate(this.getApplicationContext(),
                R.layout.camera_preview, null);
        previewSurface = previewContainer.findViewById(R.id.sfv_preview);

        // This order sets the index mapping used throughout: 0 is the big tile, and 1, 2 and 3 are
        // the small ones in layout order.
        mediaLayouts.add(mMediaLayout);
        mediaLayouts.add(mMediaLayout1);
        mediaLayouts.add(mMediaLayout2);
        mediaLayouts.add(mMediaLayout3);

        // 适配button大小
        mRvRoomButton.getLayoutParams().width = getWindowManager().getDefaultDisplay().getWidth();
        // 视频卡片loading加载图和覆盖图设置
        mMediaLayout.setCoverImgSize(DensityUtils.dpToPx(this, 40));
        // Only the big tile gets these larger icon sizes (40, 40 and 45 dp, converted to pixels
        // for the screen density). The small tiles keep their own sizes.
        mMediaLayout.setForbidImgSize(DensityUtils.dpToPx(this, 40));
        mMediaLayout.setLoadingSize(DensityUtils.dpToPx(this, 45));

        // The big tile keeps its default render mode. Only the three small tiles get mode 1.
        mMediaLayout1.setRenderMode(1);
        mMediaLayout2.setRenderMode(1);
        mMediaLayout3.setRenderMode(1);

        // Three columns. onConfigurationChanged sets the same span count in both orientations.
        gridLayoutManager = new GridLayoutManager(this, 3);
        mRvRoomButton.setLayoutManager(gridLayoutManager);

        // Builds one style per tile with empty text and white colour. The four dp values 10, 0, 10
        // and 10 are converted to pixels for the current density. The text is filled in later by
        // setUserName or onMediaChanged.
        for (int i = 0; i < mediaLayouts.size(); i++) {
            textAttrs.add(new WHMediaLayout.TextAttr("",
                    1, 16, Color.parseColor("#FFFFFF"),
                    DensityUtils.dpToPx(this, 10), DensityUtils.dpToPx(this, 0),
                    DensityUtils.dpToPx(this, 10), DensityUtils.dpToPx(this, 10)));
        }

        for (int i = 0; i < mediaLayouts.size(); i++) {
            mediaLayouts.get(i).hideAudioViews();
        }

        // orientation is a base-class field. A value other than portrait or landscape skips both
        // layouts and leaves the XML arrangement as it is.
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            layoutVertical();
            addChildrenVertical();
        } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            layoutHorizontal();
            addChildrenHorizontal();
        }
        // Each tile's touch listener sets direction to that tile's index before passing the event
        // on, so these callbacks know which tile was touched. A confirmed single tap toggles the
        // top bar for any tile and returns false.
        final GestureDirectionListener gestureListener = new GestureDirectionListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Seat 0 is the big tile. direction is the index of the tile that was
                // double-tapped.
                presenter.swapSeats(0, direction);
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (direction == 0) {
                    if (mRlTopBar == null) {
                        return false;
                    }
                    toggleTopBar();

                } else {
                    if (mRlTopBar == null) {
                        return false;
                    }
                    toggleTopBar();
                }
                return false;
            }
        };

        mIvAudioUploadStatus.setSelected(true);
        // The touch listeners read this field when an event arrives, not when they are attached,
        // so setting it to null in onDestroy switches them off.
        gestureDetector = new GestureDetector(this, gestureListener);

        // The index is copied into a final local for the anonymous listener. Each tile returns
        // true to consume every touch, so the detector gets the whole down/up sequence it needs to
        // spot single and double taps.
        for (int i = 0; i < mediaLayouts.size(); i++) {
            final int index = i;
            mediaLayouts.get(i).setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (gestureDetector == null) {
                        return false;
                    }
                    gestureListener.setDirection(index);
                    gestureDetector.onTouchEvent(event);
                    return true;
                }
            });
        }

        // The top bar stays hidden until the presenter calls setLoading(false).
        setLoading(true);
        // 拦截对话框区域的点击
        mLlQuitDialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                return;
            }
        });
        // 顶部布局
        mRlTopBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Touches on the top bar go to the same detector. direction keeps the index of the
                // last tile touched, so a double tap here swaps that tile.
                if (gestureDetector != null) {
                    gestureDetector.onTouchEvent(event);
                }
                return true;
            }
        });
    }

    /**
     * Landscape: the big tile and the small-tile column share the width 3:1. The column's children
     * are removed here and added back by addChildrenHorizontal, so the two must be called together
     * in this order.
     */
    public void layoutHorizontal() {
        LinearLayout.LayoutParams mediaLp =
                (LinearLayout.LayoutParams) mMediaLayout.getLayoutParams();
        LinearLayout.LayoutParams contentLp =
                (LinearLayout.LayoutParams) mLlContentChild.getLayoutParams();
        mLlContent.setOrientation(LinearLayout.HORIZONTAL);
        // When lockState is set, only the container orientation changes; the weights and
        // children stay as they were.
        if (!presenter.lockState) {
            // A width of 0 lets the weights split the horizontal space. With weights 3 and 1, the
            // big tile gets three quarters of the width and the column one quarter.
            mediaLp.width = 0;
            contentLp.width = 0;
            mediaLp.height = ViewGroup.LayoutParams.MATCH_PARENT;
            contentLp.height = ViewGroup.LayoutParams.MATCH_PARENT;
            mediaLp.weight = 3;
            contentLp.weight = 1;
            mMediaLayout.setLayoutParams(mediaLp);
            mLlContentChild.setLayoutParams(contentLp);
            mLlContentChild.setOrientation(LinearLayout.VERTICAL);
            // Detaching the small tiles first stops the later addView calls from failing, because
            // a view that already has a parent cannot be added again.
            mLlContentChild.removeAllViews();
        }
    }

    public void addChildrenHorizontal() {
        if (!presenter.lockState) {
            // Adds the layouts from index viewModeNew up to the last one. With viewModeNew = 1, that
            // is the three small layouts, stacked with equal heights.
            for (int i = presenter.viewModeNew; i < mediaLayouts.size(); i++) {
                LinearLayout.LayoutParams lp =
                        (LinearLayout.LayoutParams) mediaLayouts.get(i).getLayoutParams();
                // A height of 0 with weight 1 gives every added tile an equal share of the column
                // height. For example, three tiles each get a third.
                lp.height = 0;
                lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                lp.weight = 1;
                mediaLayouts.get(i).setLayoutParams(lp);
                mLlContentChild.addView(mediaLayouts.get(i));
            }
            // Left padding separates the column from the big tile. Bottom padding on tiles 1 and 2
            // separates stacked tiles. Tile 3 is last, so its padding is cleared. These calls
            // overwrite whatever padding the portrait layout set.
            mLlContentChild.setPadding(contentPadding, 0, 0, 0);
            mMediaLayout1.setPadding(0, 0, 0, contentPadding);
            mMediaLayout2.setPadding(0, 0, 0, contentPadding);
            mMediaLayout3.setPadding(0, 0, 0, 0);
        }
    }

    /**
     * Portrait: the big tile sits above a row of small tiles, with heights split 3:1 by the
     * weights. The row's children are removed here and added back by addChildrenVertical.
     */
    public void layoutVertical() {
        // Set before the lockState check, so in the locked state only the container's direction
        // changes.
        mLlContent.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams mediaLp =
                (LinearLayout.LayoutParams) mMediaLayout.getLayoutParams();
        LinearLayout.LayoutParams contentLp =
                (LinearLayout.LayoutParams) mLlContentChild.getLayoutParams();
        if (!presenter.lockState) {
            mediaLp.height = 0;
            mediaLp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            contentLp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            contentLp.height = 0;
            mediaLp.weight = 3;
            contentLp.weight = 1;
            mLlContentChild.setOrientation(LinearLayout.HORIZONTAL);
            mLlContentChild.removeAllViews();
        }
    }

    /**
     * Adds tiles from index viewModeNew to the end as a horizontal row of equal-width tiles. Like
     * the landscape version, it does nothing while lockState is set.
     */
    public void addChildrenVertical() {
        mLlContent.setOrientation(LinearLayout.VERTICAL);
        if (!presenter.lockState) {
            for (int i = presenter.viewModeNew; i < mediaLayouts.size(); i++) {
                LinearLayout.LayoutParams lp =
                        (LinearLayout.LayoutParams) mediaLayouts.get(i).getLayoutParams();
                lp.width = 0;
                lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
                lp.weight = 1;
                // lp is changed in place and not set again. addView(View) uses the params object
                // the view already holds, so the new width and weight still apply.
                mLlContentChild.addView(mediaLayouts.get(i));
            }
            // Top padding separates the row from the big tile. Right padding on tiles 1 and 2
            // separates neighbours and overwrites the bottom padding set by the landscape layout.
            mLlContentChild.setPadding(0, contentPadding, 0, 0);
            mMediaLayout1.setPadding(0, 0, contentPadding, 0);
            mMediaLayout2.setPadding(0, 0, contentPadding, 0);
        }
    }


    /**
     * Sets the opposite of what onConfigurationChanged sets before relayout: the status bar
     * becomes visible and every tile is unpaused.
     */
    @Override
    public void setAudioRoute(int route) {
        mLlStatusBar.setVisibility(View.VISIBLE);
        for (int i = 0; i < mediaLayouts.size(); i++) {
            mediaLayouts.get(i).setPause(false);
        }
    }

    @Override
    public void setAudioModeName(String name) {
        mTvAudio.setText(name);
    }

    @Override
    public void setVolume(int volume) {
        mLlAudio.setVisibility(volume);
    }

    /**
     * Toggles the dialog. A visible dialog of any type is hidden, otherwise the logout dialog is
     * shown. Unlike onBackPressed, there is no exception for types 2 and 3.
     */
    @Override
    public void hideToolbar() {
        if (mLlQuitDialog.getVisibility() == View.VISIBLE) {
            mLlQuitDialog.setVisibility(View.GONE);
        } else {
            showLogoutDialog();
        }
    }

    /**
     * Changes the content only while the roll-call dialog (type 2) was the last one shown. It
     * replaces the seconds text that showMessageCode wrote.
     */
    @Override
    public void showNotice(String title) {
        if (dialogType == 2) {
            mTvDialogContent.setText(title);
        }
    }

    @Override
    public void restoreSettings(Bundle extras) {
        openActivity(AttendeeActivity.class, extras);
    }

    @Override
    public void loadConfig(Bundle extras) {
        openActivity(MultipleVideoPlayActivity.class, extras);
    }

    /**
     * isQuickClick from the base class drops rapid repeat clicks first. Every accepted click
     * restarts the toolbar timer with false. iv_audio_status has no case below, so clicking it
     * only restarts the timer.
     */
    @OnClick({R.id.sl_share,
            R.id.btn_logout_cancel,
            R.id.btn_logout_enter,
            R.id.iv_audio_status})
    public void onClick(View view) {
        if (isQuickClick()) {
            return;
        }
        presenter.restartToolbarTimer(false);
        switch (view.getId()) {
            case R.id.sl_share:
                toggleTopBar();
                break;
            case R.id.btn_logout_cancel:
                hideQuitDialog();
                // Cancel: type 1 unlocks the room and type 3 shows the overlay-failure tip. Types
                // 0 and 2 only close the dialog, and type 2 has its cancel button hidden anyway.
                if (dialogType == 1) {
                    // 拒绝共享请求
                    presenter.setRoomLocked(false);
                } else if (dialogType == 3) {
                    setShareStatus(false, getString(R.string.pt_room_suspension_fail));
                }
                break;
            case R.id.btn_logout_enter:
                hideQuitDialog();
                if (dialogType == 0) {
                    // 确认退出会议
                    presenter.returnToRoom();
                } else if (dialogType == 1) {
                    // Agreeing to a share request from this dialog passes false. The confirm path
                    // built in setUserNameMuted passes true instead.
                    presenter.acceptShareInvite(false);
                } else if (dialogType == 3) {
                    // The overlay prompt's OK opens the settings pages. The user comes back
                    // through request code 444.
                    requestOverlayPermission();
                } else if (dialogType == 2) {
                    // For the roll-call dialog, the enter button calls stopMeeting.
                    presenter.stopMeeting();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Tiles are paused and the status bar is hidden before the relayout. setAudioRoute is the
     * method that reverses both.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        for (int i = 0; i < mediaLayouts.size(); i++) {
            mediaLayouts.get(i).setPause(true);
        }
        mLlStatusBar.setVisibility(View.GONE);
        super.onConfigurationChanged(newConfig);
        orientation = newConfig.orientation;
        presenter.setOrientation(orientation);
        // Any orientation other than portrait takes the landscape branch here, while initViews
        // handles only the two explicit values.
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            gridLayoutManager.setSpanCount(3);
            layoutVertical();
            addChildrenVertical();
        } else {
            gridLayoutManager.setSpanCount(3);
            layoutHorizontal();
            addChildrenHorizontal();
        }

    }

    /**
     * Stops the service and unregisters from EventBus before releasing views, so no event handler
     * runs against released tiles. super.onDestroy runs last.
     */
    @Override
    protected void onDestroy() {
        stopService(new Intent(this, AppStopService.class));
        EventBus.getDefault().unregister(this);

        // All release steps share one try block. If one step throws, the remaining steps are
        // skipped and the exception is logged instead of crashing the teardown.
        try {
            ScreenShareNotifier.cancelNotification(this);
            mSShareLayout.release();
            for (int i = 0; i < mediaLayouts.size(); i++) {
                mediaLayouts.get(i).release();
            }
            gestureDetector = null;
            // Removes the overlay only if refreshView added it and it is still attached, because
            // WindowManager.removeView throws for a view it does not hold.
            if (overlayAdded && previewContainer != null && previewContainer.getParent() != null) {
                WindowManager windowManager = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
                if (windowManager != null) {
                    windowManager.removeView(previewContainer);
                }
                overlayAdded = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.error(className, e.getMessage());
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 录屏权限回调
        if (requestCode == 2007) {
            // On success while ConfManager reports no active share, the method returns early and
            // onCaptureResult is not called. On success while sharing, it shows the notification,
            // sends the user home, then passes the result on. On any other result code, the result
            // is passed on directly.
            if (resultCode == RESULT_OK) {
                if (!ConfManager.getInstance().isSharing()) {
                    return;
                }
                ScreenShareNotifier.showNotification(WHApp.getInstance(), false, false);
                showToast(getString(R.string.pt_room_share_start));
                try {
                    // The app is marked as not in the foreground before the home screen is
                    // launched.
                    WHApp.getInstance().setInForeground(false);
                    // 回到桌面
                    Intent intent = new Intent(Intent.ACTION_MAIN);
                    intent.addCategory(Intent.CATEGORY_HOME);
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                    LogUtil.error(className, e.getMessage());
                }
            }
            ConfManager.getInstance().onCaptureResult(resultCode, data);
        } else if (requestCode == 444) {
            // Closes the dialog only if it was the overlay prompt. The presenter rechecks overlay
            // and camera for any result code.
            if (dialogType == 3) {
                if (mLlQuitDialog != null && mLlQuitDialog.getVisibility() == View.VISIBLE) {
                    mLlQuitDialog.setVisibility(View.GONE);
                }
            }
            presenter.checkOverlayAndCamera();
        } else if (requestCode == 3 && resultCode == 9) {
            presenter.pageIndex = 0;
            presenter.onPageChanged(0);
        }
    }

    /**
     * When on, the share view replaces the small-tile container and the big tile is left alone.
     * When off, the share view is hidden, its adapter released with true, and the big tile and
     * container are shown again.
     */
    @Override
    public void setScreenOn(boolean on) {
        if (on) {
            mSShareLayout.setVisibility(View.VISIBLE);
            mLlContentChild.setVisibility(View.GONE);
        } else {
            mSShareLayout.setVisibility(View.GONE);
            mSShareLayout.releaseAdapter(true);
            mMediaLayout.setVisibility(View.VISIBLE);
            mLlContentChild.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A non-zero busFlag goes to showError, so 0 is the success case. setRoomLocked receives the
     * video flag itself: true in the first branch, false in the second. Both branches act on
     * whichever activity AppActivityManager reports as current and return quietly if there is
     * none.
     */
    @Override
    public void setVideoEnabled(int busFlag, boolean video) {
        if (video) {
            BaseMobileActivity baseActivity = (BaseMobileActivity) AppActivityManager.getInstance().getCurrentActivity();
            if (baseActivity == null) {
                return;
            }
            if (busFlag == 0) {
                mLlQuitDialog.setVisibility(View.GONE);
                presenter.setRoomLocked(video);
                baseActivity.exitMeeting();
            } else {
                baseActivity.showError(busFlag);
            }
        } else {
            // With video false, the method acts only when the last dialog shown was a share
            // request (type 1). Otherwise the call has no effect.
            if (dialogType == 1) {
                if (busFlag == 0) {
                    // 取消共享和退出会议
                    mLlQuitDialog.setVisibility(View.GONE);
                    presenter.setRoomLocked(video);
                    BaseMobileActivity baseActivity = (BaseMobileActivity) AppActivityManager.getInstance().getCurrentActivity();
                    if (baseActivity == null) {
                        return;
                    }
                    baseActivity.exitMeeting();
                } else {
                    // Shows the code as "reject=<busFlag>" on the cancel button, the same format
                    // setUserNameMuted uses with busId.
                    mBtnLogoutCancel.setText(this.getString(R.string.act_menu_reject) + "=" + busFlag);
                    mBtnLogoutCancel.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Shows the dialog as type 3, the overlay-permission prompt. OK goes to
     * requestOverlayPermission, Cancel to setShareStatus(false, ...), and back is ignored while it
     * is shown.
     */
    @Override
    public void exitRoom() {
        dialogType = 3;
        mTvDialogTitle.setText(this.getString(R.string.xml_dialog_permission_title));
        mTvDialogContent.setText(this.getString(R.string.xml_dialog_permission_content));
        mBtnLogoutEnter.setText(this.getString(R.string.xml_dialog_ok));
        mBtnLogoutCancel.setText(this.getString(R.string.xml_dialog_cancel));
        mBtnLogoutCancel.setVisibility(View.VISIBLE);
        mTvDialogContentTitle.setVisibility(View.GONE);
        mLlQuitDialog.setVisibility(View.VISIBLE);
    }

    /**
     * Only the video status icon's selected state changes. setRecordingState and setShareStatus
     * also set it, so the last of these calls decides it.
     */
    @Override
    public void setHandRaised(boolean handRaised, String userName) {
        mIvVideoStatus.setSelected(handRaised);
    }

    /**
     * Null or empty tips keep the previous text. status true hides the text and false shows it.
     * Any running blink is stopped before the icon is chosen, so only code 205 ends up blinking.
     * Codes other than 201 to 205 leave the icon unchanged.
     */
    @Override
    public void setRecordingState(boolean enable, boolean status,
                                  String tips, short linkStatus) {
        if (!TextUtils.isEmpty(tips)) {
            mTvVideo.setText(tips);
        }
        if (status) {
            mTvVideo.setVisibility(View.GONE);
        } else {
            mTvVideo.setVisibility(View.VISIBLE);
        }
        // 重置动画
        resetBlinkAnimation();
        switch (linkStatus) {
            case 201:
                mIvAudioUploadStatus.setImageResource(R.drawable.ic_audio_hblue_no);
                break;
            case 202:
                mIvAudioUploadStatus.setImageResource(R.drawable.ic_audio_hred_no);
                break;
            case 203:
                mIvAudioUploadStatus.setImageResource(R.drawable.ic_audio_hblue);
                break;
            case 204:
                mIvAudioUploadStatus.setImageResource(R.drawable.ic_audio_hred);
                break;
            case 205:
                mIvAudioUploadStatus.setImageResource(R.drawable.ic_audio_hwait);
                // 启动闪烁动画
                if (blinkAnimation == null) {
                    // Fades from fully visible to invisible over 500 ms, then reverses, forever.
                    // One full out-and-back cycle takes 1000 ms.
                    blinkAnimation = new AlphaAnimation(1, 0);
                    blinkAnimation.setDuration(500);
                    blinkAnimation.setInterpolator(new LinearInterpolator());
                    blinkAnimation.setRepeatCount(Animation.INFINITE);
                    blinkAnimation.setRepeatMode(Animation.REVERSE);
                }
                mIvAudioUploadStatus.startAnimation(blinkAnimation);
                break;
            default:
                break;
        }
        // The video status selection ends up matching status for every linkStatus value.
        mIvVideoStatus.setSelected(status);
    }

    /**
     * When disabled, the tip is shown even if it is empty or null, unlike setRecordingState, which
     * keeps the old text in that case.
     */
    @Override
    public void setShareStatus(boolean enable, String tips) {
        if (enable) {
            mTvVideo.setVisibility(View.GONE);
        } else {
            mTvVideo.setText(tips);
            mTvVideo.setVisibility(View.VISIBLE);
        }
        mIvVideoStatus.setSelected(enable);
    }

    /**
     * An index at or beyond either list's size is ignored. The shared TextAttr keeps this name
     * until the next setUserName or onMediaChanged for the same tile.
     */
    @Override
    public void setUserName(int screenNum, String userName) {
        if (mediaLayouts != null && mediaLayouts.size() > screenNum && textAttrs != null && textAttrs.size() > screenNum) {
            WHMediaLayout.TextAttr textAttr = textAttrs.get(screenNum);
            textAttr.setText(userName);
            mediaLayouts.get(screenNum).setTextAttr(textAttr);
        }
    }

    /**
     * Loading hides the top bar and finished shows it. Unlike toggleTopBar, showing it here does
     * not restart the toolbar timer.
     */
    @Override
    public void setLoading(boolean show) {
        if (mRlTopBar == null) {
            return;
        }
        if (show) {
            mRlTopBar.setVisibility(View.GONE);
        } else {
            mRlTopBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Makes the tile visible and gives it the frame buffer. The tile's overlay text becomes
     * muteText, replacing any name set through setUserName.
     */
    @Override
    public void onMediaChanged(int screenNum, FrameBuffer buffer,
                               String muteText, String userName) {
        if (mediaLayouts != null && mediaLayouts.size() > screenNum) {
            mediaLayouts.get(screenNum).setVisibility(View.VISIBLE);
            mediaLayouts.get(screenNum).setRenderAdapter(buffer);
            if (textAttrs != null && textAttrs.size() > screenNum) {
                WHMediaLayout.TextAttr textAttr = textAttrs.get(screenNum);
                textAttr.setText(muteText);
                mediaLayouts.get(screenNum).setTextAttr(textAttr);
            }
        }
    }

    /**
     * Resets one tile: clears it with true, removes text attribute 4 and hides its audio views.
     * Indexes at or beyond the list size are ignored.
     */
    @Override
    public void setRoomLayout(int screenNum) {
        if (mediaLayouts != null && mediaLayouts.size() > screenNum) {
            mediaLayouts.get(screenNum).clearAll(true);
            mediaLayouts.get(screenNum).removeTextAttr(4);
            mediaLayouts.get(screenNum).hideAudioViews();
        }
    }

    /**
     * visibility is passed straight to setVisibility, so it must be one of the View visibility
     * constants. showImage additionally hides the tile's audio views.
     */
    @Override
    public void updateVideoSize(int position, int visibility, boolean showImage) {
        if (mediaLayouts != null && mediaLayouts.size() > position) {
            mediaLayouts.get(position).setVisibility(visibility);
            if (showImage) {
                mediaLayouts.get(position).hideAudioViews();
            }
        }
    }

    /**
     * Writes streamId into the centre title and title into the time field of the top bar.
     */
    @Override
    public void showDialog(String streamId, String title) {
        mTvTitleCenter.setText(streamId);
        mTvTitleTime.setText(title);
    }

    @Override
    public void setButtonAdapter(RoomButtonRvAdapter adapter) {
        mRvRoomButton.setAdapter(adapter);
    }

    /**
     * Copies six stored preference values into the bundle under the same keys, then opens
     * LoginActivity with it. The bundle must not be null.
     */
    @Override
    public void restoreState(Bundle bundle) {
        bundle.putString("type", PrefsUtils.getString("type"));
        bundle.putString("addr", PrefsUtils.getString("addr"));
        bundle.putString("username", PrefsUtils.getString("username"));
        bundle.putString("password", PrefsUtils.getString("password"));
        bundle.putString("nickname", PrefsUtils.getString("nickname"));
        bundle.putString("inviteCode", PrefsUtils.getString("inviteCode"));
        openActivity(LoginActivity.class, bundle);
    }

    /**
     * show false does nothing. The overlay style is built only once with white text and
     * density-scaled sizes. Each call then sets the sharer's name and applies the style again.
     */
    @Override
    public void onShareStarted(boolean show, ScrShareAdapter adapter, String userName) {
        if (show) {
            mSShareLayout.setScrShareAdapter(adapter);
            if (config == null) {
                config = new WHGLScrShareLayout.TextAttr("", 0, DensityUtils.dpToPx(this, 16),
                        Color.parseColor("#FFFFFF"), 0, DensityUtils.dpToPx(this, 10), DensityUtils.dpToPx(this, 0),
                        DensityUtils.dpToPx(this, 10), DensityUtils.dpToPx(this, 10));
            }
            config.withText(userName);
            mSShareLayout.applyTextAttr(config);
        }
    }

    /**
     * Roll-call dialog, type 2. The cancel button is hidden, so only the enter button, hideToolbar
     * or showSubtitle can close it, and back does nothing while it is shown.
     */
    @Override
    public void showMessageCode(String username, int seconds) {
        dialogType = 2;
        StringBuilder sb = new StringBuilder();
        if (TextUtils.isEmpty(username)) {
            sb.append(this.getString(R.string.notice_dialog_callroll_default_title));
        } else if (username.length() > 5) {
            sb.append(username.substring(0, 5)).append("... ").append(this.getString(R.string.notice_dialog_callroll_custom_title));
        } else {
            sb.append(username).append(" ").append(this.getString(R.string.notice_dialog_callroll_custom_title));
        }
        mTvDialogTitle.setText(sb.toString());
        // Seconds get an "S" suffix. For example, 30 is shown as "30S". showNotice can later
        // replace this text.
        mTvDialogContent.setText(seconds + "S");
        mBtnLogoutEnter.setText(this.getString(R.string.xml_dialog_editpwd_enter));
        mBtnLogoutCancel.setVisibility(View.GONE);
        mTvDialogContentTitle.setVisibility(View.VISIBLE);
        mLlQuitDialog.setVisibility(View.VISIBLE);
    }


    /**
     * Touches not consumed by child views go to the same detector, using the last tile index as
     * direction. After onDestroy sets the detector to null, the default handling is used.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (gestureDetector == null) {
            return super.onTouchEvent(event);
        }
        return gestureDetector.onTouchEvent(event);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAudioVideo(AudioChangeEvent event) {
        if (event == null) {
            return;
        }
        presenter.refreshControls();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onHeadsetReceive(HeadsetEvent event) {
        if (event == null) {
            return;
        }

        // commonHelper belongs to the presenter. Without it, headset changes are ignored.
        if (presenter.commonHelper == null) {
            return;
        }
        // HEADSET_PLUG state 1 is plugged in; every other value counts as unplugged.
        if (event.getState() == 1) {
            presenter.commonHelper.routeToWiredHeadset();
        } else {
            presenter.commonHelper.fallbackFromWiredRoute();
        }

    }

    /**
     * Connected routes audio to Bluetooth. Any other state asks the helper to fall back from
     * Bluetooth.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBlueTooth(BlueToothEvent event) {
        if (event.isConnected()) {
            presenter.commonHelper.routeToBluetooth();
        } else {
            presenter.commonHelper.fallbackFromBluetooth();
        }
    }

    /**
     * A stopped app stops the presenter's audio, and a resumed app starts it again.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAppStopped(AppStopEvent event) {
        if (event == null) {
            return;
        }
        if (event.isStopped()) {
            presenter.setAudioRunning(false);
        } else {
            presenter.setAudioRunning(true);
        }
    }

    /**
     * context is a base-class field. The method returns early if it or the event is null.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPhoneCallReceive(PhoneCallEvent event) {
        if (event == null) {
            return;
        }
        if (context == null) {
            return;
        }
        // Outgoing calls and ringing are handled the same way: ConfManager is told about the call,
        // and sharing is paused only when the share owner id equals the presenter's roomId.
        if (event.getAction().equals(Intent.ACTION_NEW_OUTGOING_CALL)) {
            // 拨出电话
            ConfManager.getInstance().onPhoneCall();
            if (ConfManager.getInstance().getShareOwnerId() == presenter.roomId) {
                ConfManager.getInstance().pauseScreenShare();
            }
            return;
        }
        if (event.getAction().equals(TelephonyManager.ACTION_PHONE_STATE_CHANGED)) {
            // Reads the current call state from the system rather than from the event. Off-hook
            // matches neither branch below, so it changes nothing here.
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager == null) {
                return;
            }
            int callState = telephonyManager.getCallState();
            // When the call is over, recording restarts under the same owner check and the
            // presenter schedules a refresh whatever the owner.
            if (callState == TelephonyManager.CALL_STATE_IDLE) {
                // 通话结束
                if (ConfManager.getInstance().getShareOwnerId() == presenter.roomId) {
                    ConfManager.getInstance().startRecord();
                }
                presenter.scheduleRefresh();
            } else if (callState == TelephonyManager.CALL_STATE_RINGING) {
                // 来电响铃
                ConfManager.getInstance().onPhoneCall();
                if (ConfManager.getInstance().getShareOwnerId() == presenter.roomId) {
                    ConfManager.getInstance().pauseScreenShare();
                }
            }
        }
    }

    /**
     * Acts only on events that are not enabled and have mode 4. When ConfManager's value at index
     * 4 is 0, the icon is forced through showCameraFacing(4). Otherwise the event's route is used.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void switchAudioMode(AudioModeEvent event) {
        if (event == null) {
            return;
        }
        if (event.isEnabled() || event.getMode() != 4) {
            return;
        }
        if (ConfManager.getInstance().getIntByIndex(4) == 0) {
            showCameraFacing(4);
        } else {
            showCameraFacing(event.getRoute());
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNetwork(ForegroundEvent event) {

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNetworkType(NetworkTypeEvent event) {

    }

    /**
     * Passes the camera index from the event to the presenter's menu handling.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMoreSwitchCamera(CameraSwitchEvent event) {
        if (event == null) {
            return;
        }
        presenter.updateMenuOnClick(event.getCameraIndex());
    }

    /**
     * Every action except the app-stop one updates the share notification and ConfManager
     * together. Play and pause show the notification with the event's orientation. The land and
     * port actions keep the event's paused state and force the orientation.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSSNotification(NotificationEvent event) {
        if (event == null) {
            return;
        }
        ConfManager conf = ConfManager.getInstance();
        switch (event.getAction()) {
            case "action_close_screen_share_notification":
                // 关闭屏幕共享
                conf.startRecord();
                ScreenShareNotifier.cancelNotification(this);
                break;
            case "action_play_screen_share_notification":
                ScreenShareNotifier.showNotification(this, false, event.isLandscape());
                conf.startRecord();
                break;
            case "action_pause_screen_share_notification":
                ScreenShareNotifier.showNotification(this, true, event.isLandscape());
                conf.pauseScreenShare();
                break;
            case "action_land_screen_share_notification":
                ScreenShareNotifier.showNotification(this, event.isPaused(), true);
                break;
            case "action_port_screen_share_notification":
                ScreenShareNotifier.showNotification(this, event.isPaused(), false);
                break;
            case "action_stop_screen_share_notification":
                // 取消通知
                ScreenShareNotifier.cancelNotification(this);
                conf.flush();
                conf.resetShare();
                break;
            case "action_app_stop_notification":
                // 程序重新获得焦点
                ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
                // Looks through up to 100 running tasks for one whose top activity belongs to this
                // package, moves it to the front and returns.
                List<ActivityManager.RunningTaskInfo> infos = am.getRunningTasks(100);
                if (infos != null) {
                    try {
                        for (ActivityManager.RunningTaskInfo info : infos) {
                            if (info.topActivity.getPackageName().equals(this.getPackageName())) {
                                am.moveTaskToFront(info.id, 0);
                                return;
                            }
                        }
                    } catch (Exception e) {
                        Intent intent = new Intent(this, AppActivityManager.getInstance().getCurrentActivity().getClass());
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(intent);
                        return;
                    }
                }
                // Reached when the task list is null or no task matched. It starts the current
                // activity's class with CLEAR_TOP and SINGLE_TOP, so an existing instance is
                // brought forward instead of a new one being stacked.
                Intent intent = new Intent(this, AppActivityManager.getInstance().getCurrentActivity().getClass());
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            // The app-stop case falls through into default, which only breaks.
            default:
                break;
        }
    }

    /**
     * Opens chat with request code 3. onActivityResult handles its result code 9.
     */
    @Override
    public void saveState(Bundle extras) {
        openActivityForResult(ChatActivity.class, extras, 3);
    }

    /**
     * Back never finishes the activity here. With no dialog, it shows the logout dialog. With a
     * dialog open, it closes it unless it is a roll-call or overlay prompt, which only their
     * buttons can answer.
     */
    @Override
    public void onBackPressed() {
        if (mLlQuitDialog == null) {
            return;
        }
        if (mLlQuitDialog.getVisibility() == View.VISIBLE) {
            if (dialogType == 2 || dialogType == 3) {
                return;
            }
            mLlQuitDialog.setVisibility(View.GONE);
        } else {
            showLogoutDialog();
        }
    }

    /**
     * Attaches previewContainer to the WindowManager as a translucent 1x1 window in the
     * bottom-left corner. It needs the overlay permission that requestOverlayPermission sends the
     * user to grant.
     */
    @Override
    public void refreshView() {
        // 窗口只添加一次
        if (overlayAdded) {
            return;
        }
        overlayAdded = true;
        WindowManager.LayoutParams wmParams = new WindowManager.LayoutParams();
        //设置window type
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From API 26, apps must use TYPE_APPLICATION_OVERLAY for windows drawn over other
            // apps. Older versions use the system overlay type.
            wmParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            wmParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY;
        }
        //设置图片格式，效果为背景透明
        wmParams.format = PixelFormat.TRANSLUCENT;
        //设置浮动窗口不可聚焦、不拦截窗口外的触摸、不受屏幕边界限制
        wmParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;

        //调整悬浮窗显示的停靠位置为左侧置顶
        wmParams.gravity = Gravity.START | Gravity.TOP;
        // Height in pixels. With a height of 1, y is the height minus 1. For example, 1920 - 1 =
        // 1919 puts the single pixel on the last row under TOP|START gravity.
        int screenHeight = getWindowManager().getDefaultDisplay().getHeight();

        //1x1 像素的窗口，放在屏幕左下角
        wmParams.width = 1;
        wmParams.height = 1;

        wmParams.x = 0;
        wmParams.y = screenHeight - wmParams.height;

        WindowManager windowManager = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        if (windowManager == null) {
            return;
        }
        // The window stays attached until onDestroy removes it, and overlayAdded keeps later calls
        // from adding it again.
        windowManager.addView(previewContainer, wmParams);
    }

    @Override
    public WHSurfaceView getSurfaceView() {
        return previewSurface;
    }

    @Override
    public boolean isFullscreen() {
        return super.isQuickClick();
    }

    /**
     * Only the big tile changes: draw type 2 when muted, 0 otherwise.
     */
    @Override
    public void setAudioMuted(boolean muted) {
        if (muted) {
            mMediaLayout.setVideoDrawType(2);
        } else {
            mMediaLayout.setVideoDrawType(0);
        }
    }

    @Override
    public void applyConfig(Bundle extras) {
        openActivity(MoreActivity.class, extras);
    }


    /**
     * With tryAgain true, the share confirmation is shown by whatever activity is current, after
     * its open dialog is dismissed. With false, this activity's own dialog is used as type 1.
     */
    @Override
    public void setUserNameMuted(int busId, String userName, boolean tryAgain) {
        if (tryAgain) {
            BaseMobileActivity baseActivity = (BaseMobileActivity) AppActivityManager.getInstance().getCurrentActivity();
            if (baseActivity == null) {
                return;
            }
            baseActivity.dismissDialog();
            baseActivity.showShareConfirm(userName, busId, new ShareConfirmCallback() {
                @Override
                public void confirm() {
                    // tryAgain is effectively final and is always true on this path, so confirming
                    // passes true. Cancelling unlocks the room.
                    presenter.acceptShareInvite(tryAgain);
                }

                @Override
                public void cancel() {
                    presenter.setRoomLocked(false);
                }
            });
        } else {
            // Agree and reject are handled in onClick under type 1. The cancel label shows
            // "reject=<busId>".
            dialogType = 1;
            mTvDialogTitle.setText(this.getString(R.string.act_menu_mode_share));
            mTvDialogContent.setText(userName + this.getString(R.string.act_menu_req_share));
            mBtnLogoutEnter.setText(this.getString(R.string.act_menu_agree));
            mBtnLogoutCancel.setText(this.getString(R.string.act_menu_reject) + "=" + busId);
            mBtnLogoutCancel.setVisibility(View.VISIBLE);
            mTvDialogContentTitle.setVisibility(View.GONE);
            mLlQuitDialog.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void setSharedWindow(boolean show, String userName, int type) {
        if (show) {
            mIvAudio.setVisibility(View.VISIBLE);
            mTvUserName.setVisibility(View.VISIBLE);
        } else {
            mIvAudio.setVisibility(View.GONE);
            mTvUserName.setVisibility(View.GONE);
        }
        // The text is set even while hidden, so it is ready when show is next true. It is the
        // user's name followed by the speak suffix.
        mTvUserName.setText(userName + this.getString(R.string.pt_room_user_speak));
    }

    /**
     * speaker 1 hides the small-tile container, the first defaultViewCount tiles (including the
     * big tile at index 0) and shows the audio panel. Any other value reverses this.
     * defaultViewCount must not be greater than 4, the number of tiles.
     */
    @Override
    public void showSpeakerIndicator(int speaker) {
        if (speaker == 1) {
            // 隐藏发言人小窗
            mLlContentChild.setVisibility(View.GONE);
            for (int i = 0; i < presenter.defaultViewCount; i++) {
                mediaLayouts.get(i).setVisibility(View.GONE);
            }
            mLlAudio.setVisibility(View.VISIBLE);
        } else {
            mLlContentChild.setVisibility(View.VISIBLE);
            for (int i = 0; i < presenter.defaultViewCount; i++) {
                mediaLayouts.get(i).setVisibility(View.VISIBLE);
                mediaLayouts.get(i).hideAudioViews();
            }
            mLlAudio.setVisibility(View.GONE);
        }
    }

    /**
     * The presenter is updated first, whatever the icon outcome.
     */
    @Override
    public void showCameraFacing(int data) {
        presenter.updateItemValue(data);

        // When ConfManager's value at index 4 is 0, the mute icon is shown whatever data is.
        if (ConfManager.getInstance().getIntByIndex(4) == 0) {
            mIvAudioStatus.setImageResource(R.drawable.ic_mute);
            return;
        }

        // Values 1 to 4 each have their own icon. Any other value, including 0, shows the default
        // output icon.
        switch (data) {
            case 1:
                mIvAudioStatus.setImageResource(R.drawable.ic_audio_mic);
                break;
            case 2:
                mIvAudioStatus.setImageResource(R.drawable.ic_audio_headset);
                break;
            case 3:
                mIvAudioStatus.setImageResource(R.drawable.ic_bluetooth);
                break;
            case 4:
                mIvAudioStatus.setImageResource(R.drawable.ic_mute);
                break;
            default:
                mIvAudioStatus.setImageResource(R.drawable.ic_audio_out);
                break;
        }
    }

    /**
     * Closes the dialog only if the last one shown was the roll-call dialog.
     */
    @Override
    public void showSubtitle(String msg) {
        if (dialogType == 2) {
            mLlQuitDialog.setVisibility(View.GONE);
        }
    }
}
