package com.wh2007.mvp.glide;

import android.content.Context;
import android.support.annotation.CheckResult;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RawRes;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.RequestOptions;

/**
 * 指定目标的形式
 * @param <TranscodeType>
 */
public class ImageRequest<TranscodeType> extends RequestBuilder<TranscodeType> implements Cloneable {
    /**
     * Package-private; ImageRequests.as(Class) creates these.
     */
    ImageRequest(@NonNull Glide glide, @NonNull RequestManager requestManager, @NonNull Class<TranscodeType> transcodeClass, @NonNull Context context) {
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
    public ImageRequest<TranscodeType> apply(@NonNull RequestOptions requestOptions) {
        // Returns this instead of super's result, so the ImageRequest type survives chaining;
        // load(Object) and load(String) do the same.
        super.apply(requestOptions);
        return this;
    }

    /**
     * A bare null argument is ambiguous between load(String) and load(Integer) and will not compile
     * without a cast.
     */
    @Override
    @NonNull
    @CheckResult
    public ImageRequest<TranscodeType> load(@Nullable Object model) {
        super.load(model);
        return this;
    }

    @Override
    @NonNull
    @CheckResult
    public ImageRequest<TranscodeType> load(@Nullable @DrawableRes @RawRes Integer resourceId) {
        // Casts super's result instead, and throws ClassCastException if that is not an
        // ImageRequest.
        return (ImageRequest<TranscodeType>) super.load(resourceId);
    }

    @Override
    @NonNull
    @CheckResult
    public ImageRequest<TranscodeType> load(@Nullable String string) {
        super.load(string);
        return this;
    }
}
