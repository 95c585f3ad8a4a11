/*
 * Gesture listener that only adds a public, mutable direction value, starting at -1.
 */
package com.wh2007.common.widgets;

import android.view.GestureDetector;

public class GestureDirectionListener extends GestureDetector.SimpleOnGestureListener {

    public int direction = -1;

    public void setDirection(int direction) {
        this.direction = direction;
    }
}
