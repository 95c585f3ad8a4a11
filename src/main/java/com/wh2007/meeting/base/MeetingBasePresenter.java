/*
 * Connects a meeting screen's presenter to the conference manager's event stream. attachView runs
 * the base attach, registers this presenter with the ConfManager singleton as a listener, and only
 * then calls the bindActivity and initViews hooks. detachView runs the base detach, then
 * unbindActivity, and unregisters last. Every listener callback has an empty body, so a subclass
 * overrides only the events it cares about and all others are dropped. String lookups go through
 * the application object rather than the view.
 */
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
import com.wh2007.media.codec.MediaEventListener;
import com.wh2007.mvp.base.BasePresenter;
import com.wh2007.mvp.base.MvpView;
import com.wh2007.scrshare.mark.MarkMoveInfo;

import java.util.ArrayList;

/**
 * Generic over the view type. Subclasses must supply initViews and may override the bindActivity
 * and unbindActivity hooks, which are no-ops here.
 */
public abstract class MeetingBasePresenter<T extends MvpView> extends BasePresenter<T>
        implements ConfigNotifier, MediaEventListener, ErrorMessageProvider, StatusCodes {

    /**
     * Final, so subclasses cannot reorder the attach sequence and can only plug in through the
     * hooks it calls.
     */
    @Override
    public final void attachView(T view) {
        // The base attach runs before the hooks. Subclass hooks such as
        // FileSharePresenter.bindActivity read viewProxy, so they depend on this step having run
        // first.
        super.attachView(view);

        // Registration happens before initViews, so a conference event can reach the subclass
        // before its views or adapters exist. FileSharePresenter guards against this with an
        // adapter null check in refreshList.
        ConfManager.getInstance().addListener(this);

        bindActivity();

        // initViews runs last, after the listener is registered and the activity hook has run.
        initViews();
    }

    /**
     * Final for the same reason as attachView; the teardown order is fixed here.
     */
    @Override
    public final void detachView() {
        super.detachView();

        // The unbind hook runs before the listener is removed. Any callback arriving between these
        // two steps reaches a subclass whose unbind work is already done.
        unbindActivity();

        // Removed last; until this call, ConfManager may still invoke any of the callbacks below.
        ConfManager.getInstance().removeListener(this);
    }



    /**
     * Optional hooks. Both are called only from the final attachView and detachView.
     */
    protected void bindActivity() {}
    protected void unbindActivity() {}
    protected abstract void initViews();

    /**
     * Resolves the resource through the WHApp instance, so it does not depend on the attached
     * view's context.
     */
    protected String getString2(int resId) {
        return WHApp.getInstance().getString(resId);
    }

    /**
     * Same as getString2. Public, so the login helpers of LoginPresenter can use it too.
     */
    public String getString(int resId) {
        // Delegates to getString2, so overriding getString2 changes both lookups.
        return getString2(resId);
    }

    /**
     * From here to the end of the class every callback is an empty body. A subclass that overrides
     * one and calls super, as FileSharePresenter does, gains nothing from the super call, but it
     * keeps working if a default is added here later.
     */
    @Override
    public void onVolumeChanged(long userId, int level) {

    }

    @Override
    public void onPrivilegeChanged(int type, int value) {

    }

    @Override
    public void onUserPrivilegeChanged(int privilege, long userId) {

    }

    @Override
    public void onUserCancelled(int type, long userId, String message, boolean isPrivate) {

    }

    @Override
    public void onOperationChanged(long userId) {

    }

    @Override
    public void onVAInfo(long userId, byte type, String name, CameraControlConfig config) {

    }

    @Override
    public void onUserMoved(long userId, int device) {

    }

    @Override
    public void onSpeedUpdate(long userId, long targetId) {

    }

    @Override
    public void onVideoSettingChanged(long userId, long videoId, byte type, int width, int height) {

    }

    @Override
    public void onUserVideoChanged(long userId, long videoId, int state) {

    }

    @Override
    public void onTypeValueChanged(long userId, long videoId, int width, int height) {

    }

    @Override
    public void onInvitedOut(long fromId, long toId, String message) {

    }

    @Override
    public void onCountDown(long fromId, long toId, String message, int color, int size) {

    }

    @Override
    public void onChatReceived(long userId, long roomId, boolean online, String name, int role, boolean audio, boolean video, boolean handUp, int device, String extra) {

    }

    @Override
    public void onUserInfo(long roomId, UserInfo info) {

    }

    @Override
    public void onMarkMoved(long userId, MarkMoveInfo info) {

    }

    @Override
    public void onMessageReceived(long userId, String name) {

    }

    @Override
    public void onLayoutInfo(long userId, ArrayList<IndexedName> inputs, ArrayList<IndexedName> outputs, VolumeSettings volume) {

    }

    @Override
    public void onVideoLayoutInfo(long userId, ArrayList<CameraSettings> cameras, ArrayList<CameraSettings> selected, VideoSettings settings) {

    }

    @Override
    public void onGrantChanged(long userId, boolean handUp) {

    }

    @Override
    public void onConfigInfo(AvDeviceConfig config) {

    }

    @Override
    public void onNowNameChanged(String title, String content) {

    }

    /**
     * The short result codes passed to these callbacks are the values FileSharePresenter hands to
     * ErrorMessages.getErrorMessage when non-zero.
     */
    @Override
    public void onLoginResult(short resultCode) {

    }

    @Override
    public void onCameraChanged(short resultCode, int first, int second) {

    }

    @Override
    public void onRoomEvent(short resultCode, int index, long roomId, RoomInfo info) {

    }

    @Override
    public void onUserJoinedRoom(short resultCode, int index, long userId, UserInfo info) {

    }

    @Override
    public void onRoomListUpdate(short resultCode, int count, ArrayList<RoomInfo> rooms) {

    }

    /**
     * Two overloads named onFileResult exist, with different parameter lists; a subclass must
     * match the exact signature to override the one it wants.
     */
    @Override
    public void onFileResult(short resultCode, long fileId) {

    }

    @Override
    public void onVideoIndexResult(short resultCode, long userId, byte state) {

    }

    @Override
    public void onDeviceStateResult(short resultCode, long userId, byte audioState, byte videoState) {

    }

    @Override
    public void onUserStatusChanged(short resultCode, long userId, int width, int height) {

    }

    @Override
    public void onSpeakerResult(short resultCode, long userId, long videoId) {

    }

    @Override
    public void onDestinationMessageResult(short resultCode, long fromId, long toId, String message) {

    }

    @Override
    public void onGrantResult(short resultCode, long userId, long videoId, boolean enabled) {

    }

    @Override
    public void onUserLeftRoom(short resultCode, long roomId, UserInfo info) {

    }

    @Override
    public void onUserRenamed(short resultCode, long roomId, String text) {

    }

    @Override
    public void onSubtitleStateEvent(short resultCode, SubtitleStyle style) {

    }

    @Override
    public void onSubtitleInput(short resultCode, String text) {

    }

    /**
     * FileSharePresenter overrides this callback, along with onFileStateResult and
     * onMeetingResult, to trigger a list refresh.
     */
    @Override
    public void onFileListUpdated(short resultCode, ArrayList<FileShareItem> listFileShare, ArrayList<FileShareItem> listFileRecv) {

    }

    @Override
    public void onConnectionChanged(short major, short minor, short build) {

    }

    @Override
    public void onSessionStopped(boolean connected) {

    }

    @Override
    public void onSyncStateChanged(int type, int value) {

    }

    @Override
    public void onOperatorLeft(long userId) {

    }

    @Override
    public void onTimeUpdate(long userId, long mediaId) {

    }

    @Override
    public void onPasswordChanged(short resultCode) {

    }

    @Override
    public void onPrivilegeResult(short resultCode, int first, int second) {

    }

    @Override
    public void onUserResult(short resultCode, long userId) {

    }

    @Override
    public void onIndexChanged(short resultCode, long userId, byte role) {

    }

    @Override
    public void onUserInfoUpdated(short resultCode, long userId, int first, int second) {

    }

    @Override
    public void onCancelSpeakResult(short resultCode, long userId, long videoId) {

    }

    @Override
    public void onFileResult(short resultCode, long userId, long targetId, String name) {

    }

    @Override
    public void onAnswer(short resultCode, long userId, long audioId, boolean enabled) {

    }

    @Override
    public void onForceModeChanged(boolean recording) {

    }

    @Override
    public void onNetworkStateChanged(int type, int value) {

    }

    @Override
    public void onServerTime(long userId) {

    }

    @Override
    public void onErrorCode(short resultCode) {

    }

    @Override
    public void onLayoutResult(short resultCode, int first, int second) {

    }

    @Override
    public void onRoleResult(short resultCode, long userId) {

    }

    @Override
    public void onDestinationResult(short resultCode, long userId, long audioId) {

    }

    @Override
    public void onLockChanged(boolean locked) {

    }

    @Override
    public void onSizeChanged(int type, int value) {

    }

    @Override
    public void onHostChanged(long userId) {

    }

    @Override
    public void onBanned(short resultCode) {

    }

    @Override
    public void onMediaResult(short resultCode, long userId) {

    }

    @Override
    public void onOperationResult(short resultCode, long userId, long audioId) {

    }

    @Override
    public void onMuteChanged(int type, int value) {

    }

    @Override
    public void onOpResult(long userId) {

    }

    @Override
    public void onAudioResult(short resultCode, long userId) {

    }

    @Override
    public void onQualityChanged(int type, int value) {

    }

    /**
     * Despite its name, this is one of the overridden listener callbacks and does nothing here.
     */
    @Override
    public void sendUserStatus(long userId) {

    }

    @Override
    public void onVideoResult(short resultCode, long userId) {

    }

    @Override
    public void onLeaveRequest() {

    }

    /**
     * FileSharePresenter overrides this without calling super, which is harmless because the body
     * here is empty.
     */
    @Override
    public void onPrivilegeUpdate(int nPrivLevel, int nFlags) {

    }

    @Override
    public void onRoomClosed(long userId) {

    }

    @Override
    public void onFileStateResult(short resultCode, long fileId) {

    }

    @Override
    public void onFocusReleased() {

    }

    @Override
    public void onLevelChanged(int type, int value) {

    }

    @Override
    public void onMeetingResult(short resultCode, long userId) {

    }

    @Override
    public void onFrameChanged(int type, int value) {

    }

    @Override
    public void onCountDeleted(short resultCode, long userId) {

    }

    @Override
    public void onReconnecting() {

    }

    @Override
    public void onScreenChanged(int type, int value) {

    }

    @Override
    public void onPrivilegeFlagChanged(int type, int value) {

    }

    @Override
    public void onReconnected() {

    }

    @Override
    public void onMediaPrivilege(int type, int value) {

    }

    @Override
    public void onPause2() {

    }

    /**
     * The last callback is also empty. Any new callback added to the implemented interfaces needs
     * a default here, or every concrete subclass must implement it.
     */
    @Override
    public void onRoomDeleted() {

    }
}
