/*
 * Hands out Glide request managers as ImageRequests. The cast succeeds only if Glide.with returns
 * that subtype; otherwise it throws ClassCastException.
 */
package com.wh2007.mvp.glide;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;

import com.bumptech.glide.Glide;

/**
 * 图片加载帮助类
 */
public final class GlideProvider {
    @NonNull
    public static ImageRequests getGlideRequests(@NonNull final Context context) {
        return (ImageRequests) Glide.with(context);
    }

    /**
     * The Activity overload ties requests to that Activity's lifecycle.
     */
    @NonNull
    public static ImageRequests getGlideRequests(@NonNull final Activity activity) {
        return (ImageRequests) Glide.with(activity);
    }

}
