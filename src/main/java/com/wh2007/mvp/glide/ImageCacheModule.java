/*
 * Configures Glide's disk cache with a 100 MiB limit and turns off Glide's manifest module
 * scanning.
 */
package com.wh2007.mvp.glide;

import android.content.Context;
import android.os.Environment;
import android.support.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.Registry;
import com.bumptech.glide.load.engine.cache.DiskLruCacheFactory;
import com.bumptech.glide.load.engine.cache.InternalCacheDiskCacheFactory;
import com.bumptech.glide.module.AppGlideModule;

public class ImageCacheModule extends AppGlideModule {

    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        // 1024 * 1024 * 100 = 104,857,600 bytes (100 MiB), computed as an int within range and
        // then widened to long.
        long maxCache = 1024 * 1024 * 100;
        //内部存储
        builder.setDiskCache(new InternalCacheDiskCacheFactory(context, "imgCache", maxCache));
        // The setDiskCache call in this branch replaces the one above. With external storage
        // mounted, images cache in an imgCache folder at its root; otherwise they go in imgCache
        // under the app's internal cache.
        if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())){
            //外部存储
            String target = Environment.getExternalStorageDirectory().getAbsolutePath() + "/imgCache";
            builder.setDiskCache(new DiskLruCacheFactory(target, maxCache));
        }else{
            builder.setDiskCache(new InternalCacheDiskCacheFactory(context, "imgCache", maxCache));
        }
    }

    @Override
    public void registerComponents(@NonNull Context context, @NonNull Glide glide, @NonNull Registry registry) {

    }

    @Override
    public boolean isManifestParsingEnabled() {
        // Off, so Glide does not look for modules declared in the manifest.
        return false;
    }
}
