package com.wh2007.mvp.glide;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;

/**
 * 图片加载帮助类
 */
public final class GlideProvider {
    @NonNull
    public static ImageRequests getGlideRequests(@NonNull final Context context) {
        // The cast throws ClassCastException unless the returned object is an ImageRequests.
        return (ImageRequests) com.bumptech.glide.e_2.e(context);
    }

    @NonNull
    public static ImageRequests getGlideRequests(@NonNull final Activity activity) {
        return (ImageRequests) com.bumptech.glide.e_2.a(activity);
    }

}
