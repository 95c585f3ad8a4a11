/*
 * Declares the callbacks an implementer receives for connection, login, room and user events,
 * privileges, speech, media devices and layouts, screen marks, subtitles and shared files. Each
 * returns void and carries only raw ids, codes and data objects such as UserInfo, RoomInfo and
 * FileShareItem lists. Many start with a short cmd, and every name ending in Result except
 * onOpResult takes one.
 */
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
 * One method per engine callback, called by the ConfManager.notify* dispatchers. The two
 * onFileResult overloads are chosen at compile time from the static argument types. Implementers
 * must supply all of them. With more than one abstract method, this interface cannot
 * be written as a lambda.
 */
public interface ConfigNotifier {
    void onPrivilegeChanged(int code, int value);
    void onUserPrivilegeChanged(int code, long id);
    void onUserCancelled(int code, long id, String text, boolean enabled);
    void onServerTime(long id);
    /**
     * mediaType is a byte, so an int literal needs a (byte) cast when calling this or
     * onVideoSettingChanged.
     */
    void onVAInfo(long deviceId, byte mediaType, String name, CameraControlConfig config);
    void onUserMoved(long id, int value);
    void onSpeedUpdate(long id, long value);
    void onVideoSettingChanged(long deviceId, long timeStamp, byte mediaType, int first, int second);
    void onUserVideoChanged(long id, long value, int code);
    void onTypeValueChanged(long id, long value, int first, int second);
    void onInvitedOut(long id, long value, String text);
    void onCountDown(long id, long value, String text, int first, int second);
    /**
     * Ten positional parameters including three adjacent mute booleans; swapping any two of them
     * still compiles, so match the order exactly.
     */
    void onChatReceived(long deviceId, long timeStamp, boolean scale, String accessCode, int port, boolean mute, boolean muteMic, boolean muteRecord, int index, String title);
    void onUserInfo(long roomId, UserInfo userInfo);
    void onMarkMoved(long deviceId, MarkMoveInfo markInfo);
    void onMessageReceived(long id, String text);
    /**
     * Device lists come as IndexedName lists with one VolumeSettings; the video variant below
     * pairs two CameraSettings lists with one VideoSettings.
     */
    void onLayoutInfo(long deviceId, ArrayList<IndexedName> roomDevices, ArrayList<IndexedName> videoDevices, VolumeSettings volumeSettings);
    void onVideoLayoutInfo(long deviceId, ArrayList<CameraSettings> cameraList, ArrayList<CameraSettings> ipcamList, VideoSettings videoSettings);
    void onGrantChanged(long deviceId, boolean enabled);
    void onConfigInfo(AvDeviceConfig deviceConfig);
    void onNowNameChanged(String first, String second);
    /**
     * Java does not narrow an int constant to short in a method call, so a literal cmd needs an
     * explicit (short) cast here and in every other short-cmd callback.
     */
    void onErrorCode(short cmd);
    void onCameraChanged(short cmd, int first, int second);
    void onUserJoinedRoom(short cmd, int code, long id, UserInfo userInfo);
    void onRoomEvent(short cmd, int code, long id, RoomInfo roomInfo);
    /**
     * The room list arrives whole, as one ArrayList of RoomInfo, rather than one call per room.
     */
    void onRoomListUpdate(short cmd, int code, ArrayList<RoomInfo> rooms);
    void onCountDeleted(short cmd, long id);
    /**
     * The byte parameters here and in onDeviceStateResult and onIndexChanged need a (byte) cast
     * for int literals.
     */
    void onVideoIndexResult(short cmd, long id, byte value);
    void onDeviceStateResult(short cmd, long id, byte first, byte second);
    void onUserStatusChanged(short cmd, long id, int first, int second);
    void onSpeakerResult(short cmd, long id, long value);
    void onDestinationMessageResult(short cmd, long id, long value, String text);
    void onGrantResult(short cmd, long id, long value, boolean enabled);
    void onUserLeftRoom(short cmd, long id, UserInfo userInfo);
    void onUserRenamed(short cmd, long id, String text);
    void onSubtitleStateEvent(short cmd, SubtitleStyle style);
    void onSubtitleInput(short cmd, String text);
    /**
     * Both lists have the element type that ConfigApi.getFileShares and getDownloadFiles return,
     * so one call can replace both views.
     */
    void onFileListUpdated(short cmd, ArrayList<FileShareItem> sharedFiles, ArrayList<FileShareItem> downloadFiles);
    /**
     * All three arguments are shorts, so each int literal needs its own cast.
     */
    void onConnectionChanged(short cmd, short first, short second);
    void onSessionStopped(boolean enabled);
    void onFrameChanged(int first, int second);
    void onOperationChanged(long id);
    void onTimeUpdate(long id, long value);
    void onPasswordChanged(short cmd);
    void onPrivilegeResult(short cmd, int first, int second);
    /**
     * Two arguments select this overload, four select the one below.
     */
    void onFileResult(short cmd, long id);
    void onIndexChanged(short cmd, long id, byte value);
    void onUserInfoUpdated(short cmd, long id, int first, int second);
    void onCancelSpeakResult(short cmd, long id, long value);
    void onFileResult(short cmd, long id, long value, String text);
    void onAnswer(short cmd, long id, long value, boolean enabled);
    void onForceModeChanged(boolean enabled);
    void onPrivilegeUpdate(int first, int second);
    void onOperatorLeft(long id);
    void onBanned(short cmd);
    void onLayoutResult(short cmd, int first, int second);
    void onFileStateResult(short cmd, long id);
    void onDestinationResult(short cmd, long id, long value);
    void onLockChanged(boolean enabled);
    void onMediaPrivilege(int first, int second);
    void onRoomClosed(long id);
    void onLoginResult(short cmd);
    void onMeetingResult(short cmd, long id);
    void onOperationResult(short cmd, long id, long value);
    void onSyncStateChanged(int first, int second);
    void onOpResult(long id);
    void onRoleResult(short cmd, long id);
    void onScreenChanged(int first, int second);
    /**
     * The only member not named with on, yet declared like the rest as a void callback taking one
     * id.
     */
    void sendUserStatus(long id);
    void onUserResult(short cmd, long id);
    /**
     * This and the other no-argument callbacks, such as onReconnecting and onRoomDeleted, carry no
     * id or code with them.
     */
    void onLeaveRequest();
    void onPrivilegeFlagChanged(int first, int second);
    void onHostChanged(long id);
    void onAudioResult(short cmd, long id);
    void onReconnecting();
    void onNetworkStateChanged(int first, int second);
    void onMediaResult(short cmd, long id);
    void onLevelChanged(int first, int second);
    void onVideoResult(short cmd, long id);
    void onFocusReleased();
    void onQualityChanged(int first, int second);
    void onSizeChanged(int first, int second);
    void onReconnected();
    void onMuteChanged(int first, int second);
    void onPause2();
    void onRoomDeleted();
}
