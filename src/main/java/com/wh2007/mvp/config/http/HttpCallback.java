package com.wh2007.mvp.config.http;

import okhttp3.Call;
import okhttp3.Response;

/**
 * parseResponse runs on the HTTP thread; onFailure and onSuccess run on the main thread.
 */
public abstract class HttpCallback<T> {
    public abstract T parseResponse(Call call, Response response);

    public abstract void onFailure(Call call, Exception e);

    public abstract void onSuccess(T result);
}
