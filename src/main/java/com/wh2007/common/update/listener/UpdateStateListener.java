package com.wh2007.common.update.listener;

import android.support.annotation.Keep;

import com.wh2007.common.update.UpdateInfo;

/**
 * 升级状态接口
 */
@Keep
public interface UpdateStateListener {

    /**
     * 更新状态变更回调
     *
     * @param upgrade    是否更新
     * @param callback   更新回调
     * @param onSilent   是否为静默检测
     */
    void onStateChanged(boolean upgrade, UpdateCallback callback, boolean onSilent);

    /**
     * 获取更新信息
     */
    UpdateInfo getInfo();
}
