package com.wh2007.common.update.listener;

import android.support.annotation.Keep;

/**
 * 检查更新结果回调
 */
@Keep
public interface UpdateHandler {

    /**
     * 检查更新结果回调
     *
     * @param state      升级状态
     * @param hasForce   是否强制升级
     * @param callback   点击回调
     * @param onSilent   是否为静默检测
     */
    void handleResult(UpdateStateListener state, boolean hasForce, UpdateCallback callback, boolean onSilent);
}
