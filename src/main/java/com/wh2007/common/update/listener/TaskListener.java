package com.wh2007.common.update.listener;

import android.support.annotation.Keep;

/**
 * 任务执行接口
 */
@Keep
public interface TaskListener {
    /**
     * 任务开始
     */
    void onStart();

    /**
     * 任务结束
     */
    void onFinish();
}
