package com.wh2007.mvp.glide;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.bumptech.glide.l;

public class ImageLoaderImpl implements ImageLoader {
    @Override
    public void loadResource(ImageView view, int res) {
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
        // view.getContext() may be a wrapper rather than the Activity itself; such contexts take
        // the Context overload.
        if (context instanceof Activity) {
            return GlideProvider.getGlideRequests((Activity) context);
        } else {
            return GlideProvider.getGlideRequests(context);
        }
    }

    private void loadInto(l<Drawable> request, ImageView imageView, ImageOptions options, int shapeMode) {
        // w and h are always 0 here, so only the else branch below is reached through this path.
        loadIntoWithOptions(request, imageView, options, 0, 0, shapeMode);
    }

    private void loadIntoWithOptions(l<Drawable> request, ImageView imageView, ImageOptions options, int w, int h, int shape) {
        options = options == null ? ImageOptions.create() : options;
        com.bumptech.glide.t.e_2 requestOptions = new com.bumptech.glide.t.e_2().b();
        //站位图
        if (options.placeholderResId != -1) {
            requestOptions.b(options.placeholderResId);
        }
        //错误 图片
        if (options.errorResId != -1) {
            requestOptions.a(options.errorResId);
        }
        //图片格式
        boolean color565 = options.decodeFormat == 0;
        com.bumptech.glide.q.b_2 format = color565 ? com.bumptech.glide.q.b_2.PREFER_RGB_565 : com.bumptech.glide.q.b_2.PREFER_ARGB_8888;
        requestOptions.a(format);

        // shape: 0 = no transformation, 1000 = com.bumptech.glide.q.q.c.i, otherwise the corner radius
        if (w > 0 && h > 0) {
            // In this branch shapes 0 and 1000 skip requestOptions.b(); every case in the else
            // branch calls it.
            if (shape == 0) {
                requestOptions.a(com.bumptech.glide.q.o.i.c);
            } else if (shape == 1000) {
                requestOptions.a(new com.bumptech.glide.q.q.c.i()).a(com.bumptech.glide.q.o.i.c);
            } else {
                requestOptions.b().a(new RoundedCornersTransform(
                        shape, RoundedCornersTransform.CornerType.ALL)).a(com.bumptech.glide.q.o.i.c);
            }

        } else {
            if (shape == 0) {
                requestOptions.b().a(com.bumptech.glide.q.o.i.c);
            } else if (shape == 1000) {
                requestOptions.b().a(new com.bumptech.glide.q.q.c.i()).a(com.bumptech.glide.q.o.i.c);
            } else {
                requestOptions.b().a(new RoundedCornersTransform(
                        shape, RoundedCornersTransform.CornerType.ALL)).a(com.bumptech.glide.q.o.i.c);
            }
        }

        request.a(requestOptions).a(imageView);
    }
}
