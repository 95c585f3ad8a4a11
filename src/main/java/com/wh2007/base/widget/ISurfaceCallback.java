package com.wh2007.base.widget;

import android.view.SurfaceHolder;

/**
 * Surface events that WHSurfaceView passes to its listeners, with the view's id.
 */
public interface ISurfaceCallback {

    void onSurfaceCreated(int viewId, SurfaceHolder holder);

    void onSurfaceChanged(int viewId, SurfaceHolder holder, int format, int width, int height);

    void onSurfaceDestroyed(int viewId, SurfaceHolder holder);
}
