package com.wh2007.open.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;

/**
 * Bitmap helpers for surfaces drawn by hand.
 */
public final class BitmapUtil {
    private BitmapUtil() {
    }

    /**
     * Decodes a drawable resource and scales it to cover width x height, cropping the overflow
     * evenly from both sides. Null when the resource cannot be decoded or the size is empty.
     */
    public static Bitmap cropResource(Context context, int resId, int width, int height) {
        Bitmap src = BitmapFactory.decodeResource(context.getResources(), resId);
        if (src == null || width <= 0 || height <= 0) {
            return null;
        }
        float scale = Math.max((float) width / src.getWidth(), (float) height / src.getHeight());
        int cropW = Math.round(width / scale);
        int cropH = Math.round(height / scale);
        int left = (src.getWidth() - cropW) / 2;
        int top = (src.getHeight() - cropH) / 2;
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        new Canvas(result).drawBitmap(src, new Rect(left, top, left + cropW, top + cropH), new Rect(0, 0, width, height), null);
        src.recycle();
        return result;
    }
}
