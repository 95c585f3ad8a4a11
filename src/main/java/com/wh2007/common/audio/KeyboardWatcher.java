/*
 * Reports the soft-keyboard height and open state for an activity by watching layout passes of its
 * decor view and comparing the visible frame's bottom to the decor height.
 */
package com.wh2007.common.audio;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * 键盘弹起和关闭工具类
 */

public class KeyboardWatcher {

    public static void setKeyboardListener(Activity activity, OnKeyboardListener listener) {
        final View decorView = activity.getWindow().getDecorView();
        decorView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            // Starts at -1 so the first computed height is reported; after that, a pass reports
            // only when the height changes.
            int oldValue = -1;

            @Override
            public void onGlobalLayout() {
                Rect rect = new Rect();
                decorView.getWindowVisibleDisplayFrame(rect);
                int displayBottom = rect.bottom;
                int height = decorView.getHeight();

                //键盘高度 = 屏幕高度 - 显示bottom
                int keyboardHeight = height - displayBottom;
                if (oldValue != keyboardHeight) {
                    double value = (double) displayBottom / (double) height;
                    // The keyboard counts as open when the visible bottom is at most 80% of the
                    // height. With height 2000, a bottom of 1400 gives 0.70, so it is open with
                    // height 600. A bottom of 1900 gives 0.95, so it is closed, yet height 100 is
                    // still passed on.
                    boolean keyboardClose = value > 0.80;
                    listener.onKeyboardChanged(keyboardHeight, !keyboardClose);
                }
                oldValue = keyboardHeight;
            }
        });

    }

    public interface OnKeyboardListener {
        void onKeyboardChanged(int keyboardHeight, boolean isKeyboardOpen);
    }
}
