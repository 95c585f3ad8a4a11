/*
 * Single-method contract receiving an update check result with a callback and two flags.
 */
package com.wh2007.common.update.listener;

import android.support.annotation.Keep;

import com.wh2007.common.update.UpdateError;

/**
 * 更新分发接口
 */
@Keep
public interface UpdateDispatcher {
    void onDispatch(UpdateError result, UpdateCallback callback, boolean checkTs, boolean checkSw);
}
