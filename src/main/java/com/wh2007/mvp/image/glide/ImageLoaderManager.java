/*
 * Wraps one ImageLoaderImpl in an eagerly created singleton and forwards each call to it
 * unchanged. display loads a drawable resource without options, and the two loadImage overloads
 * choose by argument type between a resource id and an asset path, both taking options.
 */
package com.wh2007.mvp.image.glide;

import android.widget.ImageView;

import com.wh2007.mvp.glide.ImageLoader;
import com.wh2007.mvp.glide.ImageLoaderImpl;

/**
 * The app's single image loader: drawable resource ids and asset paths, through Glide.
 */
public final class ImageLoaderManager {
    private static final ImageLoaderManager INSTANCE = new ImageLoaderManager();
    private final ImageLoader loader = new ImageLoaderImpl();

    private ImageLoaderManager() {
    }

    public static ImageLoaderManager getInstance() {
        return INSTANCE;
    }

    public void display(ImageView view, int res) {
        loader.loadResource(view, res);
    }

    public void loadImage(ImageView view, int res, ImageLoader.ImageOptions options) {
        loader.loadResourceWithOptions(view, res, options);
    }

    public void loadImage(ImageView view, String asset, ImageLoader.ImageOptions options) {
        loader.loadAsset(view, asset, options);
    }
}
