package com.wh2007.media.stream;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.view.SurfaceHolder;

import com.wh2007.base.widget.WHSurfaceView;

import java.nio.ByteBuffer;

/**
 * Software renderer of a zoomed and panned I420 picture onto a WHSurfaceView (the Canvas
 * counterpart of GLDrawScale): the picture is drawn at its top-left position in view px with an
 * absolute scale from frame px to view px.
 */
public class MSDrawScale {
    private WHSurfaceView view;
    private Bitmap bitmap;
    private byte[] argb;
    private int frameWidth;
    private int frameHeight;

    public boolean init(WHSurfaceView view, int frameWidth, int frameHeight, int viewWidth, int viewHeight) {
        if (view == null || frameWidth <= 0 || frameHeight <= 0 || viewWidth <= 0 || viewHeight <= 0) {
            return false;
        }
        this.view = view;
        this.frameWidth = frameWidth;
        this.frameHeight = frameHeight;
        bitmap = Bitmap.createBitmap(frameWidth, frameHeight, Bitmap.Config.ARGB_8888);
        argb = new byte[frameWidth * frameHeight * 4];
        return true;
    }

    /**
     * Converts the I420 picture for the next draw.
     */
    public void setData(byte[] i420) {
        if (bitmap == null || i420 == null || i420.length < frameWidth * frameHeight * 3 / 2) {
            return;
        }
        ImageConvert.I420ToARGB(i420, argb, frameWidth, frameHeight);
        bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(argb));
    }

    /**
     * Returns 0 once the picture is posted to the surface.
     */
    public int draw(int offsetX, int offsetY, float scale) {
        if (bitmap == null) {
            return -1;
        }
        SurfaceHolder holder = view.getHolder();
        Canvas canvas = holder.lockCanvas();
        if (canvas == null) {
            return -1;
        }
        try {
            canvas.drawColor(Color.BLACK);
            Matrix matrix = new Matrix();
            matrix.postScale(scale, scale);
            matrix.postTranslate(offsetX, offsetY);
            canvas.drawBitmap(bitmap, matrix, null);
        } finally {
            holder.unlockCanvasAndPost(canvas);
        }
        return 0;
    }

    public void release() {
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
        argb = null;
        view = null;
    }
}
