package com.wh2007.mvp.glide;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.annotation.CheckResult;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.bumptech.glide.m;

/**
 * 指定图片的获取方式
 */
public class ImageRequests extends m{
    public ImageRequests(@NonNull com.bumptech.glide.e_2 glide, @NonNull com.bumptech.glide.manager.h connectivityMonitorFactory, @NonNull com.bumptech.glide.manager.m treeNode, @NonNull Context context) {
        super(glide, connectivityMonitorFactory, treeNode, context);
    }

    @Override
    @NonNull
    @CheckResult
    /**
     * 以指定类型的方式获取一个请求
     */
    public <ResourceType> ImageRequest<ResourceType> a(@NonNull Class<ResourceType> resourceClass) {
        // The casts in d(), e(), loadString and loadResourceId hold only if they receive
        // ImageRequest instances, as this method creates.
        return new ImageRequest<ResourceType>(g,this,resourceClass,h);
    }

    @Override
    @NonNull
    @CheckResult
    /**
     * 获取的类型为 位图
     */
    public ImageRequest<Bitmap> d() {
        return (ImageRequest<Bitmap>) super.d();
    }

    @Override
    @NonNull
    @CheckResult
    /**
     * 获取的类型为 Drawable
     */
    public ImageRequest<Drawable> e() {
        return (ImageRequest<Drawable>) super.e();
    }

    @NonNull
    @CheckResult
    /**
     * 以 字符串 的形式进行图片加载
     */
    public ImageRequest<Drawable> loadString(@Nullable String string) {
        // Not an override: a separate name that ImageLoaderImpl calls for string sources.
        return (ImageRequest<Drawable>) super.a(string);
    }

    @NonNull
    @CheckResult
    /**
     * 以 图片资源ID 的形式进行图片加载
     */
    public ImageRequest<Drawable> loadResourceId(@Nullable Integer resourceId) {
        return (ImageRequest<Drawable>) super.a(resourceId);
    }

    @Override
    protected void a(@NonNull com.bumptech.glide.t.e_2 requestOptions) {
        // Either way super.a receives an ImageRequestOptions; other options go through a(options)
        // on a new instance.
        if (requestOptions instanceof ImageRequestOptions) {
            super.a(requestOptions);
        } else {
            super.a(new ImageRequestOptions().a(requestOptions));
        }
    }
}
