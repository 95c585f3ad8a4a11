/*
 * Fragment counterpart of the activity base class: it passes the layout id to IBaseMvpFragment and
 * offers the same Toast handler wrapping through wrapToastHandler. The reflected mTN and mHandler
 * fields are resolved once, in the static block, and only when AndroidVersion.needsToastFix is
 * true. Subclasses call wrapToastHandler on a toast before showing it.
 */
package com.wh2007.common.ui;

import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.wh2007.mvp.base.IBaseMvpFragment;
import com.wh2007.mvp.base.MvpPresenter;
import com.wh2007.open.util.AndroidVersion;

import java.lang.reflect.Field;

/**
 * 基类fragment
 */
public abstract class BaseFragment<T extends MvpPresenter> extends IBaseMvpFragment<T> {


    private static Field toastTnField;

    private static Field toastHandlerField;

    static {
        // If the fix is not needed or the lookup fails, the fields stay null and wrapToastHandler
        // silently leaves the toast unchanged.
        if (AndroidVersion.needsToastFix()) {
            try {
                toastTnField = Toast.class.getDeclaredField("mTN");
                toastTnField.setAccessible(true);
                toastHandlerField = toastTnField.getType().getDeclaredField("mHandler");
                toastHandlerField.setAccessible(true);
            } catch (Exception ignored) {
            }
        }
    }

    public BaseFragment(int layoutId) {
        super(layoutId);
    }

    /**
     * 包装 Toast 内部的 Handler，捕获其处理消息时的异常
     */
    protected void wrapToastHandler(Toast toast) {
        try {
            Object tn = toastTnField.get(toast);
            Handler preHandler = (Handler) toastHandlerField.get(tn);
            toastHandlerField.set(tn, new FragmentToastHandler(preHandler));
        } catch (Exception ignored) {
        }
    }

    /**
     * Delegates to the toast's original handler and prints exceptions from handleMessage instead
     * of propagating them.
     */
    private class FragmentToastHandler extends Handler {

        private Handler delegate;

        public FragmentToastHandler(Handler delegate) {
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

    @Override
    protected void initView() {
    }

}
