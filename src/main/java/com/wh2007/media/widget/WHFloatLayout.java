/*
 * Builds the view tree of a floating media window. A strip 5 pixels tall runs across the top and
 * shows audio, either as a horizontal progress bar or as a surface. Below it sit a video surface
 * and an empty overlay layout stacked over the video. Which kind of strip is built depends on
 * audioProgressDrawable. The video surface and overlay both anchor to the strip through audioId,
 * so the strip must carry that id.
 */
package com.wh2007.media.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.wh2007.base.widget.WHSurfaceView;

/**
 * @ClassName WHFloatLayout
 * @Description 悬浮窗口
 */
public class WHFloatLayout extends WHMediaLayout {
    /**
     * 悬浮窗模式
     */
    public WHFloatLayout(Context context) {
        super(context);
    }

    /**
     * Replaces the parent's view setup. The strip is added first, then the video surface, then the
     * overlay.
     */
    @Override
    protected void initViews(Context context) {
        this.videoSurface = new WHSurfaceView(context, true);
        this.overlayLayout = new RelativeLayout(context);
        // A nonzero drawable resource selects the progress-bar strip. Zero falls back to a surface
        // that registers this layout as its callback.
        if (audioProgressDrawable != 0) {
            this.volumeBar =
                    new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
            this.volumeBar.setId(audioId);
            // Progress values for the strip then range from 0 to 32767.
            this.volumeBar.setMax(32767);
            this.volumeBar.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            this.volumeBar.setProgressDrawable(getResources().getDrawable(audioProgressDrawable));
            this.volumeBar.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, 5));
            addView(this.volumeBar);
        } else {
            this.audioSurface = new WHSurfaceView(context);
            this.audioSurface.setId(audioId);
            this.audioSurface.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, 5));
            this.audioSurface.addCallback(this);
            addView(this.audioSurface);
        }

        this.videoSurface.setId(videoId);

        // Full width and height, placed below the strip, so the video fills whatever height the
        // 5-pixel strip leaves.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.BELOW, this.audioId);
        this.videoSurface.setLayoutParams(params);
        this.videoSurface.addCallback(this);

        RelativeLayout.LayoutParams coverParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // Same anchoring as the video surface, so the overlay covers exactly the video area.
        coverParams.addRule(RelativeLayout.BELOW, this.audioId);

        this.overlayLayout.setLayoutParams(coverParams);

        addView(this.videoSurface);
        // Added after the video surface, so RelativeLayout draws the overlay on top of it.
        addView(this.overlayLayout);
    }

    public WHFloatLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WHFloatLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
