/*
 * Presenter for the meeting room screen. It takes conference events from ConfManager (registered
 * in initViews) and audio route and focus callbacks from VoiceRouteManager, and turns most of them
 * into Android Handler messages: a numeric what code plus a Bundle of named fields, sent through
 * the handler field so the room view handles them on the handler's thread. It also keeps the state
 * the room screen shares: the ordered list of user ids shown in video cells, a most-recent-first
 * list of promoted users, a bounded chat history and per-user loudness timers used to detect who
 * is speaking. Room notices built by sendInitialState and sendStateMessage go through
 * addChatMessage, which publishes each one on the EventBus and appends it to the history. The
 * handler must be assigned before ConfManager starts delivering events, because nearly every
 * callback calls handler.obtainBundle() or sendMessage right away.
 */
package com.wh2007.meeting.presenter;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import com.wh2007.cloudworld.R;
import com.wh2007.common.audio.VoiceRouteManager;
import com.wh2007.conf.manager.ConfManager;
import com.wh2007.media.codec.MediaEventListener;
import com.wh2007.meeting.app.WHApp;
import com.wh2007.meeting.event.AudioModeEvent;
import com.wh2007.meeting.base.MeetingBasePresenter;
import com.wh2007.meeting.listener.OnRoomButtonClickListener;
import com.wh2007.meeting.listener.RoomStateListener;
import com.wh2007.meeting.model.ChatMessage;
import com.wh2007.meeting.model.RoomButtonItem;
import com.wh2007.meeting.fileshare.view.RoomView;
import com.wh2007.meeting.util.MeetingFormatter;
import com.wh2007.meeting.service.FloatViewService;
import com.wh2007.meeting.ui.adapters.RoomButtonRvAdapter;
import com.wh2007.scrshare.mark.MarkMoveInfo;
import app.config.RoomInfo;
import app.config.UserInfo;
import com.wh2007.open.handler.BaseHandler;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

public class MeetingRoomPresenter extends MeetingBasePresenter<RoomView>
        implements OnRoomButtonClickListener, RoomStateListener, MediaEventListener, VoiceRouteManager.VoiceCallback {
    /**
     * Audio route helper handed out through getCommonHelper; this class also acts as its
     * VoiceCallback and gets route and focus changes in onStateChanged and the on-focus methods.
     */
    public VoiceRouteManager commonHelper;

    public boolean audioMuted = false;
    public boolean videoMuted = false;
    public boolean lockState = false;
    public boolean screenLocked = false;
    public boolean recordingState = false;

    /**
     * Target of every sendMessage and sendMessageDelayed call and the source of most event
     * bundles; it must be set before events arrive, or the first callback fails on a null handler.
     */
    public BaseHandler handler;
    /**
     * Serializes onVolumeChanged so that concurrent volume callbacks cannot interleave their
     * updates to userVolumeTimes and lastVolumeCheck.
     */
    private ReentrantLock lock;
    /**
     * Ordered user ids for the video cells; getUserIds hands out this same list, so changes a
     * caller makes show up here too.
     */
    public List<Long> userIds = new ArrayList<>();
    public int defaultViewCount = 4;

    public long lastSpeakTime = 0;
    public long mainUserId = 0;

    /**
     * Maps a user id to the System.currentTimeMillis() time at which that user's current loud
     * stretch began; 0 or a missing entry means no stretch is being timed.
     */
    public HashMap<Long, Long> userVolumeTimes = new HashMap<>();
    /**
     * Chat and notice history filled by addChatMessage and read by getChatMessages; it is trimmed
     * once it grows past 500 entries.
     */
    private List<ChatMessage> chatMessages = new ArrayList<>();
    public int pageIndex = 0;
    public int viewMode = 0;

    public long roomId;
    public String roomName = "";

    /**
     * Time in milliseconds of the last loud sample from any user; a gap of more than 5000 ms since
     * this time makes onVolumeChanged start over.
     */
    private long lastVolumeCheck;


    /**
     * Set elsewhere when binding to FloatViewService; FloatServiceConnection sets it to null on
     * disconnect, so callers must check it.
     */
    public FloatServiceConnection connection;
    public FloatViewService.LocalBinder floatBinder;

    public long lastUpdate = 0;
    /**
     * Promoted user ids with the most recent first, kept by moveUserToTop.
     */
    public List<Long> recentUserIds = new ArrayList<>();
    long inviterId;

    /**
     * Starting lastVolumeCheck at 0 means the first loud sample is always more than 5000 ms after
     * it, so that sample only clears the timers and reports nobody.
     */
    MeetingRoomPresenter() {
        lastVolumeCheck = 0;
        lock = new ReentrantLock();
    }

    @Override
    protected void initViews() {
        // Registers this presenter for media events, so the media callbacks below begin to arrive
        // from this point on.
        ConfManager.getInstance().setMediaListener(this);
    }

    /**
     * Returns 0 when the index is past the end of the list or the list is null; the index must not
     * be negative, since List.get throws for negative values.
     */
    long getUserId(int index) {
        if (userIds != null && userIds.size() > index) {
            return userIds.get(index);
        }
        return 0;
    }

    public List<Long> getUserIds() {
        if (userIds == null)
            return new ArrayList<>();

        // In viewMode 1 callers get a fresh empty list, so no video cells are filled; in every
        // other mode they get the live list, not a copy.
        if (viewMode == 1) {
            return new ArrayList<>();
        } else {
            return userIds;
        }
    }

    int getUserCount() {
        if (userIds == null) return 0;
        return userIds.size();
    }

    VoiceRouteManager getCommonHelper() {
        return commonHelper;
    }

    /**
     * Changes the selection and name of the first item whose type matches and refreshes the whole
     * adapter; nothing changes when no item matches or the adapter or its items are null.
     */
    void updateMenuItem(RoomButtonRvAdapter menuAdapter, int type, int select, String name) {
        if (menuAdapter == null) {
            return;
        }
        List<? extends RoomButtonItem> menuItems = menuAdapter.getItems();
        if (menuItems == null)
            return;
        for (int index = 0; index < menuItems.size(); index++) {
            RoomButtonItem item = menuItems.get(index);
            if (item.getType() == type) {
                item.setSelect(select);
                item.setName(name);
                menuAdapter.notifyDataSetChanged();
                break;
            }
        }
    }

    /**
     * Same search as updateMenuItem, but it skips null items and also stores textId as the item's
     * icon id; only the first item with a matching type is changed.
     */
    void updateMenuItemWithIcon(RoomButtonRvAdapter menuAdapter, int type, int textId, String name, int select) {
        if (menuAdapter == null) {
            return;
        }
        List<? extends RoomButtonItem> menuItems = menuAdapter.getItems();
        if (menuItems == null)
            return;
        for (int index = 0; index < menuItems.size(); index++) {
            RoomButtonItem item = menuItems.get(index);
            if (item == null)
                continue;
            if (item.getType() == type) {
                item.setName(name);
                item.setSelect(select);
                item.setIconId(textId);
                menuAdapter.notifyDataSetChanged();
                break;
            }
        }
    }

    void clearUserIds() {
        if (userIds == null)
            return;
        userIds.clear();
    }

    /**
     * The long argument is boxed to Long, so this removes the first entry equal to the value, not
     * the entry at that position; see removeUserIdAt for removal by position.
     */
    void removeUserId(long userId) {
        if (userIds == null)
            return;
        userIds.remove(userId);
    }

    /**
     * Removes by position, so the index must be from 0 to size-1 or List.remove throws.
     */
    void removeUserIdAt(int index) {
        if (userIds == null)
            return;
        userIds.remove(index);
    }

    void addUserId(long userId) {
        if (userIds == null)
            return;
        userIds.add(userId);
    }

    /**
     * The index may be from 0 to size inclusive; inserting at size appends.
     */
    void insertUserId(int index, long userId) {
        if (userIds == null)
            return;
        userIds.add(index, userId);
    }

    /**
     * A known id is taken out by value and put back in front. For an unknown id, a list longer
     * than userIds is first cut down to userIds.size() and the id is then added in front. With 3
     * user ids and 5 recent ids, the list is cut to 3, then grows to 4.
     */
    void moveUserToTop(long userId) {
        if (recentUserIds == null || userIds == null)
            return;
        if (recentUserIds.contains(userId)) {
            recentUserIds.remove(userId);
            recentUserIds.add(0, userId);
        } else {
            if (recentUserIds.size() >= userIds.size()) {
                if (recentUserIds.size() > userIds.size()) {
                    recentUserIds.subList(userIds.size(), recentUserIds.size()).clear();
                }
            }
            recentUserIds.add(0, userId);
        }
    }

    // Posts the other members and the current room settings as chat notices.
    void sendInitialState() {
        // Sends one type-0 notice per remote user (the local user is skipped), then type 9 for the
        // room type, type 10 for the lock state and types 2 to 8 for the privileges; the room
        // notices are skipped when there is no room info yet.
        ConfManager confManager = ConfManager.getInstance();
        ArrayList<UserInfo> users = confManager.getUserList();
        if (!users.isEmpty()) {
            for (UserInfo item : users) {
                if (item != null) {
                    if (item.getID() != confManager.getLocalUserId()) {
                        ChatMessage userMsg = new ChatMessage();
                        userMsg.buildMsg(0, item.getNickName());
                        addChatMessage(userMsg, true);
                    }
                }
            }
        }
        RoomInfo roomInfo = confManager.getRoomInfo();
        if (roomInfo == null) return;
        ChatMessage msg9 = new ChatMessage();
        // Room type 0 maps to "free", 1 to "cen" and any other value to "report"; sendStateMessage
        // uses the same mapping for type 9.
        msg9.buildMsg(9, (roomInfo.getRoomType() == 0 ? "free" : (roomInfo.getRoomType() == 1) ? "cen" : "report"));
        addChatMessage(msg9, true);
        int roomIsLocked = roomInfo.getRoomIsLocked();
        ChatMessage msg10 = new ChatMessage();
        // Only a lock value of exactly 1 gives "lock"; every other value gives "locked".
        msg10.buildMsg(10, (roomIsLocked == 1) ? "lock" : "locked");
        addChatMessage(msg10, true);
        ChatMessage msg2 = new ChatMessage();
        msg2.buildMsg(2, MeetingFormatter.getPrivilegeName(roomInfo.getVideoPrivilege()));
        addChatMessage(msg2, true);
        ChatMessage msg3 = new ChatMessage();
        msg3.buildMsg(3, MeetingFormatter.getPrivilegeName(roomInfo.getTextPrivilege()));
        addChatMessage(msg3, true);
        ChatMessage msg4 = new ChatMessage();
        msg4.buildMsg(4, MeetingFormatter.getPrivilegeName(roomInfo.getRecPrivilege()));
        addChatMessage(msg4, true);
        ChatMessage msg5 = new ChatMessage();
        msg5.buildMsg(5, MeetingFormatter.getPrivilegeName(roomInfo.getWbdPrivilege()));
        addChatMessage(msg5, true);
        ChatMessage msg6 = new ChatMessage();
        msg6.buildMsg(6, MeetingFormatter.getPrivilegeName(roomInfo.getScrPrivilege()));
        addChatMessage(msg6, true);
        ChatMessage msg7 = new ChatMessage();
        msg7.buildMsg(7, MeetingFormatter.getPrivilegeName(roomInfo.getMediaPrivilege()));
        addChatMessage(msg7, true);
        ChatMessage msg8 = new ChatMessage();
        msg8.buildMsg(8, MeetingFormatter.getPrivilegeName(roomInfo.getSyncPrivilege()));
        addChatMessage(msg8, true);
    }

    /**
     * Rebuilds a single notice from the current room info, using the same type numbers and text as
     * sendInitialState; a type outside 2 to 10, or missing room info, posts nothing.
     */
    public void sendStateMessage(int type) {
        RoomInfo roomInfo = ConfManager.getInstance().getRoomInfo();
        if (roomInfo == null)
            return;
        int roomIsLocked = roomInfo.getRoomIsLocked();
        ChatMessage msgState;
        switch (type) {
            case 2:
                msgState = new ChatMessage();
                msgState.buildMsg(2, MeetingFormatter.getPrivilegeName(roomInfo.getVideoPrivilege()));
                addChatMessage(msgState, true);
                break;
            case 3:
                msgState = new ChatMessage();
                msgState.buildMsg(3, MeetingFormatter.getPrivilegeName(roomInfo.getTextPrivilege()));
                addChatMessage(msgState, true);
                break;
            case 4:
                msgState = new ChatMessage();
                msgState.buildMsg(4, MeetingFormatter.getPrivilegeName(roomInfo.getRecPrivilege()));
                addChatMessage(msgState, true);
                break;
            case 5:
                msgState = new ChatMessage();
                msgState.buildMsg(5, MeetingFormatter.getPrivilegeName(roomInfo.getWbdPrivilege()));
                addChatMessage(msgState, true);
                break;
            case 6:
                msgState = new ChatMessage();
                msgState.buildMsg(6, MeetingFormatter.getPrivilegeName(roomInfo.getScrPrivilege()));
                addChatMessage(msgState, true);
                break;
            case 7:
                msgState = new ChatMessage();
                msgState.buildMsg(7, MeetingFormatter.getPrivilegeName(roomInfo.getMediaPrivilege()));
                addChatMessage(msgState, true);
                break;
            case 8:
                msgState = new ChatMessage();
                msgState.buildMsg(8, MeetingFormatter.getPrivilegeName(roomInfo.getSyncPrivilege()));
                addChatMessage(msgState, true);
                break;
            case 9:
                msgState = new ChatMessage();
                msgState.buildMsg(9, (roomInfo.getRoomType() == 0 ? "free" : (roomInfo.getRoomType() == 1) ? "cen" : "report"));
                addChatMessage(msgState, true);
                break;
            case 10:
                msgState = new ChatMessage();
                msgState.buildMsg(10, (roomIsLocked == 1) ? "lock" : "locked");
                addChatMessage(msgState, true);
                break;
        }
    }

    /**
     * When the history holds fewer than end entries, the whole list is returned and start is
     * ignored. Otherwise the result is a subList view backed by the history, so addChatMessage
     * trimming the history makes a view that is still held unusable. start must not be greater
     * than end.
     */
    List<ChatMessage> getChatMessages(int start, int end) {
        if (chatMessages == null)
            return new ArrayList<>();
        if (chatMessages.size() < end){
            return chatMessages;
        }
        return chatMessages.subList(start, end);
    }

    @Override
    public void onStateChanged(int lastState, boolean isLast) {
        // The event always carries true, whatever isLast says; the view then shows the camera
        // facing and the name of the audio mode for the new state.
        EventBus.getDefault().post(new AudioModeEvent(lastState, true));
        viewProxy.showCameraFacing(lastState);
        viewProxy.setAudioModeName(MeetingFormatter.getAudioSwitchName(lastState));
    }

    @Override
    public void onDuck() {
    }

    @Override
    public void onPause2() {
    }

    @Override
    public void onFocusReleased() {
    }

    @Override
    public void onGain() {
        // Audio focus gain resumes conference audio, while both permanent and transient loss pause
        // it; ducking does not change the audio.
        ConfManager.getInstance().resumeAudio();
    }

    @Override
    public void onLoss() {
        ConfManager.getInstance().pauseAudio();
    }

    @Override
    public void onTransientLoss() {
        ConfManager.getInstance().pauseAudio();
    }

    @Override
    public void onLevelChanged(int level, int min) {

    }

    @Override
    public void onServerTime(long time) {
        super.onServerTime(time);
        // Most callbacks below follow one pattern: call the base class, put the event's fields
        // into a bundle from the handler under fixed keys, and send that bundle with a fixed
        // message code.
        Bundle dataBundle = handler.obtainBundle();
        dataBundle.putLong("srvTime", time);
        sendMessage(29, dataBundle);
    }

    @Override
    public void onBanned(short errorCode) {
        super.onBanned(errorCode);
        // Codes 36 and 62 are shared by several callbacks; the receiver tells them apart only by
        // the localized "reason" string.
        Bundle dataBundle = handler.obtainBundle();
        dataBundle.putString("reason", WHApp.getInstance().getString(R.string.notice_you_are_banned));
        sendMessage(36, dataBundle);
    }

    @Override
    public void onQualityChanged(int q, int avr) {

    }

    @Override
    public void onLockChanged(boolean isLocked) {
        super.onLockChanged(isLocked);
        // Code 61 is a common code for state changes; the "type" key tells the cases apart, here
        // 10 with the lock flag in "boolean1".
        Bundle dataBundle = handler.obtainBundle();
        dataBundle.putInt("type", 10);
        dataBundle.putBoolean("boolean1", isLocked);
        sendMessage(61, dataBundle);
    }

    @Override
    public void onCountDeleted(short result, long countId) {
        super.onCountDeleted(result, countId);
        Bundle dataBundle = handler.obtainBundle();
        dataBundle.putString("reason", WHApp.getInstance().getString(R.string.notice_count_has_been_delete));
        sendMessage(36, dataBundle);
    }

    @Override
    public void onPasswordChanged(short errorCode) {
        super.onPasswordChanged(errorCode);
        Bundle dataBundle = handler.obtainBundle();
        dataBundle.putString("reason", WHApp.getInstance().getString(R.string.notice_you_password_update));
        sendMessage(36, dataBundle);
    }


    @Override
    public void onOperationChanged(long opid) {
        super.onOperationChanged(opid);
        Bundle dataBundle = handler.obtainBundle();
        dataBundle.putLong("opID", opid);
        sendMessage(54, dataBundle);
    }

    @Override
    public void onOperatorLeft(long opid) {
        super.onOperatorLeft(opid);
        Bundle dataBundle = handler.obtainBundle();
        dataBundle.putLong("opID", opid);
        sendMessage(58, dataBundle);
    }

    @Override
    public void onUserCancelled(int roomID, long opid, String nickname, boolean bCancel) {
        super.onUserCancelled(roomID, opid, nickname, bCancel);
        // Uses a plain Bundle instead of handler.obtainBundle(), and sends the user id, room id,
        // nickname and cancel flag under code 87.
        Bundle dataBundle = new Bundle();
        dataBundle.putLong("userID", opid);
        dataBundle.putInt("roomID", roomID);
        dataBundle.putString("nickname", nickname);
        dataBundle.putBoolean("cancel", bCancel);
        sendMessage(87, dataBundle);
    }

    @Override
    public void onRoomClosed(long opid) {
        super.onRoomClosed(opid);
        Bundle dataBundle = handler.obtainBundle();
        dataBundle.putString("reason", WHApp.getInstance().getString(R.string.notice_room_has_been_closed));
        sendMessage(62, dataBundle);
    }

    @Override
    public void onRoomDeleted() {
        super.onRoomDeleted();
        Bundle dataBundle = handler.obtainBundle();
        dataBundle.putString("reason", WHApp.getInstance().getString(R.string.notice_room_has_been_delete));
        sendMessage(62, dataBundle);
    }

    @Override
    public void onUserPrivilegeChanged(int privilege, long userId) {
        super.onUserPrivilegeChanged(privilege, userId);
        Bundle dataBundle = handler.obtainBundle();
        dataBundle.putLong("userID", userId);
        sendMessage(47, dataBundle);
    }

    @Override
    public void onGrantResult(short result, long opId, long dstId, boolean bGrant) {
        super.onGrantResult(result, opId, dstId, bGrant);
        // Forwards the result, the operator and target ids and the grant flag under code 86.
        Bundle dataBundle = new Bundle();
        dataBundle.putShort("resultCode", result);
        dataBundle.putLong("opID", opId);
        dataBundle.putLong("dstID", dstId);
        dataBundle.putBoolean("bGrant", bGrant);
        sendMessage(86, dataBundle);
    }

    @Override
    public void onCameraChanged(short result, int height, int width) {
        super.onCameraChanged(result, height, width);
        Bundle dataBundle = handler.obtainBundle();
        dataBundle.putShort("resultCode", result);
        // The height argument is sent under the "cameraID" key and the width under "cameraType".
        dataBundle.putInt("cameraID", height);
        dataBundle.putInt("cameraType", width);
        sendMessage(40, dataBundle);
    }

    @Override
    public void onPrivilegeFlagChanged(int sourceId, int preFlag) {
        // 当前权限标志发生变化通知
        Bundle dataBundle = handler.obtainBundle();
        dataBundle.putInt("type", 8);
        sendMessage(61, dataBundle);
    }

    @Override
    public void onNetworkStateChanged(int roomId, int state) {
        super.onNetworkStateChanged(roomId, state);
        Bundle dataBundle = handler.obtainBundle();
        dataBundle.putInt("type", 9);
        // Both ids are converted to strings and sent in the generic value1 and value2 fields of
        // the code-61 message.
        dataBundle.putString("value1", String.valueOf(roomId));
        dataBundle.putString("value2", String.valueOf(state));
        sendMessage(61, dataBundle);
    }

    @Override
    public void onLoginResult(short result) {
        super.onLoginResult(result);
        // Only a failed login, meaning a non-zero result, sends the empty message 96; success
        // sends nothing from here.
        if (result != 0) {
            handler.sendEmptyMessage(96);
        }
    }

    @Override
    public void onIndexChanged(short result, long opId, byte index) {
        // Only the base class handles this event; no message is sent to the view.
        super.onIndexChanged(result, opId, index);
    }

    @Override
    public void onVideoIndexResult(short result, long dstId, byte index) {
        super.onVideoIndexResult(result, dstId, index);
        Bundle dataBundle = handler.obtainBundle();
        dataBundle.putShort("resultCode", result);
        dataBundle.putLong("dstID", dstId);
        dataBundle.putByte("index", index);
        sendMessage(27, dataBundle);
    }

    @Override
    public void onErrorCode(short errorCode) {
        super.onErrorCode(errorCode);
        Bundle dataBundle = handler.obtainBundle();
        dataBundle.putShort("errCode", errorCode);
        sendMessage(55, dataBundle);
    }

    @Override
    public void onOperationResult(short result, long opId, long dstId) {
        super.onOperationResult(result, opId, dstId);
        Bundle dataBundle = handler.obtainBundle();
        dataBundle.putShort("resultCode", result);
        dataBundle.putLong("dstID", dstId);
        dataBundle.putLong("opID", opId);
        sendMessage(52, dataBundle);
    }

    @Override
    public void onDestinationResult(short result, long opId, long dstId) {
        super.onDestinationResult(result, opId, dstId);
        Bundle dataBundle = handler.obtainBundle();
        dataBundle.putShort("resultCode", result);
        dataBundle.putLong("opID", opId);
        dataBundle.putLong("dstID", dstId);
        sendMessage(34, dataBundle);
    }

    @Override
    public void onDestinationMessageResult(short result, long opId, long dstId, String text) {
        super.onDestinationMessageResult(result, opId, dstId, text);
        // The bundle holds the result and both ids, and goes out with code 33.
        Bundle dataBundle = handler.obtainBundle();
        dataBundle.putShort("resultCode", result);
        dataBundle.putLong("opID", opId);
        dataBundle.putLong("dstID", dstId);
        sendMessage(33, dataBundle);
    }

    @Override
    public void onCancelSpeakResult(short result, long opId, long cancelId) {
        super.onCancelSpeakResult(result, opId, cancelId);
        Bundle dataBundle = handler.obtainBundle();
        dataBundle.putShort("resultCode", result);
        dataBundle.putLong("opID", opId);
        dataBundle.putLong("cancelID", cancelId);
        sendMessage(32, dataBundle);
    }

    @Override
    public void onSpeakerResult(short result, long opId, long speakerId) {
        super.onSpeakerResult(result, opId, speakerId);
        Bundle dataBundle = handler.obtainBundle();
        dataBundle.putShort("resultCode", result);
        dataBundle.putLong("opID", opId);
        dataBundle.putLong("speakerID", speakerId);
        sendMessage(31, dataBundle);
    }

    @Override
    public void onOpResult(long opid) {
        super.onOpResult(opid);
        Bundle dataBundle = new Bundle();
        dataBundle.putLong("opID", opid);
        sendMessage(70, dataBundle);
    }

    @Override
    public void onUserMoved(long userId, int moveId) {
        super.onUserMoved(userId, moveId);
        Bundle dataBundle = new Bundle();
        dataBundle.putLong("userID", userId);
        dataBundle.putInt("moveID", moveId);
        sendMessage(69, dataBundle);
    }

    @Override
    public void onTypeValueChanged(long opId, long dstId, int nType, int nValue) {
        super.onTypeValueChanged(opId, dstId, nType, nValue);
        Bundle dataBundle = handler.obtainBundle();
        dataBundle.putLong("opID", opId);
        dataBundle.putLong("dstID", dstId);
        dataBundle.putInt("type", nType);
        dataBundle.putInt("value", nValue);
        sendMessage(71, dataBundle);
    }

    @Override
    public void onFileResult(short result, long opid, long dstId, String fileName) {
        super.onFileResult(result, opid, dstId, fileName);
        Bundle dataBundle = handler.obtainBundle();
        dataBundle.putShort("resultCode", result);
        dataBundle.putLong("dstID", dstId);
        dataBundle.putLong("opID", opid);
        dataBundle.putString("fileName", fileName);
        sendMessage(51, dataBundle);
    }

    @Override
    public void onVideoSettingChanged(long opid, long dstId, byte index, int videoSize, int fps) {
        super.onVideoSettingChanged(opid, dstId, index, videoSize, fps);
        Bundle dataBundle = handler.obtainBundle();
        dataBundle.putLong("dstID", dstId);
        dataBundle.putByte("index", index);
        dataBundle.putLong("opID", opid);
        dataBundle.putInt("videoSize", videoSize);
        dataBundle.putInt("fps", fps);
        sendMessage(53, dataBundle);
    }

    @Override
    public void onSpeedUpdate(long send, long recv) {
    }

    @Override
    public void onUserStatusChanged(short result, long opid, int userState, int state) {
        // Does not call the base class; it forwards the result, operator id, user state and state
        // value under code 66.
        Bundle dataBundle = handler.obtainBundle();
        dataBundle.putShort("resultCode", result);
        dataBundle.putLong("opID", opid);
        dataBundle.putInt("userState", userState);
        dataBundle.putInt("value", state);
        sendMessage(66, dataBundle);
    }

    @Override
    public void onConnectionChanged(short result, short index, short server) {
        super.onConnectionChanged(result, index, server);
        Bundle dataBundle = handler.obtainBundle();
        dataBundle.putShort("resultCode", result);
        // The index argument is sent as "connType" and the server argument as "connIndex".
        dataBundle.putShort("connType", index);
        dataBundle.putShort("connIndex", server);
        sendMessage(3, dataBundle);
    }

    @Override
    public void onCountDown(long opId, long srcId, String timerName, int timerDelay, int timerValue) {
        super.onCountDown(opId, srcId, timerName, timerDelay, timerValue);
        // Only the operator id and the current timer value go out under code 57; the timer name
        // and delay stay behind.
        Bundle dataBundle = handler.obtainBundle();
        dataBundle.putLong("opID", opId);
        dataBundle.putInt("countDown", timerValue);
        sendMessage(57, dataBundle);
    }

    @Override
    public void onNowNameChanged(String oldName, String newName) {
        super.onNowNameChanged(oldName, newName);
        Bundle dataBundle = handler.obtainBundle();
        dataBundle.putString("nowName", newName);
        sendMessage(60, dataBundle);
    }

    @Override
    public void onGrantChanged(long opId, boolean bGrant) {
        super.onGrantChanged(opId, bGrant);
        Bundle dataBundle = handler.obtainBundle();
        dataBundle.putLong("opID", opId);
        dataBundle.putBoolean("bGrant", bGrant);
        sendMessage(44, dataBundle);
    }

    @Override
    public void onFrameChanged(int lastState, int width) {
        Bundle dataBundle = handler.obtainBundle();
        dataBundle.putInt("type", 3);
        sendMessage(61, dataBundle);
    }

    @Override
    public void onInvitedOut(long opid, long srcId, String msg) {
        super.onInvitedOut(opid, srcId, msg);
        Bundle dataBundle = handler.obtainBundle();
        dataBundle.putString("reason", WHApp.getInstance().getString(R.string.notice_you_are_invited_out));
        sendMessage(35, dataBundle);
    }

    @Override
    public void onSizeChanged(int width, int height) {
    }

    @Override
    public void onMessageReceived(long opid, String msg) {
        super.onMessageReceived(opid, msg);
        Bundle dataBundle = handler.obtainBundle();
        dataBundle.putLong("opID", opid);
        dataBundle.putString("msg", msg);
        sendMessage(56, dataBundle);
    }

    @Override
    public void onUserRenamed(short result, long id, String name) {
        super.onUserRenamed(result, id, name);
        Bundle dataBundle = handler.obtainBundle();
        dataBundle.putLong("id", id);
        dataBundle.putString("name", name);
        sendMessage(49, dataBundle);
    }

    @Override
    public void onPrivilegeChanged(int prePrivilege, int nowPrivilege) {
        // Sends two messages in this order: code 61 with type 2, then code 63 with the previous
        // and the new privilege values.
        Bundle dataBundle = handler.obtainBundle();
        dataBundle.putInt("type", 2);
        sendMessage(61, dataBundle);
        Bundle dataBundle2 = handler.obtainBundle();
        dataBundle2.putInt("prePrivilege", prePrivilege);
        dataBundle2.putInt("nowPrivilege", nowPrivilege);
        sendMessage(63, dataBundle2);
    }

    @Override
    public void onForceModeChanged(boolean isSpecialMode) {
        super.onForceModeChanged(isSpecialMode);
        Bundle dataBundle = new Bundle();
        dataBundle.putBoolean("bAllow", isSpecialMode);
        sendMessage(67, dataBundle);
    }

    @Override
    public void onMarkMoved(long opid, MarkMoveInfo markMove) {
        super.onMarkMoved(opid, markMove);
        Bundle dataBundle = new Bundle();
        dataBundle.putLong("opID", opid);
        // The MarkMoveInfo object goes into the bundle as a Serializable, so it must be
        // serializable for the bundle to carry it.
        dataBundle.putSerializable("markMove", markMove);
        sendMessage(68, dataBundle);
    }

    @Override
    public void onUserJoinedRoom(short result, int roomId, long userID, UserInfo info) {
        super.onUserJoinedRoom(result, roomId, userID, info);
        Bundle dataBundle = handler.obtainBundle();
        dataBundle.putShort("resultCode", result);
        dataBundle.putInt("roomID", roomId);
        dataBundle.putLong("userID", userID);
        // The joining user's UserInfo goes into the bundle as a Serializable under "info", next to
        // the result, room id and user id.
        dataBundle.putSerializable("info", info);
        sendMessage(5, dataBundle);
    }

    @Override
    public void onUserLeftRoom(short result, long userID, UserInfo info) {
        super.onUserLeftRoom(result, userID, info);
        Bundle dataBundle = handler.obtainBundle();
        dataBundle.putShort("resultCode", result);
        dataBundle.putLong("userID", userID);
        dataBundle.putSerializable("info", info);
        sendMessage(26, dataBundle);
    }

    // Reports a speaking user once the volume has stayed loud for more than a second.
    @Override
    public void onVolumeChanged(long userId, int level) {
        // Levels above 200 count as loud. A loud sample that comes more than 5000 ms after the
        // last loud sample clears every timer and reports no one. Otherwise the user's timer
        // starts on the first loud sample. A timer older than 3000 ms is reset to 0, and one
        // between 1000 and 3000 ms sends code 95 and clears all timers. For example, a loud sample
        // at t=0 starts the timer and a loud sample at t=1200 sends the report. Any sample at or
        // below 200 resets that user's timer.
        lock.lock();
        try {
            if (level > 200) {
                if (System.currentTimeMillis() - lastVolumeCheck > 5000) {
                    userVolumeTimes.clear();
                    Bundle data = handler.obtainBundle();
                    data.putLong("userId", userId);
                    lastVolumeCheck = System.currentTimeMillis();
                    return;
                } else {
                    lastVolumeCheck = System.currentTimeMillis();
                    Long cacheTime = userVolumeTimes.get(userId);
                    // A stored 0 is treated the same as no entry, so resetting a user's timer to 0
                    // lets their next loud sample start a new stretch.
                    if (cacheTime == null || cacheTime == 0) {
                        // remember when this user started to be loud
                        userVolumeTimes.put(userId, System.currentTimeMillis());
                        return;
                    } else {
                        // older than 3s: reset; between 1s and 3s: report the speaker
                        long currentTime = System.currentTimeMillis();
                        if (currentTime - cacheTime > 3000) {
                            userVolumeTimes.put(userId, 0L);
                            return;
                        } else if (currentTime - cacheTime > 1000) {
                            // Clearing every timer after a report means all users, including this
                            // one, must stay loud for another full second before the next report.
                            userVolumeTimes.clear();
                            Bundle data = handler.obtainBundle();
                            data.putLong("userId", userId);
                            data.putInt("volume", level);
                            sendMessage(95, data);
                            lastVolumeCheck = System.currentTimeMillis();
                        }
                    }
                }
            } else {
                // A quiet sample restarts only this user's stretch; the timers of other users are
                // left as they are.
                userVolumeTimes.put(userId, 0L);
            }
        } finally {
            lock.unlock();
        }
    }

    public void onPageChanged(int pageIndex) {
    }

    @Override
    public void onTimeUpdate(long time, long count) {
    }

    @Override
    public void onSyncStateChanged(int lastState, int isLast) {
        // Sync and screen state changes send only code 61 with type 6 or type 7; the view has to
        // read the new state itself.
        Bundle dataBundle = handler.obtainBundle();
        dataBundle.putInt("type", 6);
        sendMessage(61, dataBundle);
    }

    @Override
    public void onScreenChanged(int lastState, int isLast) {
        Bundle dataBundle = handler.obtainBundle();
        dataBundle.putInt("type", 7);
        sendMessage(61, dataBundle);
    }

    @Override
    public void onMuteChanged(int lastState, int isLast) {
    }

    @Override
    public void onChatReceived(long srcId, long dstId, boolean isAll, String text, int fontSize, boolean isBold, boolean isItalic,
                               boolean isUnderline, int color, String fontName) {
        // Chat from the local user is dropped here.
        if (srcId == ConfManager.getInstance().getLocalUserId())
            return;

        UserInfo userInfo = ConfManager.getInstance().getUser(srcId);
        UserInfo destInfo = ConfManager.getInstance().getUser(dstId);
        String srcName, dstName;
        srcName = userInfo == null ? "" : userInfo.getNickName();
        // A sender that cannot be found gets an empty name, and a target that cannot be found is
        // shown with the localized "all" name.
        dstName = destInfo == null ? getString2(R.string.act_menu_dst_name_all) : destInfo.getNickName();
        if (srcId == ConfManager.getInstance().getLocalUserId()) {
            srcName = getString2(R.string.act_menu_op_name_me);
        }
        // A message addressed to the local user shows the localized "me" name as the target.
        if (dstId == ConfManager.getInstance().getLocalUserId()) {
            dstName = getString2(R.string.act_menu_dst_name_me);
        }
        // The model is built with false and null as its last two arguments, and parseMsg builds
        // its display text from the two names before it is sent under code 43.
        ChatMessage model = new ChatMessage(srcId, dstId, isAll, text, fontSize, isBold, isItalic, isUnderline, color, fontName, false, null);
        model.parseMsg(srcName, dstName);
        Bundle data = new Bundle();
        data.putSerializable("chatMsgModel", model);
        sendMessage(43, data);
    }

    public void addChatMessage(ChatMessage model, boolean increase) {
        // Calls onPageChanged with the current page index, then publishes the model itself on the
        // default EventBus, so subscribers see every notice and chat message added here.
        onPageChanged(pageIndex);
        Bundle data = new Bundle();
        data.putSerializable("chatMsgModel", model);
        EventBus.getDefault().post(model);
        // keep the history bounded by dropping the oldest entries
        if (this.chatMessages.size() > 500) {
            this.chatMessages.subList(0, 200).clear();
        }
        if (this.chatMessages != null)
            this.chatMessages.add(model);
    }

    @Override
    public void onPrivilegeUpdate(int flag, int dstId) {
        Bundle dataBundle = handler.obtainBundle();
        dataBundle.putInt("type", 4);
        sendMessage(61, dataBundle);
    }

    @Override
    public void onMediaPrivilege(int flag, int dstId) {
        Bundle dataBundle = handler.obtainBundle();
        dataBundle.putInt("type", 4);
        sendMessage(61, dataBundle);
    }

    public void sendMessage(int event, Bundle bundle) {
        // Taking the Message from the handler ties it to that handler, so the event is handled on
        // the handler's thread; a null bundle leaves the message data empty.
        android.os.Message msg = handler.obtainMessage();
        msg.what = event;
        if (bundle != null) {
            msg.setData(bundle);
        }
        handler.sendMessage(msg);
    }

    /**
     * The delay is in milliseconds, as Handler.sendMessageDelayed expects; otherwise this builds
     * the message the same way as sendMessage.
     */
    public void sendMessageDelayed(int event, Bundle bundle, long delay) {
        android.os.Message msg = handler.obtainMessage();
        msg.what = event;
        if (bundle != null) {
            msg.setData(bundle);
        }
        handler.sendMessageDelayed(msg, delay);
    }

    /**
     * Keeps the local binder of FloatViewService while it is connected; the cast holds only when
     * the bound service returns a FloatViewService.LocalBinder.
     */
    public class FloatServiceConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            floatBinder = (FloatViewService.LocalBinder) service;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // A disconnect clears both the connection and the binder, so code that uses
            // floatBinder later must check it for null.
            connection = null;
            floatBinder = null;
        }
    }
}
