/*
 * Callbacks that open a download display, update it with a percentage and handle the end of the
 * download.
 */
package com.wh2007.common.update.listener;

import android.support.annotation.Keep;

/**
 * 下载进度监听
 */
@Keep
public interface UpdateProgressListener {
    void showDownloadDialog();

    /**
     * @param progress percent, 0..100
     */
    void onDownloadProgress(int progress);

    void onDownloadFinished(UpdateCallback callback, boolean isAllActive);
}
