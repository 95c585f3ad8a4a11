/*
 * Base activity for the MVP screens. It adds toasts whose internal handler swallows exceptions,
 * shows at most one progress or error dialog at a time, and dismisses those dialogs when the
 * activity finishes. On platform versions flagged by AndroidVersion.needsToastFix, the static
 * block looks up Toast's private mTN field and its mHandler field once. showToast then replaces
 * that handler with ActivityToastHandler before showing the toast. The constructors only pass
 * layout and window options on to IBaseMvpActivity.
 */
package com.wh2007.common.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import com.wh2007.common.error.StatusCodes;
import com.wh2007.mvp.base.IBaseMvpActivity;
import com.wh2007.mvp.base.MvpPresenter;
import com.wh2007.mvp.config.Dialogs;
import com.wh2007.open.util.AndroidVersion;

import java.lang.reflect.Field;

/**
 * 基础 MVP 框架的 activity 基类
 *
 * @param <T> Presenter 类型
 */
public class BaseActivity<T extends MvpPresenter> extends IBaseMvpActivity<T> implements StatusCodes {

    private static Field toastTnField;
    private static Field toastHandlerField;
    static {
        // When the fix is not needed or the reflection fails, the fields stay null.
        // wrapToastHandler then throws inside its try, and the toast is shown unwrapped.
        if (AndroidVersion.needsToastFix()) {
            try {
                toastTnField = Toast.class.getDeclaredField("mTN");
                toastTnField.setAccessible(true);
                toastHandlerField = toastTnField.getType().getDeclaredField("mHandler");
                toastHandlerField.setAccessible(true);
            } catch (Exception e) {}
        }
    }

    /**
     * 包装 Toast 内部的 Handler，捕获其处理消息时的异常
     */
    protected void wrapToastHandler(Toast toast) {
        try {
            Object tn = toastTnField.get(toast);
            Handler preHandler = (Handler) toastHandlerField.get(tn);
            // The original handler becomes the delegate, so messages reaching handleMessage are
            // still handled by it, now with exceptions caught.
            toastHandlerField.set(tn, new ActivityToastHandler(preHandler));
        } catch (Exception ignored) {
        }
    }

    private ProgressDialog progressDialog;
    /**
     * Only one of each dialog is kept. showLoading and showError dismiss whatever is showing
     * before replacing it, and each sets dialogDismissed to false.
     */
    private AlertDialog alertDialog;
    // 当前几个对话弹窗是否已经被销毁
    protected boolean dialogDismissed = true;

    public BaseActivity(int layoutId) {
        super(layoutId);
    }

    public BaseActivity(int layoutId, boolean windowSecure) {
        super(layoutId, windowSecure);
    }

    public BaseActivity(int layoutId, int statusBarColor) {
        super(layoutId, statusBarColor);
    }

    public BaseActivity(int layoutId, int statusBarColor, boolean tintStatusBar, boolean windowSecure) {
        super(layoutId, statusBarColor, tintStatusBar, windowSecure);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void finish() {
        super.finish();

        // Dialogs still showing are dismissed once the activity finishes, and dialogDismissed goes
        // back to true. dismissDialog alone does not change that flag.
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
            dialogDismissed = true;
        }
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            dialogDismissed = true;
        }
    }

    @Override
    protected void initView() {
    }

    @Override
    protected void initData() {
    }

    @Override
    public void showToast(String msg) {
        Toast toast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
        wrapToastHandler(toast);
        toast.show();
    }

    @Override
    public void showLoading(String content) {
        dismissDialog();
        progressDialog = Dialogs.createProgressDialog(this, content);
        progressDialog.show();
        dialogDismissed = false;
    }

    @Override
    public void hideLoading() {
        finish();
    }

    @Override
    public void dismissDialog() {
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void showError(String msg) {
        dismissDialog();
        alertDialog = new AlertDialog.Builder(this).setMessage(msg).setPositiveButton(android.R.string.ok, null).show();
        dialogDismissed = false;
    }

    @Override
    public Context getContext() {
        return this;
    }

    /**
     * Runs each message through the original handler inside a try/catch, and prints any exception
     * instead of letting it propagate on the handler's thread.
     */
    private class ActivityToastHandler extends Handler {

        private Handler delegate;

        public ActivityToastHandler(Handler delegate) {
            this.delegate = delegate;
        }

        @Override
        public void handleMessage(Message msg) {
            try {
                delegate.handleMessage(msg);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
}
