package com.wh2007.common.update.listener;

import android.support.annotation.Keep;

import com.wh2007.common.update.UpdateError;

/**
 * 下载更新接口
 */
@Keep
public interface UpdateTarget extends UpdateProgressListener {
    /**
     * 结果回调
     *
     * @param file 结果
     */
    void onSuccess(UpdateError file);
}
