package com.wh2007.mvp.glide;

import android.content.Context;
import android.support.annotation.CheckResult;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RawRes;

import com.bumptech.glide.l;
import com.bumptech.glide.m;

/**
 * 指定目标的形式
 * @param <TranscodeType>
 */
public class ImageRequest<TranscodeType> extends l<TranscodeType> implements Cloneable {
    /**
     * Package-private; ImageRequests.a(Class) creates these.
     */
    ImageRequest(@NonNull com.bumptech.glide.e_2 glide, @NonNull m requestManager, @NonNull Class<TranscodeType> transcodeClass, @NonNull Context context) {
        super(glide, requestManager, transcodeClass, context);
    }

    @Override
    @NonNull
    @CheckResult
    public ImageRequest<TranscodeType> clone() {
        return (ImageRequest<TranscodeType>)super.clone();
    }

    @Override
    @NonNull
    @CheckResult
    public ImageRequest<TranscodeType> a(@NonNull com.bumptech.glide.t.e_2 requestOptions) {
        // Returns this instead of super's result, so the ImageRequest type survives chaining;
        // a(Object) and a(String) do the same.
        super.a(requestOptions);
        return this;
    }

    /**
     * A bare null argument is ambiguous between a(String) and a(Integer) and will not compile
     * without a cast.
     */
    @Override
    @NonNull
    @CheckResult
    public ImageRequest<TranscodeType> a(@Nullable Object model) {
        super.a(model);
        return this;
    }

    @Override
    @NonNull
    @CheckResult
    public ImageRequest<TranscodeType> a(@Nullable @DrawableRes @RawRes Integer resourceId) {
        // Casts super's result instead, and throws ClassCastException if that is not an
        // ImageRequest.
        return (ImageRequest<TranscodeType>) super.a(resourceId);
    }

    @Override
    @NonNull
    @CheckResult
    public ImageRequest<TranscodeType> a(@Nullable String string) {
        super.a(string);
        return this;
    }
}
