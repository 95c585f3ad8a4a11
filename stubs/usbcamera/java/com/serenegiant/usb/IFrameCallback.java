/*
 * Stand-in for com.serenegiant.usb.IFrameCallback of the UVCCamera library (libuvccamera):
 * receives the preview frames of a UVCCamera.
 */
package com.serenegiant.usb;

import java.nio.ByteBuffer;

public interface IFrameCallback {
    void onFrame(ByteBuffer frame);
}
