/*
 * Launch screen that shows OEM-configured branding, sets global WHMediaLayout defaults, and hands
 * off to LoginActivity when the presenter calls applySettings. Before the base onCreate runs, it
 * flags the launch and, when this activity is not the task root, closes every other tracked
 * activity, refreshing the conference first if a RoomActivity is open. Permission prompts from the
 * presenter appear in a single dialog that is replaced on each request and dismissed when the
 * activity is destroyed.
 */
package com.wh2007.meeting.ui.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;

import com.wh2007.cloudworld.R;
import com.wh2007.conf.manager.ConfManager;
import com.wh2007.media.widget.WHMediaLayout;
import com.wh2007.meeting.presenter.SplashPresenter;
import com.wh2007.meeting.fileshare.view.SettingsView;
import com.wh2007.meeting.ui.base.BaseMobileActivity;
import com.wh2007.mvp.app.AppActivityManager;
import com.wh2007.mvp.config.Dialogs;
import com.wh2007.mvp.config.PrefsUtils;
import com.wh2007.mvp.image.glide.ImageLoaderManager;
import com.wh2007.open.util.AppInfoUtils;
import com.wh2007.open.util.DensityUtils;
import com.wh2007.oem.OemConfig;

import java.util.List;

public class CallUpActivity extends BaseMobileActivity<SplashPresenter> implements SettingsView {

    /**
     * At most one dialog exists; dismissPermissionDialog clears it before any replacement.
     */
    protected AlertDialog permissionDialog;
    @BindView(R.id.iv_splash) protected ImageView mIvSplash;
    @BindView(R.id.holder) protected View mViewHolder;
    @BindView(R.id.iv_icon) protected ImageView mIvIcon;
    @BindView(R.id.tv_app_name)
    TextView mTvName;
    @BindView(R.id.tv_copy_right)
    protected TextView mTvCopyRight;

    public CallUpActivity() {
        super(R.layout.activity_splash, R.color.common_base_color_dark, false, false, false);
    }

    protected void dismissPermissionDialog() {
        if (permissionDialog != null && permissionDialog.isShowing()) {
            permissionDialog.dismiss();
        }

        // Nulled even when the dialog was not showing, so a later call finds nothing to dismiss.
        permissionDialog = null;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate so the launch flag and the closing of other activities happen
        // before base setup.
        finishIfDuplicateTask();
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes a dialog still showing so it does not outlive the activity.
        dismissPermissionDialog();
    }

    /**
     * Empty on purpose: Back does nothing on this screen.
     */
    @Override
    public void onBackPressed() {

    }

    @Override
    protected void initAppInfo() {
        // The version name is stored before super.initAppInfo so the base class can use it.
        BaseMobileActivity.sVersionName = AppInfoUtils.getVersionName(this);
        super.initAppInfo();
    }

    @Override
    protected void injectDependencies() {
        getComponent().inject(this);
    }

    @Override
    protected void initViews() {
        if (OemConfig.isHolderHidden()) {
            mViewHolder.setVisibility(View.GONE);
        }

        // Icon mode puts the splash image into the small icon view; otherwise it goes into the
        // full splash view.
        final ImageView imgView = (OemConfig.isIconMode()) ? mIvIcon : mIvSplash;
        ImageLoaderManager.getInstance().display(imgView, OemConfig.getSplashImage());

        // With a text logo, both image views are hidden and the app name is shown instead.
        if(OemConfig.isAppNameLogo()){
            mTvName.setText(getString(OemConfig.getAppNameResId()));
            mIvIcon.setVisibility(View.GONE);
            mIvSplash.setVisibility(View.GONE);
        }else{
            mIvIcon.setVisibility(View.VISIBLE);
            mIvSplash.setVisibility(View.VISIBLE);
        }

        if(OemConfig.isCopyRightShown()){
            mTvCopyRight.setVisibility(View.VISIBLE);
            mTvCopyRight.setText(R.string.xml_splash_copy_right);
        }

        // 全局初始化
        WHMediaLayout.setVideoBackgroundColor(getResources().getColor(R.color.common_base_dark));
        WHMediaLayout.setGlobalCoverImageWithSize(R.drawable.ic_cover_while, DensityUtils.dpToPx(this, 30.0F));
        // Draw type comes from preferences and falls back to 0 when none is stored.
        WHMediaLayout.setGlobalDrawVideoType(PrefsUtils.getIntOrDefault("draw_type", 0));
        WHMediaLayout.setGlobalForbidImageWithSize(R.drawable.ic_forbidden, DensityUtils.dpToPx(this, 30.0F));
        WHMediaLayout.setGlobalLoadingImageWithSize(R.drawable.ic_loading, DensityUtils.dpToPx(this, 40.0F));
    }

    //不是任务栈根时，关闭除本页外的其它页面
    private void finishIfDuplicateTask() {
        // Set on every launch, whether or not this activity is the task root.
        BaseMobileActivity.sIsCallUp = true;
        // Reached when the app was already running and this launch landed in an existing task.
        if (!isTaskRoot()) {
            if(AppActivityManager.getInstance().hasActivity(RoomActivity.class)){
                ConfManager.getInstance().refresh();
            }
            final AppActivityManager activityManager = AppActivityManager.getInstance();
            // Every tracked activity but this one is closed, so the launch restarts from this
            // screen.
            activityManager.finishActivitiesExcept(this);
        }
    }

    @Override
    public void showOptionList(String permissions, boolean exitOnCancel, final List<String> requestPermissions) {
        // An empty permission description shows no dialog at all.
        if (TextUtils.isEmpty(permissions)) {
            return;
        }

        if (!isFinishing()) {
            // Any earlier dialog is dismissed first so only one is ever open.
            dismissPermissionDialog();

            // The positive button asks the presenter to request the permissions again; the
            // negative button reports them as denied, labelled exit or cancel according to
            // exitOnCancel.
            permissionDialog = Dialogs.createAlertDialog(this, getString(R.string.act_splash_request_permission), permissions,
                    getString(R.string.act_splash_request_setting), getString(exitOnCancel ? R.string.act_splash_request_exit : R.string.act_splash_request_cancel),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dismissPermissionDialog();

                            // The presenter is checked because the dialog may be clicked after it
                            // is gone.
                            if (null != presenter) {
                                presenter.requestPermissions(requestPermissions);
                            }
                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dismissPermissionDialog();
                            if (null != presenter) {
                                presenter.onPermissionsDenied(requestPermissions);
                            }
                        }
                    }
            );

            permissionDialog.show();
        }
    }

    @Override
    public Context getContext() {
        return this;
    }

    @Override
    public void applySettings(Bundle args) {
        AppActivityManager.getInstance().startActivityWithFade(this, LoginActivity.class, args);
        // Finishing after the fade start removes this screen from the back stack.
        finish();
    }
}
