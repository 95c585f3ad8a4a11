/*
 * Helpers for app self-update and network checks. The shared preference "wh.update.prefs" stores
 * the version name of the current download target. switchUpdateFile records a new target and
 * deletes the old "<name>.apk" from the external cache. installCachedApk looks that name up again
 * and passes "<name>.apk" to installApk, which opens the system installer.
 */
package com.wh2007.common.update;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;

import com.wh2007.common.CommonApplication;
import com.wh2007.common.update.listener.UpdateCallback;
import com.wh2007.open.util.AndroidVersion;

import java.io.File;
import java.io.IOException;

public class UpdateUtils {

    /**
     * 切换当前的更新版本
     *
     * @param context 上下文环境
     * @param verName 更新版本号
     */
    public static void switchUpdateFile(Context context, String verName) {
        // An empty name leaves the stored name and any cached files untouched.
        if (TextUtils.isEmpty(verName)) {
            return;
        }
        SharedPreferences sp = context.getSharedPreferences("wh.update.prefs", Context.MODE_PRIVATE);
        String old = sp.getString("wh.update.prefs.update", "");
        // If the same version is requested again, the method returns early and any download
        // already cached for it is kept.
        if (verName.equals(old)) {
            return;
        }

        // 删除之前已经下载的文件
        File cache = new File(context.getExternalCacheDir(), old + ".apk");
        // Before any name has been stored, old is "", so the path checked is ".apk".
        if (cache.exists()) {
            cache.delete();
        }
        // apply() saves the new name asynchronously, and later reads of the preference in this
        // process see it at once.
        sp.edit().putString("wh.update.prefs.update", verName).apply();

        // This empty file takes the bare version name, without the ".apk" suffix that
        // installCachedApk looks for.
        File cacheNew = new File(context.getExternalCacheDir(), verName);
        if (!cacheNew.exists()) {
            try {
                cacheNew.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * wifi是否连接
     */
    public static boolean isWifiConnected(Context context) {
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connManager == null) {
            return false;
        }

        NetworkInfo info = connManager.getActiveNetworkInfo();
        // This is true only when the active network is connected over Wi-Fi; mobile data returns
        // false.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * 确保外部缓存目录存在
     *
     * @param context 上下文环境
     */
    public static void ensureCacheDir(Context context) {
        File dir = context.getExternalCacheDir();
        // getExternalCacheDir() returns null when external storage is unavailable. In that case
        // the method tries a "cache" directory next to the external files directory.
        if (dir == null) {
            File filesDir = context.getExternalFilesDir("");
            File sdcard = filesDir == null ? null : filesDir.getParentFile();
            if (sdcard != null) {
                dir = new File(sdcard, "cache");
            }
        }
        if (dir != null) {
            // mkdirs() does nothing if the directory already exists, and its result is ignored.
            dir.mkdirs();
        }
    }

    /**
     * 获取当前应用的版本号
     *
     * @param context 上下文环境
     * @return app版本
     */
    @SuppressWarnings("WeakerAccess")
    public static int getVersionCode(Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            return pi.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // -1 marks an unknown version, and isVersionOutdated treats it as older than any
            // positive code.
            return -1;
        }
    }

    /**
     * 若存在已下载的安装包缓存，则安装
     *
     * @param context    上下文环境
     * @param mustUpdate 是否强制升级
     * @param callback   更新回调
     */
    public static void installCachedApk(Context context, boolean mustUpdate,
                                        @Nullable UpdateCallback callback) {
        SharedPreferences sp = context.getSharedPreferences("wh.update.prefs", Context.MODE_PRIVATE);
        String verName = sp.getString("wh.update.prefs.update", "");

        // The file name must be the stored version name plus ".apk"; with nothing stored, only
        // ".apk" is checked.
        File cache = new File(context.getExternalCacheDir(), verName + ".apk");

        if (fileExists(cache)) {
            installApk(context, cache, mustUpdate, callback);
        }
    }

    /**
     * 安装app
     *
     * @param context       上下文环境
     * @param apkFile       apk文件
     * @param mustUpdate    是否强制升级
     * @param updateHandler 更新回调
     */
    public static void installApk(Context context, File apkFile,
                                  boolean mustUpdate, @Nullable UpdateCallback updateHandler) {
        Intent installIntent = new Intent(Intent.ACTION_VIEW);
        Uri data;
        if (!AndroidVersion.isNougatOrAbove()) {
            data = Uri.fromFile(apkFile);
            installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        } else {
            String packageName = context.getPackageName();
            String authority = packageName + ".provider";
            data = FileProvider.getUriForFile(CommonApplication.getInstance(), authority, apkFile);

            // The read grant lets the installer open the content URI. NEW_TASK is set because the
            // context may not be an Activity.
            installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        installIntent.setDataAndType(data, "application/vnd.android.package-archive");
        context.startActivity(installIntent);

        // This runs as soon as the installer is launched, not after installation finishes.
        if (updateHandler != null) {
            updateHandler.onFinished(mustUpdate);
        }

        //针对强制升级，直接退出app到系统安装
        if (mustUpdate) CommonApplication.getInstance().exitApp();
    }

    /**
     * 文件是否存在
     *
     * @param file apk文件
     * @return 存在与否
     */
    public static boolean fileExists(File file) {
        return file.exists();
    }


    /**
     * 比较新版本是否比当前版本高
     *
     * @param versionCode 最新版本code
     * @param context     上下文环境
     * @return 是否更新
     */
    public static boolean isVersionOutdated(Context context, int versionCode) {
        // For example, installed 5 with server 7 returns true, while server -1 always returns
        // false.
        return UpdateUtils.getVersionCode(context) < versionCode && -1 != versionCode;
    }

    /**
     * 是否存在网络
     *
     * @param context 上下文环境
     * @return 布尔值
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connManager == null) {
            return false;
        }

        NetworkInfo info = connManager.getActiveNetworkInfo();
        // Any connected active network counts, whatever its type.
        return info != null && info.isConnected();
    }
}
