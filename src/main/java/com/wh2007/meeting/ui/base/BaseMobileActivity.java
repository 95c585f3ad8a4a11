package com.wh2007.meeting.ui.base;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.wh2007.cloudworld.R;
import com.wh2007.common.error.ErrorMessages;
import com.wh2007.common.ui.BaseActivity;
import com.wh2007.conf.manager.ConfManager;
import com.wh2007.meeting.app.WHApp;
import com.wh2007.meeting.callback.ShareConfirmCallback;
import com.wh2007.meeting.di.ActivityMembersInjector;
import com.wh2007.meeting.di.DaggerActivityComponent;
import com.wh2007.meeting.di.module.ActivityModule;
import com.wh2007.mvp.base.MvpPresenter;
import com.wh2007.mvp.config.Dialogs;

/**
 * Base of the meeting screens. onCreate binds the presenter (injectDependencies) before the MVP
 * base attaches it, and initViews runs once the layout is bound. The title bar views are looked up
 * by id and stay null on screens whose layout has no title bar.
 */
public abstract class BaseMobileActivity<T extends MvpPresenter> extends BaseActivity<T> {
    public static String sVersionName;
    public static boolean sIsCallUp;

    protected Context context;
    protected int orientation;
    /**
     * Screens that set this handle orientation changes themselves instead of being held in
     * portrait.
     */
    protected boolean handleConfigChange = false;
    protected boolean fullScreen = false;

    protected TextView titleView;
    protected TextView welcomeView;
    protected TextView pageIndicator;
    protected TextView mTvTitleRight;
    protected ImageView mIvTitleRight;

    private ActivityMembersInjector component;

    public BaseMobileActivity(int layoutId, boolean allowScreenshot) {
        super(layoutId, allowScreenshot);
    }

    public BaseMobileActivity(int layoutId, boolean allowScreenshot, boolean fullScreen) {
        super(layoutId, allowScreenshot);
        this.fullScreen = fullScreen;
    }

    public BaseMobileActivity(int layoutId, int statusBarColor, boolean allowScreenshot) {
        super(layoutId, statusBarColor, allowScreenshot, true);
    }

    public BaseMobileActivity(int layoutId, int statusBarColor, boolean allowScreenshot, boolean registerActivity, boolean fullScreen) {
        super(layoutId, statusBarColor, allowScreenshot, registerActivity);
        this.fullScreen = fullScreen;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        context = this;
        orientation = getResources().getConfiguration().orientation;
        initAppInfo();
        // The MVP base attaches only a presenter that is already set when its onCreate runs.
        injectDependencies();
        if (fullScreen) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        super.onCreate(savedInstanceState);
    }

    public ActivityMembersInjector getComponent() {
        if (component == null) {
            component = DaggerActivityComponent.builder().activityModule(new ActivityModule(this))
                    .appComponent(WHApp.getInstance().getAppComponent()).build();
        }
        return component;
    }

    /**
     * Binds this screen's presenter, normally with getComponent().inject(this).
     */
    protected abstract void injectDependencies();

    protected void initAppInfo() {
    }

    @Override
    protected void initData() {
        titleView = findViewById(R.id.tv_title);
        welcomeView = findViewById(R.id.tv_welcome);
        pageIndicator = findViewById(R.id.tv_page_indicator);
        mTvTitleRight = findViewById(R.id.tv_title_right);
        mIvTitleRight = findViewById(R.id.iv_title_right);
        initViews();
    }

    /**
     * Runs after the layout is set and bound, before the presenter is attached.
     */
    protected void initViews() {
    }

    @Override
    protected void setPortrait() {
        if (!handleConfigChange) {
            super.setPortrait();
        }
    }

    public void openActivity(Class<?> cls, Bundle extras) {
        openActivityForResult(cls, extras, -1);
    }

    /**
     * A negative request code starts the screen without asking for a result.
     */
    public void openActivityForResult(Class<?> cls, Bundle extras, int requestCode) {
        Intent intent = new Intent(this, cls);
        if (extras != null) {
            intent.putExtras(extras);
        }
        startActivityForResult(intent, requestCode);
    }

    public void hideSoftInput() {
        View focus = getCurrentFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (focus != null && imm != null) {
            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }

    /**
     * Shows the text of a server/SDK status code.
     */
    public void showError(int code) {
        showError(ErrorMessages.getErrorMessage((short) code));
    }

    /**
     * Leaves the room; the room screen closes on the engine's answer.
     */
    public void exitMeeting() {
        ConfManager.getInstance().leaveRoom();
    }

    /**
     * Asks on this screen whether userName may share (busId is shown on the reject button).
     */
    public void showShareConfirm(String userName, int busId, final ShareConfirmCallback callback) {
        Dialogs.createAlertDialog(this, getString(R.string.act_menu_mode_share), userName + getString(R.string.act_menu_req_share),
                getString(R.string.act_menu_agree), getString(R.string.act_menu_reject) + "=" + busId,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.confirm();
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.cancel();
                    }
                }).show();
    }
}
