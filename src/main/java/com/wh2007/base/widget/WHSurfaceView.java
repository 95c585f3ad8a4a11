/*
 * A SurfaceView that registers itself with its own holder and passes each surface created, changed
 * and destroyed event on to a list of ISurfaceCallback listeners, tagging each event with the view
 * id. One ReentrantLock guards both the listener list and the created flag. Each event copies the
 * list under the lock and calls the listeners only after releasing it, so a listener may add or
 * remove callbacks while it is being called. Corners can be rounded with an outline on Lollipop
 * and above.
 */
package com.wh2007.base.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Outline;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewOutlineProvider;

import com.wh2007.open.util.AndroidVersion;

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantLock;

public class WHSurfaceView extends SurfaceView implements SurfaceHolder.Callback {
    protected SurfaceHolder holder;
    protected ArrayList<ISurfaceCallback> callbacks;
    /**
     * Set in surfaceCreated and cleared in surfaceDestroyed, both under the lock; isSurfaceReady
     * reads it.
     */
    protected boolean surfaceCreated = false;
    protected boolean paused = false;
    protected ReentrantLock lock = new ReentrantLock();

    public WHSurfaceView(Context context) {
        super(context);
        init(false);
    }

    public WHSurfaceView(Context context, boolean isOnTop) {
        super(context);
        init(isOnTop);
    }

    public WHSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(false);
    }

    public WHSurfaceView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(false);
    }

    /**
     * With isOnTop the surface goes in the media overlay layer, above a normal SurfaceView in the
     * same window. The holder callback is added here, in every constructor, before any listener
     * can be attached.
     */
    protected void init(boolean isOnTop) {
        if (isOnTop) {
            setZOrderMediaOverlay(true);
        }
        holder = getHolder();
        holder.addCallback(this);
        callbacks = new ArrayList<>();
    }

    /**
     * A callback already in the list is not added again, so each listener receives an event once.
     */
    public void addCallback(ISurfaceCallback callback) {
        lock.lock();
        if (callbacks != null && !callbacks.contains(callback)) {
            callbacks.add(callback);
        }
        lock.unlock();
    }

    public ReentrantLock getLock() {
        return lock;
    }

    public void removeCallback(ISurfaceCallback callback) {
        lock.lock();
        if (callbacks != null) {
            callbacks.remove(callback);
        }
        lock.unlock();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void setRadius(int radius) {
        if (!AndroidVersion.isLollipopOrAbove()) {
            return;
        }
        // A radius of zero or less removes the outline, though clipping is still turned on. Below
        // Lollipop the method changes nothing.
        setOutlineProvider(radius <= 0 ? null : new RoundOutlineProvider(radius));
        setClipToOutline(true);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int wi, int h) {
        lock.lock();
        ArrayList<ISurfaceCallback> calllist;
        try {
            calllist = new ArrayList<>(callbacks);
        } finally {
            lock.unlock();
        }

        for (ISurfaceCallback callback : calllist) {
            callback.onSurfaceChanged(getId(), holder, format, wi, h);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        lock.lock();
        ArrayList<ISurfaceCallback> callList;
        try {
            surfaceCreated = true;
            // The screen stays on while a surface exists; surfaceDestroyed turns this off again.
            setKeepScreenOn(true);

            callList = new ArrayList<>(callbacks);
        } finally {
            lock.unlock();
        }
        for (ISurfaceCallback callback : callList) {
            callback.onSurfaceCreated(getId(), holder);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        lock.lock();
        ArrayList<ISurfaceCallback> calllist;
        try {
            surfaceCreated = false;
            setKeepScreenOn(false);
            calllist = new ArrayList<>(callbacks);
        } finally {
            lock.unlock();
        }

        for (ISurfaceCallback callback : calllist) {
            callback.onSurfaceDestroyed(getId(), holder);
        }
    }

    /**
     * True only when the surface exists and the view is not paused.
     */
    public boolean isSurfaceReady() {
        lock.lock();
        try {
            return surfaceCreated && !paused;
        } finally {
            lock.unlock();
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private class RoundOutlineProvider extends ViewOutlineProvider {
        private float radius;

        RoundOutlineProvider(float radius) {
            this.radius = radius;
        }

        @Override
        public void getOutline(View view, Outline outline) {
            // Sized from the whole view and placed at 0,0 in its own coordinates; a 300x200
            // view gives a 300x200 rounded rect.
            Rect selfRect = new Rect(0, 0, view.getWidth(),
                    view.getHeight());
            outline.setRoundRect(selfRect, radius);
        }
    }
}
