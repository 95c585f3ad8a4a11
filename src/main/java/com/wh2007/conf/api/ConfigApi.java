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

/**
 * Methods returning int report a status code whose values this interface does not define.
 */
public interface ConfigApi {
    public int getPort();

    public void clearCache();

    public HashMap<Long, String> getUserNames();

    public int getNetworkType();

    public int getMicState();

    public boolean isConnected();

    public int getCameraState();

    public int getSessionCount();

    @TargetApi(21)
    public int getVideoState();

    public ArrayList<UserInfo> getUserList();

    public int setMode(int mode);

    public int addMask(int mask, int duration);

    public int setIcon(int iconType, int priority, int iconId);

    @TargetApi(21)
    public int onCaptureResult(int resultCode, Intent data);

    public int sendMessage(int type, String text);

    public int setDeviceState(long deviceId, int state);

    public int setDeviceParams(long index, int pid, int timeout);

    public int setCredentials(long index, String username, String password);

    public int openStream(long index, String name, String url, String extra);

    public int setMark(long index, boolean mark);

    @TargetApi(21)
    public int startScreenCapture(Activity caller, int width, int height, int fps, int bitrate, int iFrameInterval);

    public int openCamera(CameraConfig config);

    public int applyMark(MarkMoveInfo coord);

    public int shareFile(File file);

    public int setServerAddr(String serverAddr);

    public int connect(String host, int port, String name, int mode);

    public int setAccount(String name, String password);

    public int login(String host, String name, String password, int mode);

    /**
     * Ten positional parameters, with several booleans in a row. Swapping openMode, enableAnno,
     * autoplay or pause still compiles, so check the argument order at every call site.
     */
    public int startConference(boolean openMode, String password, int remotePen, boolean enableAnno, boolean autoplay,
            boolean pause, int timeout, String roomName, long roomMask, ArrayList<Long> idCards);

    public int inviteUsers(boolean force, ArrayList<Long> idCards, int category);

    public long getRoomId();

    /**
     * getFrameBuffer, openDevice, isDeviceOpen and closeDevice take the same (index, srcType)
     * pair. An int literal needs an explicit cast such as (byte) 1 to pass as srcType.
     */
    public FrameBuffer getFrameBuffer(long index, byte srcType);

    public void selectUser(long idCard);

    /**
     * timestamps is a list of boxed Integer, so a null element fails only when an implementation
     * unboxes it.
     */
    public void setTimestamps(long deviceId, int interval, ArrayList<Integer> timestamps, int talkTime, int sampleCount);

    public void setMediaListener(MediaEventListener listener);

    public void setMute(boolean mute);

    public boolean setDeviceToken(long deviceId, String token);

    public int getDeviceCount();

    public int setVolume(int volume);

    public int updateIcon(int iconType, int priority, int iconId);

    public int check(long serverId);

    public int openDevice(long index, byte srcType);

    public int setDeviceEnabled(long index, boolean enable);

    public int changeMark(MarkMoveInfo coord);

    public int setStreamEnabled(boolean enable);

    public ArrayList<Integer> queryValues(int type, int count);

    public int setQuality(int quality);

    public int removeMask(int mask, int duration);

    public int removeIcon(int iconType, int priority, int iconId);

    public int seek(long position);

    public boolean isDeviceOpen(long index, byte srcType);

    @TargetApi(21)
    public int getPreviewState();

    public int setLayout(int layout);

    public int setRange(int start, int end);

    public int closeDevice(long index, byte srcType);

    public long getElapsed();

    public boolean ensure(long uniqueKey);

    public ArrayList<CameraConfig> getCameraConfigs();

    public int getUserCount();

    public int removeDevice(long deviceId);

    @TargetApi(21)
    public int getRecordState();

    public boolean isOnline(long userId);

    public int getVolume();

    public boolean query(long deviceIndex);

    public UserInfo lookup(long userId);

    public ArrayList<CameraConfig> getLocalCameras();

    public int getSyncState();

    public ScrShareAdapter getScreenShare();

    @TargetApi(21)
    public int getCaptureState();

    public int getNetState();

    public void stop();

    public String getServerAddr();

    public ArrayList<FileShareItem> getSharedFiles();

    public RoomInfo getRoomInfo();

    public String getRoomName();

    public long getStartTime();

    public int getMediaState();

    public int getShareState();

    public int getSpeakerState();

    public int getLoginState();

    public String getPassword();

    public ArrayList<FileShareItem> getDownloadFiles();
}
