package com.wh2007.open.handler;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * Main-thread handler that holds its owner weakly. Messages reach handleMessage(owner, msg, data)
 * while the owner is alive, the handler is not intercepting and quit has not been called.
 */
public abstract class BaseHandler<T> extends Handler {
    private final WeakReference<T> ownerRef;
    private volatile boolean intercept;
    private volatile boolean quit;

    public BaseHandler(T owner) {
        super(Looper.getMainLooper());
        this.ownerRef = new WeakReference<>(owner);
    }

    @Override
    public final void handleMessage(Message msg) {
        T owner = ownerRef.get();
        if (owner == null || intercept || quit) {
            return;
        }
        handleMessage(owner, msg, msg.getData());
    }

    protected abstract void handleMessage(T owner, Message msg, Bundle data);

    /**
     * Called by quit, after the pending messages are dropped, while the owner is still alive.
     */
    protected abstract void beforeQuitLooper(T owner);

    /**
     * Drops every pending message and callback; later messages are ignored.
     */
    public void quit() {
        quit = true;
        removeCallbacksAndMessages(null);
        T owner = ownerRef.get();
        if (owner != null) {
            beforeQuitLooper(owner);
        }
    }

    public Bundle obtainBundle() {
        return new Bundle();
    }

    /**
     * While set, arriving messages are dropped (another screen is in front).
     */
    public void setIntercept(boolean intercept) {
        this.intercept = intercept;
    }

    public boolean isIntercept() {
        return intercept;
    }
}
