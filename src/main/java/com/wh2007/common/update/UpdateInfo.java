package com.wh2007.common.update;

import com.wh2007.common.CommonApplication;

import org.json.JSONObject;

/**
 * The update server's answer, a JSON object: {"versionCode": int, "versionName": "1.2.0",
 * "downloadUrl": "http://host:port/x.apk", "fileSize": bytes, "force": bool, "description": text}.
 * hasUpdate is true when versionCode is above the installed app's.
 */
public class UpdateInfo {
    public boolean hasUpdate;
    public int versionCode;
    public String versionName;
    public String downloadUrl;
    public int fileSize;
    public boolean force;
    public String description;

    public static UpdateInfo parse(String response) throws Exception {
        JSONObject json = new JSONObject(response);
        UpdateInfo info = new UpdateInfo();
        info.versionCode = json.getInt("versionCode");
        info.versionName = json.getString("versionName");
        info.downloadUrl = json.getString("downloadUrl");
        info.fileSize = json.optInt("fileSize");
        info.force = json.optBoolean("force");
        info.description = json.optString("description");
        info.hasUpdate = UpdateUtils.isVersionOutdated(CommonApplication.getInstance(), info.versionCode);
        return info;
    }
}
