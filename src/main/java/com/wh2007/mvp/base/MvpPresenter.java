package com.wh2007.mvp.base;

/**
 * 说 明: Presenter生命周期接口
 */

public interface MvpPresenter<T extends MvpView> {

    /**
     * Called again whenever the view is recreated or reattached.
     */
    void attachView(T view);

    /**
     * Called from onDestroy, onDetach or onDetachedFromWindow, depending on the view type.
     */
    void detachView();

    /**
     * Activity 恢复可操作时候调用
     */
    void onResume();

    /**
     * Activity 停止正常后(调用了所有的生命周期函数)再次即将开始可操作时，调用
     */
    void onRestart();

    /**
     * Activity visible 即将可操作，调用。之后 Activity resume
     */
    void onStart();

    /**
     * Activity 失去焦点 之后 Activity stop，再之后destroy
     */
    void onPause();

    /**
     * Activity 不可操作，调用。
     * 调用之后 如果 Activity finish，则调用 destroy;
     * 否则等待下次Activity 即将开始操作，调用 restart
     */
    void onStop();

}
