/*
 * Extends the media layout for TV use with two status views centred in the video container: a
 * cover image and an inflated loading view. showStatus picks between them from the status type,
 * creating each view lazily on first use and resizing it on later calls. applyBlack toggles the
 * same two views, and the container background, when the picture goes black or comes back. The
 * background resource id sits in a static field shared by every instance. That field is written
 * through setGlobalVideoBackground and read on each status or black change.
 */
package com.wh2007.media.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.wh2007.base.widget.ISurfaceCallback;

import java.util.concurrent.locks.ReentrantLock;

/**
 * @ClassName WHMSTvMediaLayout
 * @Description TV播控
 */
public class WHMSTvMediaLayout extends WHMSMediaLayout implements ISurfaceCallback {

    /**
     * Shared by all instances and 0 until a nonzero id is set. View.setBackgroundResource(0)
     * clears the background, so calls made before then leave the container with none.
     */
    protected static volatile int globalVideoBackground = 0;
    protected static ReentrantLock backgroundLock = new ReentrantLock();

    /**
     * 设置视频背景
     */
    public static void setGlobalVideoBackground(int newValue) {
        // Zero is ignored, so once a background is set it can be replaced but never cleared
        // through this method.
        if (newValue == 0) return;
        backgroundLock.lock();
        // Only the write takes the lock. Readers in applyBlack and showStatus read the volatile
        // field directly.
        try {
            WHMSTvMediaLayout.globalVideoBackground = newValue;
        } finally {
            backgroundLock.unlock();
        }
    }

    /**
     * TV模式
     */
    public WHMSTvMediaLayout(Context context) {
        super(context);
        toString();
    }

    /**
     * When lastBlack is true, the container shows the shared background and the cover. With
     * showType 2, the loading view is shown instead and the cover hidden again. When lastBlack is
     * false, the container turns transparent and both views are hidden. Views not yet created are
     * skipped by the null checks.
     */
    @Override
    protected void applyBlack(boolean lastBlack) {
        if (lastBlack) {
            videoContainer.setBackgroundResource(globalVideoBackground);
            if (coverView != null && coverView.getVisibility() == GONE) {
                coverView.setVisibility(VISIBLE);
            }
            if (showType == 2) {
                if (loadingView != null && loadingView.getVisibility() == GONE) {
                    loadingView.setVisibility(VISIBLE);
                }
                if (coverView != null) {
                    coverView.setVisibility(GONE);
                }
            }
        } else {
            videoContainer.setBackgroundColor(Color.TRANSPARENT);
            if (coverView != null && coverView.getVisibility() == VISIBLE) {
                coverView.setVisibility(GONE);
            }
            if (loadingView != null && loadingView.getVisibility() == VISIBLE) {
                loadingView.setVisibility(GONE);
            }
        }
    }

    public WHMSTvMediaLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        toString();
    }

    public WHMSTvMediaLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        toString();
    }

    @Override
    protected void showStatus(int resId, int type) {
        // the inflated loading view is only used for type 2 when a loading layout is configured
        if (type != 2 || loadingLayoutId == 0) {
            if (coverView == null) {
                coverView = new ImageView(getContext());
                // Width and height both come from getSizeForType(type), so the view is square and
                // centred, and its size follows the type on every call.
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(getSizeForType(type), getSizeForType(type));
                params.addRule(CENTER_IN_PARENT);
                coverView.setLayoutParams(params);
                videoContainer.addView(coverView);
            } else {
                // Reuses the existing view: the params are changed in place and set again so the
                // new size takes effect.
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) coverView.getLayoutParams();
                params.width = getSizeForType(type);
                params.height = getSizeForType(type);
                params.addRule(CENTER_IN_PARENT);
                coverView.setLayoutParams(params);
            }
            // Cover and loading view are not left visible together here: showing one hides the
            // other.
            if (loadingView != null) {
                loadingView.setVisibility(GONE);
            }
            coverView.setVisibility(VISIBLE);
            coverView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            coverView.setImageResource(resId);
        } else {
            // The loading view is created once and added to videoContainer. Later type 2 calls
            // only resize and show it.
            if (loadingView == null) {
                loadingView = new ProgressBar(getContext());
                loadingView = LayoutInflater.from(getContext()).inflate(loadingLayoutId, null);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(getSizeForType(type), getSizeForType(type));
                params.addRule(CENTER_IN_PARENT);
                loadingView.setLayoutParams(params);
                videoContainer.addView(loadingView);
            } else {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) loadingView.getLayoutParams();
                params.width = getSizeForType(type);
                params.height = getSizeForType(type);
                params.addRule(CENTER_IN_PARENT);
                loadingView.setLayoutParams(params);
            }

            if (coverView != null) {
                coverView.setVisibility(GONE);
            }
            loadingView.setVisibility(VISIBLE);
        }
        // Reapplied after every status change, so a later setGlobalVideoBackground takes effect
        // here on the next call.
        videoContainer.setBackgroundResource(globalVideoBackground);
    }
}
