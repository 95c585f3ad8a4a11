package com.wh2007.mvp.config;

import android.support.annotation.Nullable;

import b.a.a.a_2;
import b.a.a.f_2;
import b.a.a.h;

public class LogUtils {
    /**
     * 以新的log规则打印
     */
    public static void initLogger(final boolean isdebug, String prefix) {
        h.b_2 formatStrategy = h.a();
        formatStrategy.a(true);
        formatStrategy.a(2);
        formatStrategy.b(5);
        formatStrategy.a(prefix);
        f_2.a(new a_2(formatStrategy.a()) {
            @Override
            public boolean a(int priority, @Nullable String tag) {
                // Ignores priority and tag; the answer is the isdebug value captured when
                // initLogger ran, the same for every call.
                return isdebug;
            }
        });
    }

    /**
     * 以新的log规则打印对象
     */
    public static void logObject(Object object) {
        f_2.a(object);
    }
}
