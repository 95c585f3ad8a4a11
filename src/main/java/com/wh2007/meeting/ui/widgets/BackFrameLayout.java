/*
 * Intercepts the back key inside this frame layout and hands it to a registered listener. Every
 * constructor makes the view focusable in touch mode so that it can hold focus and receive key
 * events. With no listener set, back key events go through the normal FrameLayout dispatch.
 */
package com.wh2007.meeting.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.FrameLayout;

public class BackFrameLayout extends FrameLayout {
    public interface OnBackPressListener {
        void onBackPressed();
    }

    public BackFrameLayout(Context context) {
        super(context);
        setFocusableInTouchMode(true);
    }

    public BackFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFocusableInTouchMode(true);
    }

    public BackFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setFocusableInTouchMode(true);
    }

    private OnBackPressListener backPressListener;

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The key action is not checked, so any back key event, whether down or up, reaches the
        // listener and is consumed.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (backPressListener != null) {
                backPressListener.onBackPressed();
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Passing null brings back the default back handling in dispatchKeyEvent.
     */
    public void setOnBackPressListener(OnBackPressListener backPressListener) {
        this.backPressListener = backPressListener;
    }
}
