/*
 * Subclass of Glide's RequestOptions whose overrides call the parent method and cast its result
 * back, so chained calls keep this static type. The casts hold while the parent returns either
 * this object or a copy made by clone, because clone keeps the runtime class.
 * ImageRequests.setRequestOptions always passes on an instance of this type, wrapping plain
 * RequestOptions through apply.
 */
package com.wh2007.mvp.glide;

import android.graphics.Bitmap;
import android.support.annotation.CheckResult;
import android.support.annotation.DrawableRes;
import android.support.annotation.FloatRange;
import android.support.annotation.NonNull;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.RequestOptions;

/**
 * Extension of {@link RequestOptions} whose methods return this type.
 */
public final class ImageRequestOptions extends RequestOptions implements Cloneable {
    @Override
    @NonNull
    public final ImageRequestOptions lock() {
        // Returns this rather than a copy, so the caller holds the locked object itself. Glide
        // refuses later changes to locked options unless auto-clone is on.
        super.lock();
        return this;
    }

    @Override
    @CheckResult
    @NonNull
    public final ImageRequestOptions optionalCenterCrop() {
        // The optional crop variants apply the transformation only where the resource type
        // supports it, instead of rejecting other types.
        return (ImageRequestOptions) super.optionalCenterCrop();
    }

    @Override
    @CheckResult
    @NonNull
    public final ImageRequestOptions optionalCenterInside() {
        return (ImageRequestOptions) super.optionalCenterInside();
    }

    @Override
    @CheckResult
    @NonNull
    public final ImageRequestOptions optionalFitCenter() {
        return (ImageRequestOptions) super.optionalFitCenter();
    }

    @Override
    @CheckResult
    public final ImageRequestOptions clone() {
        // The copy is a new ImageRequestOptions, which keeps the casts in the other overrides
        // valid when they work on clones.
        return (ImageRequestOptions) super.clone();
    }

    @Override
    @CheckResult
    @NonNull
    public final ImageRequestOptions useAnimationPool(boolean flag) {
        return (ImageRequestOptions) super.useAnimationPool(flag);
    }

    @Override
    @CheckResult
    @NonNull
    public final ImageRequestOptions placeholder(@DrawableRes int resourceId) {
        return (ImageRequestOptions) super.placeholder(resourceId);
    }

    @Override
    @CheckResult
    @NonNull
    public final ImageRequestOptions dontAnimate() {
        return (ImageRequestOptions) super.dontAnimate();
    }

    @Override
    @CheckResult
    @NonNull
    public final ImageRequestOptions sizeMultiplier(@FloatRange(from = 0.0, to = 1.0) float multiplier) {
        // The multiplier, from 0 to 1, scales the target size: 0.5 on a 200×100 view decodes at
        // 100×50.
        return (ImageRequestOptions) super.sizeMultiplier(multiplier);
    }

    @Override
    @CheckResult
    @NonNull
    public final ImageRequestOptions diskCacheStrategy(@NonNull DiskCacheStrategy strategy) {
        // The strategy decides what is written to disk; for example, DATA keeps the original
        // bytes.
        return (ImageRequestOptions) super.diskCacheStrategy(strategy);
    }

    @Override
    @CheckResult
    @NonNull
    public final ImageRequestOptions priority(@NonNull Priority priority) {
        return (ImageRequestOptions) super.priority(priority);
    }

    @Override
    @CheckResult
    @NonNull
    public final ImageRequestOptions error(@DrawableRes int resourceId) {
        return (ImageRequestOptions) super.error(resourceId);
    }

    @Override
    @CheckResult
    @NonNull
    public final ImageRequestOptions skipMemoryCache(boolean flag) {
        // true bypasses the memory cache for this request only; disk caching still follows the
        // disk cache strategy.
        return (ImageRequestOptions) super.skipMemoryCache(flag);
    }

    @Override
    @CheckResult
    @NonNull
    public final ImageRequestOptions override(int width, int height) {
        // Fixed pixel size used for decoding in place of the target view's measured size.
        return (ImageRequestOptions) super.override(width, height);
    }

    @Override
    @CheckResult
    @NonNull
    public final ImageRequestOptions signature(@NonNull Key key) {
        return (ImageRequestOptions) super.signature(key);
    }

    @Override
    @CheckResult
    @NonNull
    public final <T> ImageRequestOptions set(@NonNull Option<T> option, @NonNull T value) {
        return (ImageRequestOptions) super.set(option, value);
    }

    @Override
    @CheckResult
    @NonNull
    public final ImageRequestOptions decode(@NonNull Class<?> resourceClass) {
        return (ImageRequestOptions) super.decode(resourceClass);
    }

    @Override
    @CheckResult
    @NonNull
    public final ImageRequestOptions format(@NonNull DecodeFormat format) {
        // Takes PREFER_RGB_565 or PREFER_ARGB_8888; the format is a preference Glide may not
        // honour for every image.
        return (ImageRequestOptions) super.format(format);
    }

    @Override
    @CheckResult
    @NonNull
    public final ImageRequestOptions downsample(@NonNull DownsampleStrategy strategy) {
        return (ImageRequestOptions) super.downsample(strategy);
    }

    @Override
    @CheckResult
    @NonNull
    public final ImageRequestOptions transform(@NonNull Transformation<Bitmap> transformation) {
        return (ImageRequestOptions) super.transform(transformation);
    }

    @Override
    @CheckResult
    @NonNull
    public final ImageRequestOptions apply(@NonNull RequestOptions options) {
        // Copies the settings of another RequestOptions onto this one;
        // ImageRequests.setRequestOptions uses it to convert plain options.
        return (ImageRequestOptions) super.apply(options);
    }

    @Override
    @NonNull
    public final ImageRequestOptions autoClone() {
        // Locks the options so later modifying calls work on a copy and leave this instance
        // unchanged.
        return (ImageRequestOptions) super.autoClone();
    }
}
