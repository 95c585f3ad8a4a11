package com.wh2007.common.update.listener;

import android.support.annotation.Keep;

import com.wh2007.common.update.UpdateInfo;

/**
 * 结果解析，实现该接口，在实现类中做结果处理
 */
@Keep
public interface UpdateResolver {
    /**
     * 检查更新结果解析回调
     *
     * @param response 接口返回原始结果
     * @return {@link UpdateInfo}
     * @throws Exception 各种异常
     */
    UpdateInfo resolve(String response) throws Exception;
}
