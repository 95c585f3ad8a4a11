/*
 * Forwards Glide's app-module hooks to a single ImageCacheModule: options, component registration
 * and the manifest-parsing switch all reach it unchanged. No module class is excluded, and the
 * request-manager factory is the only part decided here rather than delegated.
 */
package com.bumptech.glide;

import android.content.Context;
import android.support.annotation.NonNull;

import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerRetriever;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.wh2007.mvp.glide.ImageCacheModule;
import com.wh2007.mvp.glide.ImageRequests;

import java.util.Collections;
import java.util.Set;

/**
 * Written by hand in place of the class Glide's annotation processor generates: Glide loads it by
 * this name, applies ImageCacheModule, and builds every RequestManager as an ImageRequests (the
 * type GlideProvider returns).
 */
final class GeneratedAppGlideModuleImpl extends GeneratedAppGlideModule {
    /**
     * Created once per instance of this class, so applyOptions and registerComponents act on the
     * same module object and can share any state it keeps.
     */
    private final ImageCacheModule appGlideModule = new ImageCacheModule();

    @Override
    public void applyOptions(@NonNull Context context, @NonNull GlideBuilder builder) {
        appGlideModule.applyOptions(context, builder);
    }

    @Override
    public void registerComponents(@NonNull Context context, @NonNull Glide glide, @NonNull Registry registry) {
        appGlideModule.registerComponents(context, glide, registry);
    }

    @Override
    public boolean isManifestParsingEnabled() {
        return appGlideModule.isManifestParsingEnabled();
    }

    @NonNull
    @Override
    Set<Class<?>> getExcludedModuleClasses() {
        // An empty set filters out no module class, so any module Glide finds while manifest
        // parsing is enabled is still applied.
        return Collections.emptySet();
    }

    @NonNull
    @Override
    RequestManagerRetriever.RequestManagerFactory getRequestManagerFactory() {
        return new RequestManagerRetriever.RequestManagerFactory() {
            @NonNull
            @Override
            public RequestManager build(@NonNull Glide glide, @NonNull Lifecycle lifecycle,
                    @NonNull RequestManagerTreeNode treeNode, @NonNull Context context) {
                // Makes a fresh object on each call, built from exactly the arguments Glide passes
                // in.
                return new ImageRequests(glide, lifecycle, treeNode, context);
            }
        };
    }
}
