package com.wh2007.mvp.base;

import android.content.Context;
import android.content.Intent;

/**
 * 说 明: 界面 接口
 */
public interface MvpView {
    /****
     * 提示
     ***/
    void showToast(String msg);

    /**
     * 避免点击时间过短
     */
    boolean isQuickClick();

    /**
     * 关闭 界面
     */
    void hideLoading();

    /**
     * 弹出 LoadingView
     */
    void showLoading(String content);

    /**
     * 关闭 弹出框 LoadingView
     */
    void dismissDialog();

    /****
     * 提示
     ***/
    void showError(String msg);

    /**
     * 获取 上下文
     */
    Context getContext();

    /**
     * 获取 默认携带的数据
     */
    Intent getLaunchIntent();

}
