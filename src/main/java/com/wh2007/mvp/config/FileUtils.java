/*
 * Picks a storage root, builds paths under it, and checks or creates them. The root is external
 * storage when it is mounted and the app's internal files directory otherwise, so the same
 * relative path can land in two places depending on mount state.
 */
package com.wh2007.mvp.config;

import android.os.Environment;

import com.wh2007.mvp.app.App;

import java.io.File;

public class FileUtils {
    /**
     * 获取外部存储根目录，未挂载时使用应用的 files 目录
     */
    public static String getStorageRoot() {
        File file;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            file = Environment.getExternalStorageDirectory();
        } else {
            file = App.context.getFilesDir();
        }

        return file == null ? null : file.toString();
    }

    public static boolean pathExists(final String path) {
        // A null path makes the File constructor throw, and the catch turns that into false.
        try {
            File file = new File(path);
            return file.exists();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static boolean createDirectory(final String path) {
        try {
            File file = new File(path);
            if (!file.exists()) {
                // mkdirs also creates any missing parent directories and returns false if it
                // cannot make them all.
                return file.mkdirs();
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static String buildPath(String path, String folderName) {
        String rootPath = getStorageRoot();
        if (null == rootPath || rootPath.isEmpty()) {
            return null;
        }

        // Example: root "/storage/emulated/0" with path "app" and folder "logs" gives
        // "/storage/emulated/0/app/logs". Nothing is created on disk.
        if (rootPath.charAt(rootPath.length() - 1) != '/') {
            rootPath += "/";
        }

        return rootPath + path + "/" + folderName;
    }
}
