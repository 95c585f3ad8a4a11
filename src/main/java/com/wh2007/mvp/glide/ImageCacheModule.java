package com.wh2007.mvp.glide;

import android.content.Context;
import android.os.Environment;
import android.support.annotation.NonNull;

import com.bumptech.glide.k;

public class ImageCacheModule extends com.bumptech.glide.r.a_2 {

    @Override
    public void a(Context context, com.bumptech.glide.f_2 builder) {
        // int arithmetic: 1024 * 1024 * 100 = 104,857,600, well below Integer.MAX_VALUE, so
        // nothing overflows before widening to long.
        long maxCache = 1024 * 1024 * 100;
        //内部存储
        builder.a(new com.bumptech.glide.q.o.a0.f_2(context, "imgCache", maxCache));
        // Constant first, so a null state string cannot throw.
        if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())){
            //外部存储
            String target = Environment.getExternalStorageDirectory().getAbsolutePath() + "/imgCache";
            builder.a(new com.bumptech.glide.q.o.a0.d_2(target, maxCache));
        }else{
            builder.a(new com.bumptech.glide.q.o.a0.f_2(context, "imgCache", maxCache));
        }
    }

    @Override
    public void a(@NonNull Context context, @NonNull com.bumptech.glide.e_2 glide, @NonNull k registry) {

    }

    @Override
    public boolean a() {
        return false;
    }
}
