/*
 * Stand-in for com.serenegiant.usb.UVCCamera of the UVCCamera library (libuvccamera), which
 * cannot be had here. Talking to a UVC camera needs the library's native part (libusb, libuvc),
 * so open() fails with an exception, which the app reports as an open error (-4516). Only the
 * members the app calls.
 */
package com.serenegiant.usb;

import android.view.SurfaceHolder;

import java.util.ArrayList;
import java.util.List;

public class UVCCamera {
    public void open(USBMonitor.UsbControlBlock ctrlBlock) {
        if (ctrlBlock == null || ctrlBlock.getConnection() == null) {
            throw new IllegalStateException("USB device is not open");
        }
        throw new UnsupportedOperationException("no UVC driver: " + ctrlBlock.getDevice().getDeviceName());
    }

    public List<Size> getSupportedSizeList() {
        return new ArrayList<>();
    }

    public void setPreviewSize(int width, int height) {
    }

    public void resetFocus() {
    }

    public void setAutoFocus(boolean autoFocus) {
    }

    public void resetWhiteBlance() {
    }

    public void setAutoWhiteBlance(boolean autoWhiteBalance) {
    }

    public void updateCameraParams() {
    }

    public void setPreviewDisplay(SurfaceHolder holder) {
    }

    public void setFrameCallback(IFrameCallback callback, int pixelFormat) {
    }

    public void startPreview() {
    }

    public void stopPreview() {
    }

    public void close() {
    }

    public void destroy() {
    }
}
