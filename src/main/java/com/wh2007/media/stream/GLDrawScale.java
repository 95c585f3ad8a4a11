/*
 * Wraps a native scaling renderer from the ms2 library, without locking. create binds a handle to
 * the view's Surface, draw sends YUV bytes with x, y and scale offsets as fixed-point integers,
 * and destroy frees the handle and resets it to 0.
 */
package com.wh2007.media.stream;

import android.view.Surface;
import android.view.SurfaceView;

public class GLDrawScale {
    private int handle;

    static {
        System.loadLibrary("ms2");
    }

    public GLDrawScale() {
        handle = 0;
    }

    /**
     * Gives the same validation as GLDraw; a second call keeps the open handle and returns true
     * without binding the new view.
     */
    public boolean create(SurfaceView surfaceView, int width, int height, int mode, int wid) {
        if (surfaceView == null || width <= 0 || height <= 0 || mode <= 0 || wid <= 0) {
            return false;
        }
        if (handle == 0) {
            handle = xCreate(surfaceView.getHolder().getSurface(), width, height, mode, wid);
            return handle != 0;
        }
        return true;
    }

    public int draw(float offsetX, float offsetY, float offsetS, byte[] yuv) {
        if (handle != 0) {
            // Offsets are multiplied by 100000 and truncated, so 0.25 becomes 25000 and 1.5
            // becomes 150000, and digits past the fifth decimal are lost.
            return xDraw(handle, (int) (offsetX * 100000f), (int) (offsetY * 100000f), (int) (offsetS * 100000f), yuv);
        } else {
            return -1;
        }
    }

    public void destroy() {
        if (handle != 0) {
            xDestroy(handle);
            handle = 0;
        }
    }

    public native int xCreate(Surface surface, int width, int height, int mode, int wid);

    public native int xDraw(int handle, int offsetX, int offsetY, int offsetS, byte[] yuv);

    public native void xDestroy(int handle);
}
