/*
 * Runs an OkHttp GET in the background, streams the body into a file and reduces progress to whole
 * percents. Whether a target was given decides how results are reported: either through the
 * target's callbacks, or as DownloadEvent posts with state 0, then 1, then 2 or 3. AsyncTask sets
 * the order: onPreExecute runs before the download, and onProgressUpdate and onPostExecute run on
 * the main thread.
 */
package com.wh2007.common.update;

import android.content.Context;
import android.os.AsyncTask;

import com.wh2007.common.event.DownloadEvent;
import com.wh2007.common.update.listener.UpdateCallback;
import com.wh2007.common.update.listener.UpdateTarget;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Downloads the APK. For UpdateAgent (a target) it reports to the target, which renames the file
 * when done; for DownLoadService it posts DownloadEvent and renames <version>.tmp to
 * <version>.apk itself.
 */
public class DownloadTask extends AsyncTask<Void, Integer, Boolean> {
    private final UpdateTarget target;
    private final String url;
    private final File file;
    private final int size;
    private final UpdateCallback callback;
    private final boolean isAllActive;
    /**
     * Set only by the second constructor; target mode leaves it null and never reads it.
     */
    private File apkFile;

    public DownloadTask(UpdateTarget target, Context context, String url, File file, int size, UpdateCallback callback, boolean isAllActive) {
        this.target = target;
        this.url = url;
        this.file = file;
        this.size = size;
        this.callback = callback;
        this.isAllActive = isAllActive;
    }

    public DownloadTask(Context context, String url, String versionName, int fileSize) {
        // Writes to <versionName>.tmp in the external cache directory, with no target, no callback
        // and isAllActive false, so every report goes through EventBus.
        this(null, context, url, new File(context.getExternalCacheDir(), versionName + ".tmp"), fileSize, null, false);
        apkFile = new File(context.getExternalCacheDir(), versionName + ".apk");
    }

    @Override
    protected void onPreExecute() {
        if (target != null) {
            target.showDownloadDialog();
        } else {
            EventBus.getDefault().post(new DownloadEvent(0, 0));
        }
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        try (Response response = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute()) {
            // A non-success status returns false before the output file is opened.
            if (!response.isSuccessful()) {
                return false;
            }
            // Without a Content-Length the size from the update information gives the percentage.
            long total = response.body().contentLength() > 0 ? response.body().contentLength() : size;
            long done = 0;
            // Starting at -1 makes the first chunk publish, even when it rounds down to 0%.
            int percent = -1;
            byte[] buffer = new byte[8192];
            try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(file)) {
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    done += n;
                    // Publishes only when the whole percent changes. For example, with a total of
                    // 2,000,000 bytes the first 8192-byte read gives 0 and is published because
                    // percent was -1, and the next publish waits until done reaches 20,000 bytes.
                    // A total of 0 publishes nothing.
                    if (total > 0 && (int) (done * 100 / total) != percent) {
                        percent = (int) (done * 100 / total);
                        publishProgress(percent);
                    }
                }
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        if (target != null) {
            target.onDownloadProgress(values[0]);
        } else {
            EventBus.getDefault().post(new DownloadEvent(1, values[0]));
        }
    }

    @Override
    protected void onPostExecute(Boolean ok) {
        if (target != null) {
            if (!ok) {
                // On failure the target first gets UpdateError 3001 through onSuccess, and
                // onDownloadFinished follows in both the success and the failure case.
                target.onSuccess(new UpdateError(3001));
            }
            target.onDownloadFinished(callback, isAllActive);
        } else {
            // The shared downloading flag is cleared before the post, so listeners of the event
            // already see it as false.
            ServerConfig.getInstance().setDownloading(false);
            // renameTo runs only when ok is true, and a failed rename also reports state 3. This
            // final event always carries progress 100.
            EventBus.getDefault().post(new DownloadEvent(ok && file.renameTo(apkFile) ? 2 : 3, 100));
        }
    }
}
