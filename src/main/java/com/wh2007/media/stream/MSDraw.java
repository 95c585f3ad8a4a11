/*
 * Wraps a native renderer from the ms2 library that is created without a Surface. The view given
 * to create is stored, and draw fetches its Surface on every call. convertData passes raw bytes to
 * the open handle, and destroy frees the handle and resets it to 0. Every call does nothing, or
 * returns -1 from draw, while the handle is 0.
 */
package com.wh2007.media.stream;

import android.view.Surface;
import android.view.SurfaceView;

public class MSDraw {
    private int handle;
    SurfaceView surfaceView;

    static {
        System.loadLibrary("ms2");
    }

    public MSDraw() {
        handle = 0;
        surfaceView = null;
    }

    /**
     * The view is stored only when a new handle opens, so a later call with another view keeps the
     * first one and still returns true.
     */
    public boolean create(SurfaceView surfaceView, int width, int height, int mode, int wid, int hit) {
        if (surfaceView == null || width <= 0 || height <= 0 || mode <= 0 || wid <= 0) {
            return false;
        }
        if (handle == 0) {
            handle = xCreate(width, height, mode, wid, hit);
            if (handle == 0) {
                return false;
            }
            this.surfaceView = surfaceView;
        }
        return true;
    }

    public int draw() {
        if (handle != 0) {
            // The Surface is read from the stored view at each draw, not once at create time.
            return xDraw(handle, surfaceView.getHolder().getSurface());
        } else {
            return -1;
        }
    }

    public void convertData(byte[] stream) {
        if (handle != 0) {
            xConvertData(handle, stream);
        }
    }

    public void destroy() {
        if (handle != 0) {
            xDestroy(handle);
            handle = 0;
        }
    }

    public native int xCreate(int width, int height, int mode, int wid, int hit);

    public native void xConvertData(final int handle, byte[] stream);

    public native int xDraw(int handle, Surface surface);

    public native void xDestroy(int handle);
}
