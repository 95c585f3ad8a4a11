package com.wh2007.mvp.glide;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.annotation.CheckResult;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.bumptech.glide.request.RequestOptions;

/**
 * 指定图片的获取方式
 */
public class ImageRequests extends RequestManager {
    public ImageRequests(@NonNull Glide glide, @NonNull Lifecycle lifecycle, @NonNull RequestManagerTreeNode treeNode, @NonNull Context context) {
        super(glide, lifecycle, treeNode, context);
    }

    @Override
    @NonNull
    @CheckResult
    /**
     * 以指定类型的方式获取一个请求
     */
    public <ResourceType> ImageRequest<ResourceType> as(@NonNull Class<ResourceType> resourceClass) {
        // The casts in asBitmap(), asDrawable(), loadString and loadResourceId hold only if they receive
        // ImageRequest instances, as this method creates.
        return new ImageRequest<ResourceType>(glide,this,resourceClass,context);
    }

    @Override
    @NonNull
    @CheckResult
    /**
     * 获取的类型为 位图
     */
    public ImageRequest<Bitmap> asBitmap() {
        return (ImageRequest<Bitmap>) super.asBitmap();
    }

    @Override
    @NonNull
    @CheckResult
    /**
     * 获取的类型为 Drawable
     */
    public ImageRequest<Drawable> asDrawable() {
        return (ImageRequest<Drawable>) super.asDrawable();
    }

    @NonNull
    @CheckResult
    /**
     * 以 字符串 的形式进行图片加载
     */
    public ImageRequest<Drawable> loadString(@Nullable String string) {
        // Not an override: a separate name that ImageLoaderImpl calls for string sources.
        return (ImageRequest<Drawable>) super.load(string);
    }

    @NonNull
    @CheckResult
    /**
     * 以 图片资源ID 的形式进行图片加载
     */
    public ImageRequest<Drawable> loadResourceId(@Nullable Integer resourceId) {
        return (ImageRequest<Drawable>) super.load(resourceId);
    }

    @Override
    protected void setRequestOptions(@NonNull RequestOptions requestOptions) {
        // Either way super.setRequestOptions receives an ImageRequestOptions; other options go
        // through apply(options) on a new instance.
        if (requestOptions instanceof ImageRequestOptions) {
            super.setRequestOptions(requestOptions);
        } else {
            super.setRequestOptions(new ImageRequestOptions().apply(requestOptions));
        }
    }
}
