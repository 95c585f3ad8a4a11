/*
 * Contract for downloading an update into a file, reporting through a target and a callback.
 */
package com.wh2007.common.update.listener;

import android.support.annotation.Keep;

import java.io.File;

/**
 * 下载器，实现该接口，在实现类中做下载处理
 */
@Keep
public interface Downloader {
    void startDownload(final UpdateTarget target, String dirName, File file, int optVco, final UpdateCallback callback, boolean forceUpgrade);
}
