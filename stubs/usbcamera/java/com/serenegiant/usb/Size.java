/*
 * Stand-in for com.serenegiant.usb.Size of the UVCCamera library (libuvccamera): a frame size
 * a UVC camera supports.
 */
package com.serenegiant.usb;

public class Size {
    public int width;
    public int height;
}
