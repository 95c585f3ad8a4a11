package com.wh2007.scrshare.widget;

/**
 * One touch gesture handed from the UI thread to the render task: a one-finger drag from start to
 * end, a two-finger pinch (the second finger in second*), or a double tap at start (isScale and
 * isDoubleClick).
 */
public class TouchGesture {
    public boolean isScale;
    public boolean isDoubleClick;
    public float startX, startY, endX, endY;
    public float secondStartX, secondStartY, secondEndX, secondEndY;
}
