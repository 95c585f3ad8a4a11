package com.wh2007.common.update.listener;

import android.support.annotation.Keep;
import android.support.annotation.Nullable;

import com.wh2007.common.update.UpdateError;
import com.wh2007.common.update.UpdateInfo;

/**
 * 版本检查更新监听
 */
@Keep
public interface UpdateCheckListener {

    /**
     * 结果
     *
     * @param result 检查结果对象
     */
    void onCheckResult(UpdateError result);

    /**
     * 更新进度
     *
     * @param info     更新信息
     * @param progress 当前进度
     */
    void onProgress(@Nullable UpdateInfo info, int progress);
}
