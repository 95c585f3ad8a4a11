/*
 * Sends GET requests through one shared OkHttp client with a 10-second connect timeout and brings
 * every outcome back to the main thread through a Handler. request builds the URL with encoded
 * query parameters, enqueues the call and returns it at once so the caller can cancel it. On a
 * good response parseResponse runs on OkHttp's thread against a copy whose body is already in
 * memory, then onSuccess gets its result on the main thread; network errors and non-2xx codes both
 * reach onFailure there.
 */
package com.wh2007.mvp.config.http;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Asynchronous HTTP GET over OkHttp; params go into the query string. A non-2xx answer is a
 * failure. The body is read on the HTTP thread, so the callback may read it anywhere.
 */
public class HttpClient {
    private static final OkHttpClient client = new OkHttpClient.Builder().connectTimeout(10, TimeUnit.SECONDS).build();
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static <T> Call request(String url, HttpCallback<T> callback) {
        return request(url, null, callback);
    }

    public static <T> Call request(String url, Map<String, String> params, final HttpCallback<T> callback) {
        // HttpUrl.get throws on a malformed URL, so a bad address fails in the caller's thread
        // rather than through onFailure.
        HttpUrl.Builder builder = HttpUrl.get(url).newBuilder();
        if (params != null) {
            for (Map.Entry<String, String> param : params.entrySet()) {
                builder.addQueryParameter(param.getKey(), param.getValue());
            }
        }
        Call call = client.newCall(new Request.Builder().url(builder.build()).build());
        call.enqueue(new Callback() {
            @Override
            public void onFailure(final Call call, final IOException e) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onFailure(call, e);
                    }
                });
            }

            @Override
            public void onResponse(final Call call, Response response) throws IOException {
                if (!response.isSuccessful()) {
                    // The unsuccessful response is closed before reporting because its body is
                    // never read.
                    response.close();
                    // The status code travels in the exception message, e.g. "HTTP 404".
                    onFailure(call, new IOException("HTTP " + response.code()));
                    return;
                }
                ResponseBody body = response.body();
                // body.bytes() reads the whole body and closes it, so the rebuilt response carries
                // an in-memory body that parseResponse can read more than once.
                final T result = callback.parseResponse(call, response.newBuilder()
                        .body(ResponseBody.create(body.contentType(), body.bytes())).build());
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onSuccess(result);
                    }
                });
            }
        });
        return call;
    }
}
