/*
 * Wraps a native renderer from the ms2 library that is bound to a SurfaceView's Surface. create
 * opens a native handle, draw sends it YUV bytes, and destroy frees it. A handle of 0 means
 * nothing is open, and draw then returns -1. One static lock shared by all instances serializes
 * create and destroy, but not draw.
 */
package com.wh2007.media.stream;

import android.view.Surface;
import android.view.SurfaceView;

import java.util.concurrent.locks.ReentrantLock;

public class GLDraw {
    private int surfaceHandle;
    private static ReentrantLock drawLock;

    static {
        System.loadLibrary("ms2");
        drawLock = new ReentrantLock();
    }

    public GLDraw() {
        surfaceHandle = 0;
    }

    /**
     * Returns false for a null view or a non-positive width, height, mode or wid; if a handle is
     * already open, it is kept and true is returned.
     */
    public boolean create(SurfaceView surfaceView, int width, int height, int mode, int wid, int hit) {
        if (surfaceView == null || width <= 0 || height <= 0 || mode <= 0 || wid <= 0) {
            return false;
        }
        if (surfaceHandle == 0) {
            drawLock.lock();
            try {
                surfaceHandle = xCreate(surfaceView.getHolder().getSurface(), width, height, mode, wid, hit);
            } finally {
                drawLock.unlock();
            }
        }
        return surfaceHandle != 0;
    }

    public int draw(byte[] yuv) {
        if (surfaceHandle != 0) {
            return xDraw(surfaceHandle, yuv);
        } else {
            return -1;
        }
    }

    public void destroy() {
        if (surfaceHandle != 0) {
            drawLock.lock();
            try {
                xDestroy(surfaceHandle);
            } finally {
                drawLock.unlock();
                // The handle is cleared in finally, so a later destroy will not free it again even
                // if the native call threw.
                surfaceHandle = 0;
            }
        }
    }

    public native int xCreate(Surface surface, int width, int height, int mode, int wid, int hit);

    public native int xDraw(int handle, byte[] yuv);

    public native void xDestroy(int handle);
}
