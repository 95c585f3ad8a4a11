/*
 * Runs the in-app update flow: it checks the network for a newer version, sees whether that
 * version's package is already cached, and then shows an update dialog, downloads silently or
 * installs. There are two entry points. checkAndFetch drives the flow through an UpdateCallback
 * and ends in startUpdate, while fetchInfoWithCallback reports status codes to an
 * UpdateCheckListener through checkDownloadState. An UpdateFetcher running in an AsyncTask calls
 * back into this object, which keeps the parsed UpdateInfo and any UpdateError in fields that
 * later steps read. Dialogs, downloading, installing and failure handling are pluggable
 * collaborators, with private nested defaults set in the constructor.
 */
package com.wh2007.common.update;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.text.method.ScrollingMovementMethod;
import android.widget.TextView;

import com.wh2007.common.R;
import com.wh2007.common.ui.BaseActivity;
import com.wh2007.common.update.listener.Downloader;
import com.wh2007.common.update.listener.UpdateCallback;
import com.wh2007.common.update.listener.UpdateCheckListener;
import com.wh2007.common.update.listener.UpdateDispatcher;
import com.wh2007.common.update.listener.UpdateErrorListener;
import com.wh2007.common.update.listener.UpdateFetchListener;
import com.wh2007.common.update.listener.UpdateHandler;
import com.wh2007.common.update.listener.UpdateProgressListener;
import com.wh2007.common.update.listener.UpdateResolver;
import com.wh2007.common.update.listener.UpdateStateListener;
import com.wh2007.common.update.listener.UpdateTarget;
import com.wh2007.common.update.listener.TaskListener;
import com.wh2007.mvp.app.AppActivityManager;
import com.wh2007.mvp.config.Dialogs;
import com.wh2007.mvp.config.PrefsUtils;
import com.wh2007.oem.OemConfig;
import com.wh2007.open.AppContext;
import com.wh2007.open.util.LogUtil;

import java.io.File;

/**
 * One instance serves as the parse and error sink for UpdateFetcher, as the state listener for the
 * update dialog and as the download target, so it carries one update check from fetch to install.
 */
public class UpdateAgent implements UpdateErrorListener, UpdateStateListener, UpdateTarget {

    /**
     * Semicolon-separated host list; UpdateFetcher requests this path from each host.
     */
    private String hosts;
    private String path;
    private Context context;
    private UpdateInfo updateInfo;
    private UpdateDispatcher failureListener;
    private UpdateProgressListener progressListener;
    /**
     * When true, a waiting dialog is shown around the check and failures always reach
     * failureListener; when false, a WiFi connection allows a silent download.
     */
    private boolean showLoading = false;

    private Downloader downloader;

    /**
     * Written only by onSuccess; startUpdate, checkDownloadState and onDownloadFinished all treat
     * a non-null value as failure, so it stays in effect until onSuccess is called again.
     */
    private UpdateError error = null;
    private UpdateResolver infoParser = new UpdateInfoParserImpl();

    private TaskListener loadingIndicator;

    private UpdateHandler installListener;
    /**
     * The download is written to tempFile and renamed to apkFile when it finishes, both in the
     * external cache directory and named after the version, so an existing apkFile means the
     * package is complete.
     */
    private File tempFile;
    private File apkFile;
    /**
     * Set when a download starts without asking the user; it hides the progress dialog, replaces
     * the automatic install with the update dialog, and lets notifyFailure skip failure handling
     * when no loading UI is shown.
     */
    private boolean silentDownload = false;
    /**
     * Copied from the dialog choice in onStateChanged and passed on to the install and failure
     * handlers.
     */
    private boolean forceUpdate = false;

    public UpdateAgent(Context context, String hosts, String path, boolean showLoading) {
        // Keeps only the application context; dialogs look up the current activity at the moment
        // they are shown.
        this.context = context.getApplicationContext();
        this.hosts = hosts;
        this.path = path;
        this.showLoading = showLoading;
        // Installs the default collaborators, which the setters below can replace after
        // construction.
        loadingIndicator = new WaitingDialogIndicator();
        downloader = new UpdateDownloaderImpl(this.context);
        installListener = new UpdateDialogHandler();
        failureListener = new UpdateFailureHandler();
        progressListener = new DownloadDialogListener();
    }

    public void onFetchStarted(UpdateFetchListener callback) {
    }

    /**
     * Runs the multi-host fetch off the main thread. The fetcher itself calls startUpdate once a
     * host answers or all hosts fail, so onPostExecute has nothing to do.
     */
    void fetchInfoAsync(final UpdateCallback callback, final boolean isMainActive) {
        final UpdateFetcher fetcher = new UpdateFetcher();
        new AsyncTask<String, Void, Void>() {
            @Override
            protected Void doInBackground(String... params) {
                fetcher.fetchFromHostsParallel(UpdateAgent.this, hosts, path, callback, isMainActive);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {}

        }.execute();
    }

    // 升级处理
    void startUpdate(UpdateCallback callback, boolean isAllActive) {
        // loadingIndicator.onStart dismisses the waiting dialog that onFinish showed, and each
        // exit below calls it before reporting.
        if (error != null) {
            if (showLoading)
                loadingIndicator.onStart();
            notifyFailure(error, callback, isAllActive);
            return;
        }
        // Checks run in order: a recorded fetch error wins over missing info (2001), which wins
        // over no update (1002).
        UpdateInfo info = getInfo();
        if (info == null) {
            if (showLoading)
                loadingIndicator.onStart();
            notifyFailure(new UpdateError(2001), callback, isAllActive);
            return;
        }
        if (!updateInfo.hasUpdate) {
            if (showLoading)
                loadingIndicator.onStart();
            notifyFailure(new UpdateError(1002), callback, isAllActive);
            return;
        }

        // Prepares the cache directory and the version-specific file names before testing whether
        // this version's apk was already downloaded.
        UpdateUtils.ensureCacheDir(context);
        UpdateUtils.switchUpdateFile(context, updateInfo.versionName);
        tempFile = new File(context.getExternalCacheDir(), info.versionName + ".tmp");
        apkFile = new File(context.getExternalCacheDir(), info.versionName + ".apk");

        // There are three outcomes: a cached apk goes to the dialog with findCache true, no
        // loading UI on WiFi downloads silently, and otherwise the dialog offers a download.
        if (UpdateUtils.fileExists(apkFile)) {
            if (showLoading)
                loadingIndicator.onStart();
            notifyUpdateReady(true, callback, isAllActive);
        } else if (!showLoading && UpdateUtils.isWifiConnected(context)) {
            silentDownload = true;
            startDownload(callback, isAllActive);
        } else {
            if (showLoading)
                loadingIndicator.onStart();
            notifyUpdateReady(false, callback, isAllActive);
        }
    }

    // 通知是否要下载界面
    void notifyUpdateReady(boolean findCache, UpdateCallback callback, boolean isAllActive) {
        // Hands off to the UpdateHandler, which by default shows the update dialog and calls
        // onStateChanged if the user accepts.
        if (installListener == null)
            return;
        installListener.handleResult(this, findCache, callback, isAllActive);
    }

    void startDownload(UpdateCallback callback, boolean isAllActive) {
        if (downloader == null)
            return;
        // Uses tempFile and updateInfo as set by startUpdate or checkDownloadState, so one of them
        // must have run first.
        downloader.startDownload(this, updateInfo.downloadUrl, tempFile, updateInfo.fileSize, callback, isAllActive);
    }

    void installApk(UpdateCallback callback, boolean isAllActive) {
        // Installs apkFile with the forceUpdate value last stored by onStateChanged, which is
        // false until then.
        UpdateUtils.installApk(context, apkFile, forceUpdate, callback);
    }

    void notifyFailure(UpdateError error, UpdateCallback callback, boolean isAllActive) {
        if (failureListener == null)
            return;
        // 非下载错误或静默下载时，无加载界面则直接取消
        if (!error.isDownloadError() || silentDownload) {
            if (!showLoading) {
                callback.onProceed();
                return;
            }
        }
        failureListener.onDispatch(error, callback, isAllActive, forceUpdate);
    }

    // 带主界面检查更新
    public void checkAndFetch(final UpdateCallback callback, boolean isMainActive) {
        // loadingIndicator.onFinish shows the waiting dialog, but only when loading UI is wanted
        // and the main screen is active.
        if (showLoading && isMainActive)
            loadingIndicator.onFinish();
        if (!UpdateUtils.isNetworkConnected(context)) {
            if (showLoading)
                loadingIndicator.onStart();
            // With no connection, 2003 is reported without starting the fetcher.
            notifyFailure(new UpdateError(2003), callback, isMainActive);
            return;
        }
        fetchInfoAsync(callback, isMainActive);
    }

    public void setOnDownloadListener(UpdateProgressListener listener) {
        progressListener = listener;
    }

    public void setOnFailureListener(UpdateDispatcher listener) {
        failureListener = listener;
    }

    @Override
    public UpdateInfo getInfo() {
        return updateInfo;
    }

    public void setInfoParser(UpdateResolver parser) {
        infoParser = parser;
    }

    // 有界面检查更新
    public void fetchInfoWithCallback(final UpdateCheckListener callback) {
        // Same checks as checkAndFetch, but the waiting dialog does not depend on the main screen
        // and the result goes to an UpdateCheckListener.
        if (showLoading)
            loadingIndicator.onFinish();
        if (!UpdateUtils.isNetworkConnected(context)) {
            if (showLoading)
                loadingIndicator.onStart();
            callback.onCheckResult(new UpdateError(2003));
            return;
        }
        fetchInfoInBackground(callback);
    }

    /**
     * Uses fetchFromHosts, which ends in checkDownloadState instead of startUpdate; the anonymous
     * task holds this agent, hence the lint suppression.
     */
    @SuppressLint("StaticFieldLeak")
    void fetchInfoInBackground(final UpdateCheckListener callback) {
        final UpdateFetcher fetcher = new UpdateFetcher();
        new AsyncTask<String, Void, Void>() {
            @Override
            protected Void doInBackground(String... params) {
                fetcher.fetchFromHosts(UpdateAgent.this, hosts, path, callback);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {}

        }.execute();
    }

    // 有界面检查更新后处理升级的检查结果
    void checkDownloadState(UpdateCheckListener listener) {
        // Mirrors startUpdate but reports a code instead of acting. Errors go to onCheckResult;
        // onProgress then gets 4 when there is no update, 1 when the apk is cached, 3 when a
        // silent WiFi download applies and 2 otherwise.
        if (error != null) {
            if (showLoading)
                loadingIndicator.onStart();
            listener.onCheckResult(error);
            return;
        }
        UpdateInfo info = getInfo();
        if (info == null) {
            if (showLoading)
                loadingIndicator.onStart();
            listener.onCheckResult(new UpdateError(2001));
            return;
        }
        if (!info.hasUpdate) {
            if (showLoading)
                loadingIndicator.onStart();
            listener.onProgress(updateInfo, 4);
            return;
        }

        UpdateUtils.ensureCacheDir(context);
        UpdateUtils.switchUpdateFile(context, info.versionName);
        tempFile = new File(context.getExternalCacheDir(), info.versionName + ".tmp");
        apkFile = new File(context.getExternalCacheDir(), info.versionName + ".apk");

        if (UpdateUtils.fileExists(apkFile)) {
            if (showLoading)
                loadingIndicator.onStart();
            listener.onProgress(updateInfo, 1);
        } else if (!showLoading && UpdateUtils.isWifiConnected(context)) {
            // Only marks the download as silent; starting it is left to the listener.
            silentDownload = true;
            listener.onProgress(updateInfo, 3);
        } else {
            if (showLoading)
                loadingIndicator.onStart();
            listener.onProgress(updateInfo, 2);
        }
    }

    public void setDownloader(Downloader downloader) {
        this.downloader = downloader;
    }

    public void setInstallListener(UpdateHandler listener) {
        installListener = listener;
    }

    /**
     * Called by UpdateFetcher with the response body of the first host that answers. It parses the
     * body into updateInfo, and a parse failure records error 2006 instead.
     */
    @Override
    public void onError(String response) {
        try {
            updateInfo = infoParser.resolve(response);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.error("update", e.toString());
            onSuccess(new UpdateError(2006));
        }
    }

    /**
     * Records the fetch outcome; UpdateFetcher passes 2004 when no host answered.
     */
    @Override
    public void onSuccess(UpdateError error) {
        this.error = error;
    }

    // 用户点击升级按钮回调
    @Override
    public void onStateChanged(boolean forceUpdate, UpdateCallback callback, boolean isAllActive) {
        // Runs when the user accepts the dialog. The apk path is rebuilt from updateInfo, so a
        // cached file installs at once and anything else is downloaded.
        this.forceUpdate = forceUpdate;
        apkFile = new File(context.getExternalCacheDir(), updateInfo.versionName + ".apk");
        if (UpdateUtils.fileExists(apkFile))
            installApk(callback, isAllActive);
        else
            startDownload(callback, isAllActive);
    }

    // 显示下载界面
    @Override
    public void showDownloadDialog() {
        // Silent downloads show no progress dialog and no progress updates.
        if (silentDownload)
            return;
        if (progressListener == null)
            return;
        progressListener.showDownloadDialog();
    }

    // 下载进度回调
    @Override
    public void onDownloadProgress(int progress) {
        if (silentDownload)
            return;
        if (progressListener == null)
            return;
        progressListener.onDownloadProgress(progress);
    }

    // 下载完成回调
    @Override
    public void onDownloadFinished(UpdateCallback callback, boolean isAllActive) {
        // Closes the progress dialog first, then either dispatches the recorded error or promotes
        // the temp file to the apk.
        if (!silentDownload)
            progressListener.onDownloadFinished(callback, isAllActive);
        if (error != null)
            failureListener.onDispatch(error, callback, isAllActive, forceUpdate);
        else {
            // Renaming marks the download complete, because startUpdate and checkDownloadState
            // treat an existing apkFile as cached.
            tempFile.renameTo(apkFile);
            // A foreground download installs at once; a silent one re-enters notifyUpdateReady
            // with findCache true so the user is asked to install.
            if (!silentDownload)
                installApk(callback, isAllActive);
            else
                notifyUpdateReady(true, callback, isAllActive);
        }
    }

    /**
     * Default parser, which delegates to UpdateInfo.parse; setInfoParser can replace it.
     */
    private static class UpdateInfoParserImpl implements UpdateResolver {
        @Override
        public UpdateInfo resolve(String response) throws Exception {
            return UpdateInfo.parse(response);
        }
    }

    /**
     * Default progress UI: a horizontal, non-cancelable dialog on whatever activity is current
     * when the download starts.
     */
    private static class DownloadDialogListener implements UpdateProgressListener {
        private ProgressDialog progressDialog;
        private Activity activity;

        @Override
        public void showDownloadDialog() {
            activity = AppActivityManager.getInstance().getCurrentActivity();
            // Without a usable activity no dialog is created, and later progress calls are
            // ignored.
            if (activity == null || activity.isFinishing()) {
                return;
            }
            progressDialog = new ProgressDialog(activity);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setMessage(AppContext.getString(R.string.update_agent_update_downloading));
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        public void onDownloadProgress(int progress) {
            if (progressDialog == null || activity.isFinishing()) {
                return;
            }
            progressDialog.setProgress(progress);
        }

        @Override
        public void onDownloadFinished(UpdateCallback callback, boolean isAllActive) {
            // Drops the activity reference together with the dialog so neither is held after the
            // download.
            if (progressDialog != null) {
                progressDialog.dismiss();
                activity = null;
                progressDialog = null;
            }
        }
    }

    /**
     * Default UpdateHandler, which chooses between the update dialog and a no-dialog OEM path.
     */
    private static class UpdateDialogHandler implements UpdateHandler {
        @Override
        public void handleResult(UpdateStateListener listener, boolean cached, UpdateCallback callback,
                                 boolean isAllActive) {
            Activity activity = AppActivityManager.getInstance().getCurrentActivity();
            // Stops only when the current activity is a finishing BaseActivity. A null activity
            // still reaches showUpdateDialog, which then shows no dialog.
            if (activity != null && activity instanceof BaseActivity) {
                if (activity.isFinishing()) {
                    return;
                }
            }
            UpdateInfo info = listener.getInfo();

            // OEM builds never show the dialog: a forced update reports onCancel and an optional
            // one reports onProceed.
            if (!OemConfig.isOem()) {
                showUpdateDialog(listener, cached, activity, info, callback, isAllActive);
            } else {
                if (info.force) { // 静默强制升级
                    if (callback != null)
                        callback.onCancel();
                } else {
                    if (callback != null)
                        callback.onProceed();
                }
            }
        }
    }

    /**
     * Waiting dialog for the check. onFinish shows it on the current activity and onStart
     * dismisses it; onStart does nothing when no dialog is showing, so every exit path can call it
     * unconditionally.
     */
    private static class WaitingDialogIndicator implements TaskListener {
        private ProgressDialog progressDialog;
        private Activity activity;

        @Override
        public void onFinish() {
            activity = AppActivityManager.getInstance().getCurrentActivity();
            if (activity == null || activity.isFinishing()) {
                return;
            }
            progressDialog = Dialogs.createProgressDialog(activity,
                    AppContext.getString(R.string.update_agent_update_waiting));
            progressDialog.show();
        }

        @Override
        public void onStart() {
            if (progressDialog != null) {
                // Dismissal is skipped for a finishing activity, but the references are still
                // dropped.
                if (!activity.isFinishing())
                    progressDialog.dismiss();
                activity = null;
                progressDialog = null;
            }
        }
    }

    /**
     * Default failure handling, which acts only while the current activity is a BaseActivity.
     */
    private static class UpdateFailureHandler implements UpdateDispatcher {
        @Override
        public void onDispatch(UpdateError error, UpdateCallback callback, boolean isAllActive, boolean forceUpdate) {
            Activity activity = AppActivityManager.getInstance().getCurrentActivity();
            if (activity != null && activity instanceof BaseActivity) {
                // The error text is shown only when isAllActive is true, while the callback is
                // notified either way.
                if (isAllActive) {
                    ((BaseActivity) activity).showError(error.toString());
                }
                if (callback != null) {
                    // Codes from 3001 up go to onUpdateError with the force flag; lower codes such
                    // as 2003 or 2004 go to onRetry.
                    if (error.mCode >= 3001) {
                        callback.onUpdateError(error.mCode, forceUpdate);
                    } else {
                        callback.onRetry(error.mCode);
                    }
                }
            }
        }
    }

    /**
     * Starts a new DownloadTask for each request, which reports back to the given UpdateTarget.
     */
    private static class UpdateDownloaderImpl implements Downloader {
        final Context context;

        public UpdateDownloaderImpl(Context context) {
            this.context = context;
        }

        @Override
        public void startDownload(UpdateTarget listener, String apkUrl,
                                  File tempFile, int size, UpdateCallback callback, boolean isAllActive) {
            new DownloadTask(listener, context, apkUrl, tempFile, size, callback, isAllActive).execute();
        }
    }

    /**
     * Button handler for the update dialog, carrying the force flag and the callback chosen when
     * the dialog was built.
     */
    private static class UpdateDialogClickListener implements DialogInterface.OnClickListener {
        private final UpdateStateListener stateListener;
        private final boolean dismissOnClick;
        private final boolean force;
        private final UpdateCallback callback;
        private final boolean isAllActive;

        public UpdateDialogClickListener(UpdateStateListener stateListener, boolean dismissOnClick,
                                         boolean force, UpdateCallback callback, boolean isAllActive) {
            this.stateListener = stateListener;
            this.dismissOnClick = dismissOnClick;
            this.force = force;
            this.callback = callback;
            this.isAllActive = isAllActive;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case DialogInterface.BUTTON_NEGATIVE:
                    // "Later" stores the dismissal time under "last_dis_time" and lets the caller
                    // continue.
                    PrefsUtils.putLong("last_dis_time", System.currentTimeMillis());
                    if (callback != null)
                        callback.onProceed();
                    break;
                case DialogInterface.BUTTON_POSITIVE:
                    // "Update" starts the install or download through onStateChanged, then reports
                    // onCancel to the caller.
                    stateListener.onStateChanged(force, callback, isAllActive);
                    if (callback != null)
                        callback.onCancel();
                    break;
            }

            if (dismissOnClick) {
                dialog.dismiss();
            }
        }
    }

    /**
     * Builds the dialog text in this order: forced notice, already-downloaded notice, version,
     * size, then the description if there is one.
     */
    private static void showUpdateDialog(UpdateStateListener stateListener, boolean hasCache,
                                         Context context, UpdateInfo updateInfo, UpdateCallback callback, boolean isAllActive) {
        StringBuilder message = new StringBuilder();
        final String fileSize = Formatter.formatShortFileSize(context, updateInfo.fileSize);
        if (updateInfo.force) {
            message.append(AppContext.getString(R.string.update_agent_force));
            message.append("\n\n");
        }
        if (hasCache) {
            message.append(AppContext.getString(R.string.update_agent_already_download));
            message.append("\n\n");
        }
        message.append(AppContext.getString(R.string.update_agent_new));
        message.append(updateInfo.versionName).append("\n");
        message.append(AppContext.getString(R.string.update_agent_size)).append(fileSize);
        if (!TextUtils.isEmpty(updateInfo.description)) {
            message.append("\n\n").append(AppContext.getString(R.string.update_agent_desc));
            // Turns literal backslash-n sequences in the server text into real line breaks.
            message.append("\n").append(updateInfo.description.replace("\\n", "\n"));
        }
        // A null context means no activity was found, so no dialog is shown.
        if (context == null)
            return;
        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle(AppContext.getString(R.string.update_agent_title));
        alertDialog.setCancelable(false);
        alertDialog.setCanceledOnTouchOutside(false);
        // Sizes are in dp: at density 2.0 the text is capped at 500 px tall and padded 50, 30, 50
        // and 0 px.
        float density = context.getResources().getDisplayMetrics().density;
        TextView textView = new TextView(context);
        textView.setMovementMethod(new ScrollingMovementMethod());
        textView.setVerticalScrollBarEnabled(true);
        textView.setTextSize(14);
        textView.setMaxHeight((int) (250 * density));
        alertDialog.setView(textView, (int) (25 * density), (int) (15 * density), (int) (25 * density), 0);
        textView.setText(message.toString());
        UpdateDialogClickListener clickListener = new UpdateDialogClickListener(
                stateListener, true, updateInfo.force, callback, isAllActive);
        // A forced update gets only the positive button, so it cannot be put off. Otherwise that
        // button reads install or update depending on hasCache, with a later button beside it.
        if (updateInfo.force) {
            alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, AppContext.getString(R.string.update_agent_enter), clickListener);
        } else {
            alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, AppContext.getString(hasCache ?
                    R.string.update_agent_install_now : R.string.update_agent_update_now), clickListener);
            alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, AppContext.getString(R.string.update_agent_update_later), clickListener);
        }
        alertDialog.show();
    }
}
