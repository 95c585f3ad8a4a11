package com.wh2007.common.update;

import android.content.Context;

import com.wh2007.common.update.listener.UpdateCallback;
import com.wh2007.common.update.listener.UpdateCheckListener;

/**
 * Where the update information lives: the update hosts (host:port;host:port, from the app-server
 * directory's "updatesrv" entry) and UPDATE_PATH on each of them.
 */
public class ServerConfig {
    public static final String UPDATE_PATH = "/Open/Update/android/";

    private static final ServerConfig instance = new ServerConfig();

    private String updateServerAddress = "";
    private String host;
    private boolean downloading = false;

    public static ServerConfig getInstance() {
        return instance;
    }

    public void setUpdateServerAddress(String hostList) {
        updateServerAddress = hostList;
    }

    /**
     * The update host ("http://host:port") that answered last.
     */
    public void saveHost(String host) {
        this.host = host;
    }

    public boolean isDownloading() {
        return downloading;
    }

    public void setDownloading(boolean downloading) {
        this.downloading = downloading;
    }

    /**
     * Check before login: offers (or silently fetches) a newer version, then calls back.
     */
    public static void checkUpdate(Context context, UpdateCallback callback, boolean showLoading) {
        new UpdateAgent(context, instance.updateServerAddress, UPDATE_PATH, showLoading).checkAndFetch(callback, true);
    }

    /**
     * Check from the settings screen: reports the state of the newest version.
     */
    public static void checkUpdate(Context context, UpdateCheckListener listener) {
        new UpdateAgent(context, instance.updateServerAddress, UPDATE_PATH, false).fetchInfoWithCallback(listener);
    }

    /**
     * Installs the downloaded APK of the current update version.
     */
    public static void installUpdate(Context context, String downloadUrl, UpdateCallback callback) {
        UpdateUtils.installCachedApk(context, false, callback);
    }
}
