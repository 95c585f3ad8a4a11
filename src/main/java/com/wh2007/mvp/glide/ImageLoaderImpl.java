/*
 * Loads drawable resources and asset images into ImageViews through Glide. Each public method
 * picks a request manager from the view's context and builds a Drawable request. It then passes
 * the request and its options through loadInto to loadIntoWithOptions, which turns the
 * ImageOptions into RequestOptions and starts the load. All three public methods pass width,
 * height and shape as 0, so they reach the no-size, no-transformation case.
 */
package com.wh2007.mvp.glide;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.request.RequestOptions;

public class ImageLoaderImpl implements ImageLoader {
    @Override
    public void loadResource(ImageView view, int res) {
        // Passes a fresh ImageOptions, not ImageOptions.defaultOptions(); loadIntoWithOptions uses
        // the default only when options is null.
        loadResourceWithOptions(view, res, new ImageOptions());
    }

    @Override
    public void loadResourceWithOptions(ImageView view, int res, ImageOptions options) {
        ImageRequests requestManager = getRequestManager(view.getContext());
        loadInto(requestManager.loadResourceId(res), view, options, 0);
    }

    @Override
    public void loadAsset(ImageView view, String asset, ImageOptions options) {
        ImageRequests requestManager = getRequestManager(view.getContext());
        loadInto(requestManager.loadString("file:///android_asset/" + asset), view, options, 0);
    }

    private ImageRequests getRequestManager(Context context) {
        // An Activity context goes to the Activity overload so the request follows that Activity's
        // lifecycle; any other context, such as the application context, takes the Context
        // overload.
        if (context instanceof Activity) {
            return GlideProvider.getGlideRequests((Activity) context);
        } else {
            return GlideProvider.getGlideRequests(context);
        }
    }

    private void loadInto(RequestBuilder<Drawable> request, ImageView imageView, ImageOptions options, int shapeMode) {
        // Width and height are fixed at 0 here, so every call through loadInto takes the else
        // branch in loadIntoWithOptions.
        loadIntoWithOptions(request, imageView, options, 0, 0, shapeMode);
    }

    private void loadIntoWithOptions(RequestBuilder<Drawable> request, ImageView imageView, ImageOptions options, int w, int h, int shape) {
        options = options == null ? ImageOptions.defaultOptions() : options;
        RequestOptions requestOptions = new RequestOptions().dontAnimate();
        //站位图
        if (options.placeholderResId != -1) {
            requestOptions.placeholder(options.placeholderResId);
        }
        //错误 图片
        if (options.errorResId != -1) {
            requestOptions.error(options.errorResId);
        }
        //图片格式
        boolean color565 = options.decodeFormat == 0;
        DecodeFormat format = color565 ? DecodeFormat.PREFER_RGB_565 : DecodeFormat.PREFER_ARGB_8888;
        requestOptions.format(format);

        // shape: 0 = no transformation, 1000 = CircleCrop, otherwise the corner radius
        if (w > 0 && h > 0) {
            // In this branch shapes 0 and 1000 skip requestOptions.dontAnimate(); every case in the
            // else branch calls it.
            if (shape == 0) {
                requestOptions.diskCacheStrategy(DiskCacheStrategy.DATA);
            } else if (shape == 1000) {
                requestOptions.transform(new CircleCrop()).diskCacheStrategy(DiskCacheStrategy.DATA);
            } else {
                requestOptions.dontAnimate().transform(new RoundedCornersTransform(
                        shape, RoundedCornersTransform.CornerType.ALL)).diskCacheStrategy(DiskCacheStrategy.DATA);
            }

        } else {
            if (shape == 0) {
                // DATA caches the original fetched data on disk rather than the transformed
                // result.
                requestOptions.dontAnimate().diskCacheStrategy(DiskCacheStrategy.DATA);
            } else if (shape == 1000) {
                requestOptions.dontAnimate().transform(new CircleCrop()).diskCacheStrategy(DiskCacheStrategy.DATA);
            } else {
                requestOptions.dontAnimate().transform(new RoundedCornersTransform(
                        shape, RoundedCornersTransform.CornerType.ALL)).diskCacheStrategy(DiskCacheStrategy.DATA);
            }
        }

        // apply merges these options into the request; into then starts the load and shows the
        // result in imageView.
        request.apply(requestOptions).into(imageView);
    }
}
