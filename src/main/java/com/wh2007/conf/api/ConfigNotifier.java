package com.wh2007.conf.api;

import app.config.AvDeviceConfig;
import app.config.CameraControlConfig;
import app.config.CameraSettings;
import app.config.IndexedName;
import app.config.RoomInfo;
import app.config.SubtitleStyle;
import app.config.UserInfo;
import app.config.VideoSettings;
import app.config.VolumeSettings;
import com.wh2007.fileshare.FileShareItem;
import com.wh2007.scrshare.mark.MarkMoveInfo;

import java.util.ArrayList;

/**
 * Every overload is chosen at compile time from the static argument types, never from the values.
 * Implementers must supply all of them. With more than one abstract method, this interface cannot
 * be written as a lambda.
 */
public interface ConfigNotifier {
    /**
     * onEvent(1, 2) selects this (int, int) form, while onEvent(1, 2L) selects onEvent(int, long)
     * below. Keep literal suffixes and casts intact when editing call sites.
     */
    void onEvent(int code, int value);
    void onEvent(int code, long id);
    void onEvent(int code, long id, String text, boolean enabled);
    /**
     * An unsuffixed int such as onEvent(5) widens to long and lands here, not in onEvent(short).
     * Reaching the short form needs onEvent((short) 5).
     */
    void onEvent(long id);
    void onEvent(long deviceId, byte mediaType, String name, CameraControlConfig config);
    void onEvent(long id, int value);
    void onEvent(long id, long value);
    void onEvent(long deviceId, long timeStamp, byte mediaType, int first, int second);
    void onEvent(long id, long value, int code);
    void onEvent(long id, long value, int first, int second);
    void onEvent(long id, long value, String text);
    void onEvent(long id, long value, String text, int first, int second);
    void onEvent(long deviceId, long timeStamp, boolean scale, String accessCode, int port, boolean mute, boolean muteMic, boolean muteRecord, int index, String title);
    void onEvent(long roomId, UserInfo userInfo);
    void onEvent(long deviceId, MarkMoveInfo markInfo);
    void onEvent(long id, String text);
    void onEvent(long deviceId, ArrayList<IndexedName> roomDevices, ArrayList<IndexedName> videoDevices, VolumeSettings volumeSettings);
    void onEvent(long deviceId, ArrayList<CameraSettings> cameraList, ArrayList<CameraSettings> ipcamList, VideoSettings videoSettings);
    void onEvent(long deviceId, boolean enabled);
    void onEvent(AvDeviceConfig deviceConfig);
    void onEvent(String first, String second);
    void onEvent(short cmd);
    /**
     * onEvent(5, 1, 2) without a cast widens to onEvent(long, long, int), not to this method. The
     * cmd argument must be cast to short.
     */
    void onEvent(short cmd, int first, int second);
    void onEvent(short cmd, int code, long id, UserInfo userInfo);
    void onEvent(short cmd, int code, long id, RoomInfo roomInfo);
    void onEvent(short cmd, int code, ArrayList<RoomInfo> rooms);
    void onEvent(short cmd, long id);
    void onEvent(short cmd, long id, byte value);
    void onEvent(short cmd, long id, byte first, byte second);
    void onEvent(short cmd, long id, int first, int second);
    void onEvent(short cmd, long id, long value);
    void onEvent(short cmd, long id, long value, String text);
    void onEvent(short cmd, long id, long value, boolean enabled);
    void onEvent(short cmd, long id, UserInfo userInfo);
    void onEvent(short cmd, long id, String text);
    void onEvent(short cmd, SubtitleStyle style);
    void onEvent(short cmd, String text);
    void onEvent(short cmd, ArrayList<FileShareItem> sharedFiles, ArrayList<FileShareItem> downloadFiles);
    void onEvent(short cmd, short first, short second);
    void onEvent(boolean enabled);
    void onChange(int first, int second);
    void onChange(long id);
    void onChange(long id, long value);
    void onChange(short cmd);
    void onChange(short cmd, int first, int second);
    void onChange(short cmd, long id);
    void onChange(short cmd, long id, byte value);
    void onChange(short cmd, long id, int first, int second);
    void onChange(short cmd, long id, long value);
    void onChange(short cmd, long id, long value, String text);
    void onChange(short cmd, long id, long value, boolean enabled);
    void onChange(boolean enabled);
    /**
     * onStart(1, 2) picks this form. A single int argument widens to onStart(long), and
     * onStart(short) needs a cast.
     */
    void onStart(int first, int second);
    void onStart(long id);
    void onStart(short cmd);
    void onStart(short cmd, int first, int second);
    void onStart(short cmd, long id);
    void onStart(short cmd, long id, long value);
    void onStart(boolean enabled);
    void onStop(int first, int second);
    void onStop(long id);
    void onStop(short cmd);
    void onStop(short cmd, long id);
    void onStop(short cmd, long id, long value);
    void onError(int first, int second);
    void onError(long id);
    void onError(short cmd, long id);
    void onFinish(int first, int second);
    void onFinish(long id);
    void onFinish(short cmd, long id);
    void onReset();
    void onReset(int first, int second);
    void onReset(long id);
    void onReset(short cmd, long id);
    void onLoad();
    void onLoad(int first, int second);
    void onLoad(short cmd, long id);
    void onNotify(int first, int second);
    void onNotify(short cmd, long id);
    void onClose();
    void onClose(int first, int second);
    void onInit(int first, int second);
    void onSync();
    void onSync(int first, int second);
    void onRemoved();
    void onRelease();
}
