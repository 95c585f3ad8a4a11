/*
 * Delivers either a typed result or an exception, tagged with the short request id.
 */
package com.wh2007.common.audio;

/**
 * 结果回调
 *
 * @param <T> T值类型
 */
@SuppressWarnings("unused")
public abstract class ResultCallback<T> {
    public abstract void onResult(T result, short reqId);

    public abstract void onError(Exception e, short reqId);
}
