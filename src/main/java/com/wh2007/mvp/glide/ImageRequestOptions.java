package com.wh2007.mvp.glide;

import android.graphics.Bitmap;
import android.support.annotation.CheckResult;
import android.support.annotation.DrawableRes;
import android.support.annotation.FloatRange;
import android.support.annotation.NonNull;

import com.bumptech.glide.j;
import com.bumptech.glide.q.m;
import com.bumptech.glide.q.q.c.k;

/**
 * Extension of {@link com.bumptech.glide.t.e_2} whose methods return this type.
 */
public final class ImageRequestOptions extends com.bumptech.glide.t.e_2 implements Cloneable {
    /**
     * Each override narrows the return type to ImageRequestOptions so chained calls keep this
     * type; most cast super's result, which throws ClassCastException if super returns another
     * type.
     */
    @Override
    @NonNull
    public final ImageRequestOptions C() {
        // Returns this rather than super's result, so the call acts on this instance.
        super.C();
        return this;
    }

    @Override
    @CheckResult
    @NonNull
    public final ImageRequestOptions D() {
        return (ImageRequestOptions) super.D();
    }

    @Override
    @CheckResult
    @NonNull
    public final ImageRequestOptions E() {
        return (ImageRequestOptions) super.E();
    }

    @Override
    @CheckResult
    @NonNull
    public final ImageRequestOptions F() {
        return (ImageRequestOptions) super.F();
    }

    @Override
    @CheckResult
    public final ImageRequestOptions clone() {
        // Cloneable is declared so a copy made by Object.clone keeps the runtime class, which the
        // cast needs.
        return (ImageRequestOptions) super.clone();
    }

    @Override
    @CheckResult
    @NonNull
    public final ImageRequestOptions b(boolean flag) {
        // b(boolean), b(int) and b() are separate overloads; the argument type decides which runs.
        return (ImageRequestOptions) super.b(flag);
    }

    @Override
    @CheckResult
    @NonNull
    public final ImageRequestOptions b(@DrawableRes int resourceId) {
        return (ImageRequestOptions) super.b(resourceId);
    }

    @Override
    @CheckResult
    @NonNull
    public final ImageRequestOptions b() {
        return (ImageRequestOptions) super.b();
    }

    /**
     * Likewise a(float), a(int) and a(boolean): a(2), a(2f) and a(true) reach different methods.
     */
    @Override
    @CheckResult
    @NonNull
    public final ImageRequestOptions a(@FloatRange(from = 0.0, to = 1.0) float multiplier) {
        // FloatRange is checked by lint only and is not enforced at runtime.
        return (ImageRequestOptions) super.a(multiplier);
    }

    @Override
    @CheckResult
    @NonNull
    public final ImageRequestOptions a(@NonNull com.bumptech.glide.q.o.i strategy) {
        return (ImageRequestOptions) super.a(strategy);
    }

    @Override
    @CheckResult
    @NonNull
    public final ImageRequestOptions a(@NonNull j priority) {
        return (ImageRequestOptions) super.a(priority);
    }

    @Override
    @CheckResult
    @NonNull
    public final ImageRequestOptions a(@DrawableRes int resourceId) {
        return (ImageRequestOptions) super.a(resourceId);
    }

    @Override
    @CheckResult
    @NonNull
    public final ImageRequestOptions a(boolean flag) {
        return (ImageRequestOptions) super.a(flag);
    }

    @Override
    @CheckResult
    @NonNull
    public final ImageRequestOptions a(int width, int height) {
        return (ImageRequestOptions) super.a(width, height);
    }

    @Override
    @CheckResult
    @NonNull
    public final ImageRequestOptions a(@NonNull com.bumptech.glide.q.h key) {
        return (ImageRequestOptions) super.a(key);
    }

    @Override
    @CheckResult
    @NonNull
    public final <T> ImageRequestOptions a(@NonNull com.bumptech.glide.q.i<T> option, @NonNull T value) {
        return (ImageRequestOptions) super.a(option, value);
    }

    @Override
    @CheckResult
    @NonNull
    public final ImageRequestOptions a(@NonNull Class<?> resourceClass) {
        return (ImageRequestOptions) super.a(resourceClass);
    }

    @Override
    @CheckResult
    @NonNull
    public final ImageRequestOptions a(@NonNull com.bumptech.glide.q.b_2 format) {
        return (ImageRequestOptions) super.a(format);
    }

    @Override
    @CheckResult
    @NonNull
    public final ImageRequestOptions a(@NonNull k strategy) {
        return (ImageRequestOptions) super.a(strategy);
    }

    @Override
    @CheckResult
    @NonNull
    public final ImageRequestOptions a(@NonNull m<Bitmap> transformation) {
        return (ImageRequestOptions) super.a(transformation);
    }

    @Override
    @CheckResult
    @NonNull
    public final ImageRequestOptions a(@NonNull com.bumptech.glide.t.e_2 options) {
        // ImageRequests passes plain options through this method on a new instance.
        return (ImageRequestOptions) super.a(options);
    }

    @Override
    @NonNull
    public final ImageRequestOptions a() {
        return (ImageRequestOptions) super.a();
    }
}
