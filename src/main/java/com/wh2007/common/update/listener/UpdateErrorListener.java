package com.wh2007.common.update.listener;

import android.support.annotation.Keep;

import com.wh2007.common.update.UpdateError;

/**
 * 检查错误监听
 */
@Keep
public interface UpdateErrorListener {
    /**
     * 结果
     *
     * @param result 检查结果
     */
    void onSuccess(UpdateError result);

    /**
     * 更新失败
     *
     * @param error 失败信息
     */
    void onError(final String error);
}
