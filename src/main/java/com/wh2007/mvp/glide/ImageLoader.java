package com.wh2007.mvp.glide;

import android.widget.ImageView;

/**
 * Loads drawable resources and asset images into ImageViews.
 */
public interface ImageLoader {
    void loadResource(ImageView view, int res);

    void loadResourceWithOptions(ImageView view, int res, ImageOptions options);

    /**
     * @param asset path below the assets folder, e.g. "emoji/_12.png"
     */
    void loadAsset(ImageView view, String asset, ImageOptions options);

    class ImageOptions {
        /**
         * -1 = none
         */
        public int placeholderResId = -1;
        public int errorResId = -1;
        /**
         * 0 = RGB_565, otherwise ARGB_8888
         */
        public int decodeFormat = 0;

        public ImageOptions() {
        }

        public ImageOptions(int placeholderResId, int errorResId) {
            this.placeholderResId = placeholderResId;
            this.errorResId = errorResId;
        }

        public static ImageOptions defaultOptions() {
            return new ImageOptions();
        }
    }
}
