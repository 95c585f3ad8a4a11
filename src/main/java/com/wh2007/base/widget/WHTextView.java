package com.wh2007.base.widget;

import android.content.Context;
import android.graphics.PixelFormat;

/**
 * A transparent WHSurfaceView on top of the others, for text drawn with a Canvas.
 */
public class WHTextView extends WHSurfaceView {

    public WHTextView(Context context) {
        super(context);
        setZOrderOnTop(true);
        getHolder().setFormat(PixelFormat.TRANSPARENT);
    }
}
