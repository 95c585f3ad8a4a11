/*
 * Stand-in for com.serenegiant.usb.UVCCamera of the UVCCamera library (libuvccamera), which
 * cannot be had here. Talking to a UVC camera needs the library's native part (libusb, libuvc),
 * so open() fails with an exception, which the app reports as an open error (-4516); while a test
 * holds the answer (hold), open() first waits, as for a device slow to answer. Only the members
 * the app calls.
 */
package com.serenegiant.usb;

import android.view.SurfaceHolder;

import java.util.ArrayList;
import java.util.List;

public class UVCCamera {
    private static boolean held;
    private static int waiting;

    /** While held, open() waits for the device's answer (released by hold(false)). */
    public static synchronized void hold(boolean value) {
        held = value;
        UVCCamera.class.notifyAll();
    }

    /** The opens waiting for the device's answer. */
    public static synchronized int waiting() {
        return waiting;
    }

    private static synchronized void awaitAnswer() {
        waiting++;
        try {
            while (held) {
                UVCCamera.class.wait();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            waiting--;
        }
    }

    public void open(USBMonitor.UsbControlBlock ctrlBlock) {
        awaitAnswer();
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
