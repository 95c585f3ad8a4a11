/*
 * Asks every configured update host for the update response and keeps the first host that answers.
 * pendingCount holds the shared round state: -1 means idle, otherwise it counts hosts still
 * outstanding, and each failure lowers it until zero ends the round with error 2004. The first
 * success sets it back to -1, hands the body to the listener for parsing, saves the host and
 * cancels the other calls. The UpdateAgent then continues through checkDownloadState for
 * fetchFromHosts or through startUpdate for fetchFromHostsParallel, and because the listener is
 * cast to UpdateAgent it must be one.
 */
package com.wh2007.common.update;

import okhttp3.Response;
import okhttp3.Call;

import com.wh2007.common.update.listener.UpdateCallback;
import com.wh2007.common.update.listener.UpdateCheckListener;
import com.wh2007.common.update.listener.UpdateErrorListener;
import com.wh2007.common.update.listener.UpdateFetchListener;
import com.wh2007.mvp.config.http.HttpCallback;
import com.wh2007.mvp.config.http.HttpClient;

import java.util.HashMap;
import java.util.Map;

public class UpdateFetcher implements UpdateFetchListener {

    private UpdateCheckListener callback;
    /**
     * -1 while no round is running. The same field guards both fetch methods, so a second call
     * during a round only records 2004.
     */
    private int pendingCount = -1;
    /**
     * Keyed by URL, so repeated hosts share one entry and only the latest call for that URL can be
     * cancelled.
     */
    Map<String, Call> pendingCalls = new HashMap<>();

    public void fetchFromHosts(final UpdateErrorListener listener, String hosts, String path , final UpdateCheckListener callback) {
        // A round is already running, so 2004 is recorded and the agent is not called back.
        if (-1 != pendingCount) {
            listener.onSuccess(new UpdateError(2004));
            return;
        }
        this.callback = callback;
        // For "a;b;c" the count starts at 3 and three requests go out; empty entries, as in
        // "a;;b", only lower the count.
        String [] hostArray = hosts.split(";");
        pendingCount = hostArray.length;
        for (String host : hostArray) {
            if (host.isEmpty()) {
                if (pendingCount > 0) {
                    pendingCount--;
                }
                // If every entry was empty, the round ends here as a failure.
                if (pendingCount == 0) {
                    pendingCount = -1;
                    listener.onSuccess(new UpdateError(2004));
                    ((UpdateAgent)listener).checkDownloadState(callback);
                }
                continue;
            }
            // Hosts are bare names; the scheme is added here and the path appended.
            String url = String.format("%s%s%s", "http://", host, path);
            requestHost(listener, url, "http://" + host);
        }
    }

    private void requestHost(final UpdateErrorListener listener, String url, final String host) {
        Call call = HttpClient.request(url, new HttpCallback() {
            @Override
            public Object parseResponse(Call call, Response response) {
                return response;
            }

            @Override
            public void onFailure(Call call, Exception e) {
                // When three hosts all fail the count goes 3, 2, 1, 0, and only the last failure
                // reports 2004 and resumes the agent. Once the count is -1 neither check passes,
                // so late failures, including those of cancelled calls, do nothing.
                if (pendingCount > 0) {
                    pendingCount--;
                }
                if (pendingCount == 0) {
                    pendingCount = -1;
                    listener.onSuccess(new UpdateError(2004));
                    pendingCalls.clear(); // remove all pending calls
                    ((UpdateAgent)listener).checkDownloadState(callback);
                }
            }

            @Override
            public void onSuccess(Object item) {
                // A success after the round has ended is routed to onFailure, which does nothing
                // at -1, so only the first answer counts.
                if (pendingCount < 0) { // already done
                    onFailure(null, new Exception());
                    return;
                }

                // Set before parsing so any later answer is ignored.
                pendingCount = -1;
                try {
                    Response response = (Response) item;
                    String content = response.body().string();
                    listener.onError(content);
                    ServerConfig.getInstance().saveHost(host);
                    // Cancels the remaining calls after a win; their failure callbacks then find
                    // -1 and do nothing.
                    cancelPendingCalls();
                    pendingCalls.clear();
                    ((UpdateAgent)listener).checkDownloadState(callback);
                } catch (Exception e) {
                    e.printStackTrace();
                    cancelPendingCalls();
                    // If reading the body fails, setting the count to 1 makes the following
                    // onFailure reach zero and end the round with 2004, since the other calls were
                    // just cancelled.
                    pendingCount = 1;
                    onFailure(null, e);
                }
            }
        });
        pendingCalls.put(url, call);
    }

    /**
     * Same round logic as fetchFromHosts, but the outcome resumes startUpdate with the
     * UpdateCallback, and that callback is not stored in a field.
     */
    public void fetchFromHostsParallel(final UpdateErrorListener listener, String hosts, String path, final UpdateCallback callback, final boolean isAllActive) {
        if (-1 != pendingCount) {
            listener.onSuccess(new UpdateError(2004));
            return;
        }
        String [] hostArray = hosts.split(";");
        pendingCount = hostArray.length;
        for (final String host : hostArray) {
            if (host.isEmpty()) {
                if (pendingCount > 0) {
                    pendingCount--;
                }
                if (pendingCount == 0) {
                    pendingCount = -1;
                    listener.onSuccess(new UpdateError(2004));
                    ((UpdateAgent)listener).startUpdate(callback, isAllActive);
                }
                continue;
            }

            String url = String.format("%s%s%s", "http://", host, path);
            Call call = HttpClient.request(url, new HttpCallback() {
                @Override
                public Object parseResponse(Call call, Response response) {
                    return response;
                }

                @Override
                public void onFailure(Call call, Exception e) {
                    if (pendingCount > 0) {
                        pendingCount--;
                    }
                    if (pendingCount == 0) {
                        pendingCount = -1;
                        listener.onSuccess(new UpdateError(2004));
                        pendingCalls.clear(); // remove all pending calls
                        ((UpdateAgent)listener).startUpdate(callback, isAllActive);
                    }
                }

                @Override
                public void onSuccess(Object item) {
                    if (pendingCount < 0) { // already done
                        onFailure(null, new Exception());
                        return;
                    }

                    pendingCount = -1;
                    try {
                        Response response = (Response) item;
                        String content = response.body().string();
                        listener.onError(content);
                        // Saves the host with its scheme, the same form requestHost receives in
                        // the other path.
                        ServerConfig.getInstance().saveHost("http://" + host);
                        cancelPendingCalls();
                        pendingCalls.clear();
                        ((UpdateAgent)listener).startUpdate(callback, isAllActive);
                    } catch (Exception e) {
                        e.printStackTrace();
                        cancelPendingCalls();
                        pendingCount = 1;
                        onFailure(null, e);
                    }
                }
            });
            pendingCalls.put(url, call);
        }
    }

    /**
     * Cancels every tracked call, including the one that has just answered.
     */
    private void cancelPendingCalls() {
        for (Call pendingCall : pendingCalls.values()) {
            pendingCall.cancel();
        }
    }
}
