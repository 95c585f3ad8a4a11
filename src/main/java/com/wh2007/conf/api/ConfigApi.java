/*
 * Declares, with no implementation, the calls one engine object offers its callers, grouped by the
 * types they pass: room and user data as RoomInfo and UserInfo, per-user devices returning a
 * FrameBuffer, audio control, cameras described by CameraConfig, screen sharing with an Activity,
 * Intent, ScrShareAdapter and MarkMoveInfo, and shared files as FileShareItem lists keyed by a
 * long file id. Every method is implicitly abstract, so an implementing class must supply all of
 * them, and the interface itself fixes no call order.
 */
package com.wh2007.conf.api;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;

import app.config.RoomInfo;
import app.config.UserInfo;
import com.wh2007.fileshare.FileShareItem;
import com.wh2007.hardware.camera.CameraConfig;
import com.wh2007.media.buffer.FrameBuffer;
import com.wh2007.media.codec.MediaEventListener;
import com.wh2007.scrshare.adapter.ScrShareAdapter;
import com.wh2007.scrshare.mark.MarkMoveInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public interface ConfigApi {
    public void startTimers();

    public void stopAll();

    /**
     * Both this and connect take a host and port; this one adds a name and password, connect a
     * nickname and an int code, and each returns an int whose meaning the implementation sets.
     */
    public int connectAccount(String name, String password, String host, int port);

    public int connect(String nickName, int inviteCode, String host, int port);

    public int getCount();

    public void syncNow();

    public void setStringAt(int roomId, String password);

    public void leaveRoom();

    public long getRoomId();

    public RoomInfo getRoomInfo();

    public long getConfId();

    public long getLocalUserId();

    public String getName();

    public String getNickName();

    public String getPassword();

    public ArrayList<UserInfo> getUserList();

    public UserInfo getUser(long userId);

    /**
     * The keys are boxed Long values, so a lookup with a long autoboxes and matches, while an
     * Integer key never matches.
     */
    public HashMap<Long, String> getWaitingUsers();

    public int queryList(boolean accept, ArrayList<Long> ids, int count);

    public boolean hasItem(long userId);

    public boolean isSpeaker(long userId);

    public long getSpeakerId();

    public void applySpeech();

    public int getCountOf(long userId);

    public int cancelSpeech(long userId);

    public int getIdOf(String password);

    public int updateUser(long userId, String name, String nickName, String password);

    public boolean setName(long userId, String privilege);

    public int setRoomType(int type);

    public int switchViewMode(boolean next);

    public void sendHeartbeat();

    public void refresh();

    public void requestHost();

    public void close();

    public void stopCountdown();

    /**
     * Ten positional parameters with several booleans side by side: swapping two of them still
     * compiles, so check the order against the implementation when calling.
     */
    public int queryFull(boolean label, String what, int what1, boolean orderBy, boolean desc,
            boolean database, int kind, String userName, long number, ArrayList<Long> array);

    public void setMediaListener(MediaEventListener listener);

    /**
     * getFrameBuffer, openDevice, isDeviceOpen and closeDevice take the same (userId, index)
     * pair. An int literal needs an explicit cast such as (byte) 1 to pass as index.
     */
    public FrameBuffer getFrameBuffer(long userId, byte index);

    public int openDevice(long userId, byte index);

    public boolean isDeviceOpen(long userId, byte index);

    public void closeDevice(long userId, byte index);

    /**
     * Unlike the frame-buffer calls above, the device here is an int, so no byte cast is needed.
     */
    public int getIntPair(long userId, int device, int state);

    public int getIntByIndex(int index);

    public int getValue(int index, int value);

    public int getIntAt(int level);

    public void pauseAudio();

    public void resumeAudio();

    public void restartAudio();

    public void onPhoneCall();

    public ArrayList<CameraConfig> getCameras();

    public ArrayList<CameraConfig> getOpenCameras();

    /**
     * Takes a CameraConfig, the element type of both camera lists above.
     */
    public int openCamera(CameraConfig config);

    public void setValue(int cameraId, int type);

    public int getVideoState();

    public void selectItem(int state);

    public void setCaptureEnabled(boolean enabled);

    public void stopCapture();

    public void pauseCapture();

    public ArrayList<Integer> getIntList(int cameraId, int type);

    public int getIntPairA(int cameraId, int type);

    public int setFps(int cameraId, int type, int fps);

    public int setVideoSize(int cameraId, int type, int size);

    public int setTriple(int cameraId, int type, int angle);

    /**
     * Keyed by a long user id, unlike the neighbouring setters keyed by int camera id and type.
     */
    public void setIntList(long userId, int facing, ArrayList<Integer> sizes, int fps, int rotation);

    /**
     * TargetApi(21) only tells lint to accept API 21 calls inside; it adds no runtime check, so
     * this and the other annotated methods run unguarded if called on an older device.
     */
    @TargetApi(21)
    public int startScreenShare();

    @TargetApi(21)
    public void stopScreenShare();

    @TargetApi(21)
    public void pauseScreenShare();

    @TargetApi(21)
    public int getScreenShareState();

    @TargetApi(21)
    public void prepareScreenCapture(Activity caller, int requestCode, int frameRate, int keyInterval, int smallIcon, int largeIcon);

    /**
     * The parameters match the resultCode and Intent that Android delivers to
     * Activity.onActivityResult.
     */
    @TargetApi(21)
    public void onCaptureResult(int resultCode, Intent data);

    public void flush();

    public void startRecord();

    public void resetShare();

    public boolean isSharing();

    public long getShareOwnerId();

    public ScrShareAdapter getShareAdapter();

    public int getBoolResult(long userId, boolean invite);

    public void refuseShare(long inviterId);

    public void addMark(MarkMoveInfo coord);

    public void updateMark(MarkMoveInfo coord);

    public void setPair(String dir, String time);

    /**
     * FileShareItem carries each file's sizes, flags and upload and download states.
     */
    public ArrayList<FileShareItem> getFileShares();

    public ArrayList<FileShareItem> getDownloadFiles();

    public int shareFile(File file);

    public int deleteFile(long fileId);

    public boolean isFileDownloaded(long fileId);

    /**
     * The dirPath and fileName pair matches FileShareManager.handleRequest, which joins them by
     * plain concatenation, so a dirPath there needs its own trailing separator.
     */
    public int setStrings(long fileId, String dirPath, String fileName);

    public int getIntFor(long fileId, int state);

    public int setBoolFor(long fileId, boolean deleteLocal);

    public void clearCache();
}
