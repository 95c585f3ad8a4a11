/*
 * Base activity for the MVP screens. onCreate registers the activity with AppActivityManager. When
 * the presenter is enabled, it then prepares the window, sets the layout, stores the launch
 * intent, binds views with ButterKnife, runs initData, and finally attaches the presenter.
 * Lifecycle callbacks are forwarded to the presenter, onResume trims stack entries above this
 * activity, and finish removes it from the stack. Constructors choose the layout, the status bar
 * colour, screenshot permission and stack registration, and must run before onCreate reads them.
 */
package com.wh2007.mvp.base;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.WindowManager;

import butterknife.ButterKnife;
import butterknife.Unbinder;
import com.wh2007.mvp.app.AppActivityManager;
import com.wh2007.mvp.config.LogUtils;
import com.wh2007.mvp.config.util.StatusBarUtils;

public abstract class IBaseMvpActivity<T extends MvpPresenter> extends FragmentActivity implements MvpView {

    /**
     * Must be set, for example through ActivityBinder, before onCreate reaches its end for
     * attachView to run. It is cleared in onDestroy.
     */
    protected T presenter;

    /**
     * Simple class name, used as the prefix of every lifecycle log line.
     */
    public final String className = getClass().getSimpleName();
    // 布局Id
    protected int layoutId = 0;
    // 状态栏 颜色
    protected int statusBarColor = 0;
    // 最后点击时间
    protected long lastClickTime = 0;
    // 是否 需要设置 状态栏颜色
    protected boolean useStatusBarColor = false;
    // 是否 允许截屏
    protected boolean allowScreenshot = true;
    // 是否允许 presenter
    private boolean presenterEnabled = true;
    // 是否 注册Activity 到 栈
    private boolean registerActivity = true;

    // Activity对应activity引用
    protected Intent intent = null;
    /**
     * Set to this in initWindow, so it stays null when the presenter is disabled.
     */
    protected Activity activity = null;

    private Unbinder unbinder = null;

    public IBaseMvpActivity(int layoutId) {
        this.layoutId = layoutId;
    }

    public IBaseMvpActivity(int layoutId, boolean allowScreenshot) {
        this.layoutId = layoutId;
        this.allowScreenshot = allowScreenshot;
    }

    /**
     * Turns the colour flag on, but initWindow still skips a colour of 0.
     */
    public IBaseMvpActivity(int layoutId, int statusBarColor) {
        this.layoutId = layoutId;
        this.statusBarColor = statusBarColor;
        this.useStatusBarColor = true;
    }

    public IBaseMvpActivity(int layoutId, int statusBarColor, boolean allowScreenshot, boolean registerActivity) {
        this.layoutId = layoutId;
        this.statusBarColor = statusBarColor;
        this.useStatusBarColor = true;
        this.allowScreenshot = allowScreenshot;
        this.registerActivity = registerActivity;
    }

    // ---------------------------------------------------------------------

    @Override
    public boolean isQuickClick() {
        // Allows one click per 300 ms. Clicks at 1000 and 1200 ms make the second one quick, and
        // lastClickTime stays 1000, so a click at 1350 passes.
        long time = System.currentTimeMillis();
        if (time - lastClickTime < 300) {
            return true;
        }
        lastClickTime = time;
        return false;
    }

    @Override
    public Intent getLaunchIntent() {
        return intent;
    }

    /**
     * Takes effect only if called before onCreate checks the flag, for example in a subclass
     * constructor.
     */
    protected void setPresenterEnabled(boolean presenterEnabled) {
        this.presenterEnabled = presenterEnabled;
    }

    @Override
    public void finish() {
        LogUtils.logObject(className + "------>finish");
        // Drops this activity from the manager before finishing. When a manager finish method
        // calls this, its own later remove finds nothing left to remove.
        AppActivityManager.getInstance().removeActivity(this);
        super.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtils.logObject(className + "------>onCreate");

        // Registration happens whether or not the presenter is enabled.
        if (registerActivity) {
            AppActivityManager.getInstance().pushActivity(this);
        }
        // With the presenter disabled, none of the window setup, layout, binding, initData or
        // attach steps run.
        if (!presenterEnabled) {
            return;
        }
        // initWindow calls initView before setContentView, so views from layoutId are not yet
        // present inside initView.
        initWindow();
        setContentView(layoutId);
        initIntent();
        // Binding must follow setContentView so the layout's views exist to be found.
        unbinder = ButterKnife.bind(this);

        initData();

        // Attached last, after initData, so the view proxy exists only once data setup is done.
        if (presenter != null) {
            presenter.attachView(this);
        }
    }

    @Override
    protected void onDestroy() {
        // Setting presenter to null after detaching makes any later lifecycle forwarding skip it.
        if (presenterEnabled) {
            if (presenter != null) {
                presenter.detachView();
                presenter = null;
            }
        }
        super.onDestroy();
        LogUtils.logObject(className + "------>onDestroy");

        if (unbinder != null) {
            unbinder.unbind();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        LogUtils.logObject(className + "------>onPause");
        if (presenterEnabled) {
            if (presenter != null) {
                presenter.onPause();
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        LogUtils.logObject(className + "------>onRestart");
        if (presenterEnabled) {
            if (presenter != null) {
                presenter.onRestart();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        LogUtils.logObject(className + "------>onResume");
        // Removes stack entries above this activity, without finishing them, so this activity
        // becomes the top entry.
        AppActivityManager.getInstance().popTopActivity(this);
        if (presenterEnabled) {
            if (presenter != null) {
                presenter.onResume();
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        LogUtils.logObject(className + "------>onStart");
        if (presenterEnabled) {
            if (presenter != null) {
                presenter.onStart();
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        LogUtils.logObject(className + "------>onStop");
        if (presenterEnabled) {
            if (presenter != null) {
                presenter.onStop();
            }
        }
    }

    protected void setPortrait() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    protected void initIntent() {
        intent = getIntent();
    }

    /**
     * Applies the status bar colour only when it is non-zero and the colour flag is set.
     * FLAG_SECURE blocks screenshots when they are disallowed. Orientation is locked to portrait
     * after initView.
     */
    protected void initWindow() {
        if (statusBarColor != 0) {
            if (useStatusBarColor) {
                StatusBarUtils.setStatusBarColor(this, statusBarColor);
            }
        }
        if (!allowScreenshot) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
        activity = this;

        initView();

        setPortrait();
    }

    protected abstract void initView();

    protected abstract void initData();

}
