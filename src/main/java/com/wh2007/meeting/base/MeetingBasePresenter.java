package com.wh2007.meeting.base;

import com.wh2007.common.error.ErrorMessageProvider;
import com.wh2007.common.error.StatusCodes;
import com.wh2007.conf.api.ConfigNotifier;
import com.wh2007.conf.manager.ConfManager;
import com.wh2007.fileshare.FileShareItem;
import com.wh2007.meeting.app.WHApp;
import app.config.AvDeviceConfig;
import app.config.CameraControlConfig;
import app.config.CameraSettings;
import app.config.IndexedName;
import app.config.RoomInfo;
import app.config.SubtitleStyle;
import app.config.UserInfo;
import app.config.VideoSettings;
import app.config.VolumeSettings;
import com.wh2007.meeting.listener.FileShareEventListener;
import com.wh2007.media.codec.MediaEventListener;
import com.wh2007.meeting.listener.MeetingEventListener;
import com.wh2007.meeting.listener.UserEventListener;
import com.wh2007.mvp.base.BasePresenter;
import com.wh2007.mvp.base.MvpView;
import com.wh2007.scrshare.mark.MarkMoveInfo;

import java.util.ArrayList;

/**
 * Base for meeting presenters. It implements every conference listener with empty bodies, so
 * subclasses override only the callbacks they use, and it keeps the presenter registered with
 * ConfManager while a view is attached.
 */
public abstract class MeetingBasePresenter<T extends MvpView> extends BasePresenter<T>
        implements ConfigNotifier, MeetingEventListener, UserEventListener, MediaEventListener, FileShareEventListener, ErrorMessageProvider, StatusCodes {

    @Override
    public final void attachView(T view) {
        super.attachView(view);

        ConfManager.getInstance().addListener(this);

        bindActivity();

        initViews();
    }

    @Override
    public final void detachView() {
        super.detachView();

        unbindActivity();

        ConfManager.getInstance().removeListener(this);
    }



    /**
     * Optional hooks, run after registration and before removal. Only initViews is required.
     */
    protected void bindActivity() {}
    protected void unbindActivity() {}
    protected abstract void initViews();

    /**
     * Resolves through the application instance, so it does not need a bound activity and still
     * works before bindActivity or after unbindActivity.
     */
    protected String getString2(int resId) {
        return WHApp.getInstance().getString(resId);
    }

    @Override
    public void onRoleChanged(int type, int value) {

    }

    @Override
    public void onUserPrivilegeChanged(int privilege, long userId) {

    }

    @Override
    public void onChatMessage(int type, long userId, String message, boolean isPrivate) {

    }

    @Override
    public void onUserJoined(long userId) {

    }

    @Override
    public void onVAInfo(long userId, byte type, String name, CameraControlConfig config) {

    }

    @Override
    public void onUserDeviceChanged(long userId, int device) {

    }

    @Override
    public void onUserLinkChanged(long userId, long targetId) {

    }

    @Override
    public void onUserVinfo(long userId, long videoId, byte type, int width, int height) {

    }

    @Override
    public void onUserVideoChanged(long userId, long videoId, int state) {

    }

    @Override
    public void onMeetingVinfo(long userId, long videoId, int width, int height) {

    }

    @Override
    public void onInstantMessage(long fromId, long toId, String message) {

    }

    @Override
    public void onTextMessage(long fromId, long toId, String message, int color, int size) {

    }

    @Override
    public void onUserInfoReceived(long userId, long roomId, boolean online, String name, int role, boolean audio, boolean video, boolean handUp, int device, String extra) {

    }

    @Override
    public void onRoomInfo(long roomId, RoomInfo info) {

    }

    @Override
    public void onMarkInfo(long userId, MarkMoveInfo info) {

    }

    @Override
    public void onUserNameChanged(long userId, String name) {

    }

    @Override
    public void onLayoutInfo(long userId, ArrayList<IndexedName> inputs, ArrayList<IndexedName> outputs, VolumeSettings volume) {

    }

    @Override
    public void onVideoLayoutInfo(long userId, ArrayList<CameraSettings> cameras, ArrayList<CameraSettings> selected, VideoSettings settings) {

    }

    @Override
    public void onHandUpChanged(long userId, boolean handUp) {

    }

    @Override
    public void onConfigInfo(AvDeviceConfig config) {

    }

    @Override
    public void onNoticeReceived(String title, String content) {

    }

    @Override
    public void onLoginResult(short resultCode) {

    }

    @Override
    public void onInitialStatus(short resultCode, int first, int second) {

    }

    @Override
    public void onAddRole(short resultCode, int index, long roomId, RoomInfo info) {

    }

    @Override
    public void onAddUser(short resultCode, int index, long userId, UserInfo info) {

    }

    @Override
    public void onUserListResult(short resultCode, int count, ArrayList<UserInfo> users) {

    }

    /**
     * The second parameter is named fileId here, while overrides may name it differently; only the
     * types decide which method is overridden.
     */
    @Override
    public void onFileResult(short resultCode, long fileId) {

    }

    @Override
    public void onUserStateResult(short resultCode, long userId, byte state) {

    }

    @Override
    public void onDeviceStateResult(short resultCode, long userId, byte audioState, byte videoState) {

    }

    @Override
    public void onVideoParamResult(short resultCode, long userId, int width, int height) {

    }

    @Override
    public void onVideoOpenResult(short resultCode, long userId, long videoId) {

    }

    @Override
    public void onMessageResult(short resultCode, long fromId, long toId, String message) {

    }

    @Override
    public void onVideoEnableResult(short resultCode, long userId, long videoId, boolean enabled) {

    }

    @Override
    public void onRoomInfoResult(short resultCode, long roomId, RoomInfo info) {

    }

    @Override
    public void onRoomEvent(short resultCode, long roomId, String text) {

    }

    @Override
    public void onSubtitleStateEvent(short resultCode, SubtitleStyle style) {

    }

    @Override
    public void onSubtitleInput(short resultCode, String text) {

    }

    /**
     * Both lists are passed by reference from the callback; nothing here keeps or copies them.
     */
    @Override
    public void onFileListUpdated(short resultCode, ArrayList<FileShareItem> listFileShare, ArrayList<FileShareItem> listFileRecv) {

    }

    @Override
    public void onVersionInfo(short major, short minor, short build) {

    }

    @Override
    public void onConnectionChanged(boolean connected) {

    }

    @Override
    public void onStateChanged(int type, int value) {

    }

    @Override
    public void onUserLeft(long userId) {

    }

    @Override
    public void onUserMediaChanged(long userId, long mediaId) {

    }

    @Override
    public void onLogoutResult(short resultCode) {

    }

    @Override
    public void onPrivilegeResult(short resultCode, int first, int second) {

    }

    @Override
    public void onUserResult(short resultCode, long userId) {

    }

    @Override
    public void onUserRoleResult(short resultCode, long userId, byte role) {

    }

    @Override
    public void onAudioParamResult(short resultCode, long userId, int first, int second) {

    }

    @Override
    public void onVideoCloseResult(short resultCode, long userId, long videoId) {

    }

    @Override
    public void onRenameResult(short resultCode, long userId, long targetId, String name) {

    }

    @Override
    public void onAudioEnableResult(short resultCode, long userId, long audioId, boolean enabled) {

    }

    @Override
    public void onRecordStateChanged(boolean recording) {

    }

    @Override
    public void onModeChanged(int type, int value) {

    }

    @Override
    public void onUserUpdated(long userId) {

    }

    @Override
    public void onEnterRoomResult(short resultCode) {

    }

    @Override
    public void onLayoutResult(short resultCode, int first, int second) {

    }

    @Override
    public void onRoleResult(short resultCode, long userId) {

    }

    @Override
    public void onAudioOpenResult(short resultCode, long userId, long audioId) {

    }

    @Override
    public void onLockStateChanged(boolean locked) {

    }

    @Override
    public void onLayoutChanged(int type, int value) {

    }

    @Override
    public void onHostChanged(long userId) {

    }

    @Override
    public void onLeaveRoomResult(short resultCode) {

    }

    @Override
    public void onMediaResult(short resultCode, long userId) {

    }

    @Override
    public void onAudioCloseResult(short resultCode, long userId, long audioId) {

    }

    @Override
    public void onAudioChanged(int type, int value) {

    }

    @Override
    public void onPresenterChanged(long userId) {

    }

    @Override
    public void onAudioResult(short resultCode, long userId) {

    }

    @Override
    public void onVideoChanged(int type, int value) {

    }

    @Override
    public void onVideoOpened(long userId) {

    }

    @Override
    public void onVideoResult(short resultCode, long userId) {

    }

    @Override
    public void onConnected() {

    }

    /**
     * Also empty; a subclass that needs privilege changes must override it.
     */
    @Override
    public void sendPrivilegeChange(int nPrivLevel, int nFlags) {

    }

    @Override
    public void onVideoClosed(long userId) {

    }

    /**
     * Receives a file id where the other result callbacks take a user id.
     */
    @Override
    public void onFileStateResult(short resultCode, long fileId) {

    }

    @Override
    public void onDisconnected() {

    }

    @Override
    public void onSpeakerChanged(int type, int value) {

    }

    @Override
    public void onMeetingResult(short resultCode, long userId) {

    }

    @Override
    public void onChatChanged(int type, int value) {

    }

    @Override
    public void onChatResult(short resultCode, long userId) {

    }

    @Override
    public void onReconnecting() {

    }

    @Override
    public void onScreenShareChanged(int type, int value) {

    }

    @Override
    public void onWhiteboardChanged(int type, int value) {

    }

    @Override
    public void onReconnected() {

    }

    @Override
    public void onRecordChanged(int type, int value) {

    }

    @Override
    public void onKickedOut() {

    }

    @Override
    public void onRoomClosed() {

    }
}
