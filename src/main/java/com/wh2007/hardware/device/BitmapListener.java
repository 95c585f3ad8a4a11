package com.wh2007.hardware.device;

import android.graphics.Bitmap;

/**
 * Receives snapshots of a camera's frames, on the UI thread.
 */
public interface BitmapListener {
    void onBitmap(int cameraId, int cameraType, Bitmap bitmap);
}
