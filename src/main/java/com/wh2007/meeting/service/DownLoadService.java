/*
 * Starts one DownloadTask for each start request, passing it the "url", "versionName" and
 * "fileSize" extras; fileSize falls back to 0 when absent. A null intent, as on a sticky restart,
 * starts nothing. Binding is not supported.
 */
package com.wh2007.meeting.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.wh2007.common.CommonApplication;
import com.wh2007.common.update.DownloadTask;

public class DownLoadService extends Service {
    public DownLoadService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String downloadUrl = intent.getStringExtra("url");
            String versionName = intent.getStringExtra("versionName");
            int fileSize = intent.getIntExtra("fileSize", 0);
            DownloadTask downloadTask = new DownloadTask(CommonApplication.getInstance(), downloadUrl, versionName, fileSize);
            downloadTask.execute();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
