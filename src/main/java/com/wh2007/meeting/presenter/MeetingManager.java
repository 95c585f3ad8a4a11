/*
 * Drives the meeting room screen by turning numbered room events into seat, device and toolbar
 * changes. MessageHandler unpacks each event's Bundle on the handler thread and calls one private
 * method, which asks the ConfManager singleton to open or close remote video devices and asks
 * viewProxy to redraw seats, toasts and buttons. The ordered seat list userIds must stay in step
 * with which devices are open, which ties these methods to mainUserId, roomId (the local user's
 * id), lockState (set while a screen share is shown) and viewMode. A separate queue runs camera
 * start and stop actions one at a time under a 3000 ms timeout. bindActivity has to run before
 * initViews because it creates the handler every later step posts to, and unbindActivity stops the
 * camera and quits that handler.
 */
package com.wh2007.meeting.presenter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.wh2007.base.thread.executor.DefaultExecutorSupplier;
import com.wh2007.common.audio.ScreenShareNotifier;
import com.wh2007.common.audio.VoiceRouteManager;
import com.wh2007.common.error.ErrorMessages;
import com.wh2007.common.ui.BaseRvAdapter;
import com.wh2007.conf.manager.ConfManager;
import com.wh2007.hardware.camera.CameraConfig;
import com.wh2007.include.VideoSize;
import com.wh2007.media.buffer.FrameBuffer;
import com.wh2007.meeting.app.WHApp;
import com.wh2007.meeting.event.AudioModeEvent;
import com.wh2007.meeting.event.CameraErrorEvent;
import com.wh2007.meeting.model.ChatMessage;
import com.wh2007.meeting.model.RoomButtonItem;
import com.wh2007.meeting.model.SpeakerQueueItem;
import com.wh2007.meeting.fileshare.view.RoomPresenter;
import com.wh2007.meeting.service.AppStopService;
import com.wh2007.meeting.service.FloatViewService;
import com.wh2007.meeting.ui.activities.RoomActivity;
import com.wh2007.meeting.ui.adapters.RoomButtonRvAdapter;
import com.wh2007.meeting.util.MeetingFormatter;
import com.wh2007.meeting.util.StatusCodeUtil;
import com.wh2007.mvp.app.AppActivityManager;
import com.wh2007.mvp.config.PrefsUtils;
import com.wh2007.open.handler.BaseHandler;
import com.wh2007.open.util.AppInfoUtils;
import com.wh2007.open.util.LogUtil;
import com.wh2007.open.util.TimeUtil;
import com.wh2007.scrshare.adapter.ScrShareAdapter;
import com.wh2007.scrshare.mark.MarkMoveInfo;
import app.config.RoomInfo;
import app.config.UserInfo;

import org.greenrobot.eventbus.EventBus;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.locks.ReentrantLock;

public class MeetingManager extends MeetingRoomPresenter implements RoomPresenter {

    /**
     * Set in bindActivity and returned by getInstance, so it is null until a room has been bound;
     * volatile makes the assignment visible to threads other than the one that bound it.
     */
    private static volatile MeetingManager instance;
    /**
     * The cameraList entry that openCamera last picked by its stored index; unbindActivity stops
     * this camera when autoRestart is still true.
     */
    private CameraConfig currentCamera;
    /**
     * Read in initViews and re-read in handleCameraError; openCamera indexes it with the stored
     * camera_index, so it must hold at least one entry whenever openCamera builds a new config.
     */
    private List<CameraConfig> cameraList;
    /**
     * Built in initRoomButtons and stays null before that; every updateMenuItem call here
     * addresses its buttons by type number, not by list position.
     */
    private RoomButtonRvAdapter buttonAdapter;
    /**
     * Set true once capture starts and cleared by setAudioRunning(true) or by handleSpeakerChange
     * when recordingState is set; while true, setAudioRunning(false) does not reopen the camera.
     */
    private boolean cameraBusy;
    /**
     * Counts automatic camera reopen attempts in handleCameraError: two retries are made, the
     * third failure only shows a toast, and any harmless result resets it to 0.
     */
    private int retryCount = 0;
    /**
     * Held for the seat and volume work in handleSpeakerChangeFull; it is not taken anywhere else
     * in this class.
     */
    private ReentrantLock volumeLock = new ReentrantLock();
    /**
     * One slot shared by two timers, the camera queue timeout from processSpeakerQueue and the
     * volume-hide task from handleSpeakerChangeFull, so scheduling either one cancels whatever the
     * other had left here.
     */
    private ScheduledFuture<?> pendingTask;
    /**
     * Pending camera actions: enqueueCamera inserts at index 0, so the last element is the oldest
     * and is the one being run; stopCameraCapture removes it when it finishes. Type 1 stops a
     * camera and any other type starts capture.
     */
    private List<SpeakerQueueItem> speakerQueue = new ArrayList<>();
    /**
     * True while no camera action is running; enqueueCamera only kicks off processing when it is
     * true, startCameraCapture and stopCamera set it false, and stopCameraCapture and
     * clearSpeakerQueue set it back to true.
     */
    private boolean queueIdle = true;
    /**
     * Wall-clock milliseconds taken in bindActivity; updateDuration subtracts it from the current
     * time to get the elapsed meeting time.
     */
    private long startTime;
    /**
     * The fully built config the camera is opened with; null means the next openCamera call
     * rebuilds it from the stored preferences, which is how camera switches and retries force new
     * settings.
     */
    private CameraConfig selectedCamera;
    /**
     * Keeps a second runtime permission request from starting while one is still open; both the
     * granted and the denied callback clear it.
     */
    private boolean permissionRequesting = false;
    /**
     * Seconds left on a share invitation: handleShareRequest sets it to 7 and each message 45 tick
     * lowers it by one.
     */
    private int countDownSeconds;
    public int viewModeNew = 1;
    /**
     * When 1, onResume skips redrawing seats, and setCurrentSpeaker and clearUserIdsNow leave
     * devices alone; those two only touch devices while it is 0.
     */
    public int modelState = 0;
    /**
     * Cleared only by handleLoginError, so that unbindActivity then skips stopping the current
     * camera.
     */
    private boolean autoRestart = true;

    /**
     * Maps message.what to one MeetingManager method on the handler thread. Every case except 30,
     * 38, 39 and 96 needs a Bundle and silently ignores the message without one; missing keys read
     * as the Bundle getters' defaults of 0, false or null.
     */
    static class MessageHandler extends BaseHandler<MeetingManager> implements Serializable {
        MessageHandler(MeetingManager owner) {
            super(owner);
        }

        @Override
        protected void handleMessage(MeetingManager owner, Message message, Bundle data) {
            switch (message.what) {
                case 3:
                    if (data == null) {
                        break;
                    }
                    owner.handleConnectionError(data.getShort("resultCode"));
                    break;
                case 5: {
                    if (data == null) {
                        break;
                    }
                    long joinedId = data.getLong("userID");
                    owner.handleUserJoin(data.getShort("resultCode"), data.getInt("roomID"), joinedId, (UserInfo) data.getSerializable("info"));
                    break;
                }
                case 26:
                    if (data == null) {
                        break;
                    }
                    owner.handleSpeakerResult(data.getShort("resultCode"), data.getLong("userID"), (UserInfo) data.getSerializable("info"));
                    break;
                case 27:
                    if (data == null) {
                        break;
                    }
                    owner.handleSeatFlag(data.getShort("resultCode"), data.getLong("dstID"), data.getByte("index"));
                    break;
                case 29:
                    if (data == null) {
                        break;
                    }
                    owner.checkRoomEndTime(data.getLong("srvTime"));
                    break;
                case 30:
                    // Heartbeat: each run sends one and posts itself again one second later, so
                    // the chain runs until a handler removes message 30 (sign-out, room end, login
                    // error, kick) or the handler quits.
                    ConfManager.getInstance().sendHeartbeat();
                    sendEmptyMessageDelayed(30, 1000);
                    break;
                case 31: {
                    if (data == null) {
                        break;
                    }
                    short requestCode = data.getShort("resultCode");
                    // A result of -5492 is passed on as -5424, so handleSpeakerUp treats both
                    // codes the same way; all other codes pass through unchanged.
                    owner.handleSpeakerUp(requestCode == -5492 ? (short) -5424 : requestCode, data.getLong("speakerID"), data.getLong("opID"));
                    break;
                }
                case 32:
                    if (data == null) {
                        break;
                    }
                    owner.handleSpeakerCancel(data.getShort("resultCode"), data.getLong("cancelID"), data.getLong("opID"));
                    break;
                case 33:
                    if (data == null) {
                        break;
                    }
                    owner.handleShareResult(data.getShort("resultCode"), data.getLong("dstID"));
                    break;
                case 34:
                    if (data == null) {
                        break;
                    }
                    owner.handleSpeakerChange(data.getLong("dstID"), data.getLong("opID"));
                    break;
                case 35:
                    if (data == null) {
                        break;
                    }
                    owner.showSignoutTip(data.getString("reason"));
                    break;
                case 36:
                    if (data == null) {
                        break;
                    }
                    owner.handleLoginError(data.getString("reason"));
                    break;
                case 38:
                    owner.updateDuration();
                    break;
                case 39:
                    owner.refreshStreams();
                    break;
                case 40:
                    if (data == null) {
                        break;
                    }
                    owner.handleCameraError(data.getShort("resultCode"));
                    break;
                case 41:
                    if (data == null) {
                        break;
                    }
                    owner.showVolume(data.getLong("userId"), data.getInt("volume"), data.getBoolean("isshow", false));
                    break;
                case 43: {
                    if (data == null) {
                        break;
                    }
                    ChatMessage message1 = (ChatMessage) data.getSerializable("chatMsgModel");
                    owner.addChatMsg(message1);
                    break;
                }
                case 44:
                    if (data == null) {
                        break;
                    }
                    owner.handleShareRequest(data.getLong("opID"), data.getBoolean("bGrant"));
                    break;
                case 45: {
                    if (data == null) {
                        break;
                    }
                    // Posts the next tick one second ahead before counting down, so when
                    // countDownInvite reaches 0 and removes message 45 it cancels the copy posted
                    // just now and the chain ends.
                    Message msg = this.obtainMessage();
                    msg.what = 45;
                    msg.setData(data);
                    this.sendMessageDelayed(msg, 1000);
                    owner.countDownInvite(data.getBoolean("isOther"));
                    break;
                }
                case 47:
                    if (data == null) {
                        break;
                    }
                    owner.notifyAdminChange(data.getLong("userID"));
                    // Messages 47 and 86 do the same two steps, an admin toast check and then a
                    // seat refresh, but 47 reads the user from userID while 86 reads it from
                    // dstID.
                    owner.handleAudioMode(data.getInt("nowPrivilege"));
                    break;
                case 49:
                    if (data == null) {
                        break;
                    }
                    owner.updateNickName(data.getLong("id"), data.getString("name"));
                    break;
                case 50:
                    if (data == null) {
                        break;
                    }
                    owner.refreshSeat(data.getInt("orientation"));
                    break;
                case 51:
                    if (data == null) {
                        break;
                    }
                    owner.setCurrentSpeaker(data.getLong("opID"));
                    break;
                case 52:
                    if (data == null) {
                        break;
                    }
                    owner.clearUserIdsNow(data.getLong("opID"));
                    break;
                case 53:
                    if (data == null) {
                        break;
                    }
                    owner.handleSeatChange(data.getLong("dstID"), data.getInt("videoSize"), data.getInt("fps"));
                    break;
                case 54:
                    if (data == null) {
                        break;
                    }
                    owner.applyDefaultCamera(data.getLong("opID"));
                    break;
                case 55:
                    if (data == null) {
                        break;
                    }
                    owner.handleNetworkError(data.getShort("errCode"));
                    break;
                case 56:
                    if (data == null) {
                        break;
                    }
                    owner.noop();
                    break;
                case 57:
                    if (data == null) {
                        break;
                    }
                    owner.showCountdown(data.getLong("opID"), data.getInt("countDown"));
                    break;
                case 58:
                    if (data == null) {
                        break;
                    }
                    owner.clearCountdown();
                    break;
                case 59:
                    if (data == null) {
                        break;
                    }
                    // The value is lowered before updateCountdown sees it: a countdown of 3 shows
                    // 2S, then 1S, and on the third tick it reaches 0 and clears the subtitle.
                    owner.updateCountdown(data.getInt("countDown") - 1);
                    break;
                case 60:
                    if (data == null) {
                        break;
                    }
                    owner.setNowName(data.getString("nowName"));
                    break;
                case 61:
                    if (data == null) {
                        break;
                    }
                    owner.sendStateMessage(data.getInt("type"));
                    break;
                case 62:
                    if (data == null) {
                        break;
                    }
                    owner.showKickTip(data.getString("reason"));
                    break;
                case 63:
                    if (data == null) {
                        break;
                    }
                    owner.handleAudioMode(data.getInt("nowPrivilege"));
                    break;
                case 66: {
                    if (data == null) {
                        break;
                    }
                    short resultCode = data.getShort("resultCode");
                    long pendingUser = data.getLong("opID");
                    int privilege = data.getInt("userState");
                    int value = data.getInt("value");
                    // The refresh in onUserJoined runs before handleUserState so the controls show
                    // the new state even when handleUserState returns early.
                    owner.onUserJoined(pendingUser);
                    owner.handleUserState(resultCode, pendingUser, privilege, value);
                    break;
                }
                case 67:
                    if (data == null) {
                        break;
                    }
                    owner.updateShareFloat(data.getBoolean("bAllow"));
                    break;
                case 68:
                    if (data == null) {
                        break;
                    }
                    owner.drawMark(data.getLong("opID"), (MarkMoveInfo) data.getSerializable("markMove"));
                    break;
                case 69:
                    if (data == null) {
                        break;
                    }
                    owner.updateVolumeFloat(data.getLong("userID"), data.getInt("moveID"));
                    break;
                case 70:
                    if (data == null) {
                        break;
                    }
                    owner.hideFloatView(data.getLong("opID"));
                    break;
                case 71:
                    if (data == null) {
                        break;
                    }
                    owner.showAdminNotice(data.getLong("opID"), data.getLong("dstID"), data.getInt("type"), data.getInt("value"));
                    break;
                case 86:
                    if (data == null) {
                        break;
                    }
                    owner.notifyAdminChange(data.getLong("dstID"));
                    owner.handleAudioMode(data.getInt("nowPrivilege"));
                    break;
                case 87:
                    if (data == null) {
                        break;
                    }
                    owner.showApplyTip(data.getInt("roomID"), data.getString("nickname"), data.getBoolean("cancel"));
                    break;
                case 95:
                    if (data == null) {
                        break;
                    }
                    owner.handleSpeakerChangeFull(data.getLong("userId"), data.getInt("volume"));
                    break;
                case 96:
                    owner.showNetworkError();
                    break;
                default:
                    break;
            }
        }

        /**
         * Nothing needs to be released when the looper stops.
         */
        @Override
        protected void beforeQuitLooper(MeetingManager owner) {

        }
    }

    /**
     * Used by setAudioRunning before it queues a new action, so stale starts or stops from before
     * a foreground change never run; it also cancels whichever timer currently sits in
     * pendingTask.
     */
    private void clearSpeakerQueue() {
        speakerQueue.clear();
        queueIdle = true;
        if (pendingTask != null)
            pendingTask.cancel(true);
    }

    /**
     * Runs the oldest queued camera action and arms a repeating 3000 ms timeout. If the action has
     * not finished by then, the timer posts stopCameraCapture to the handler, which drops it and
     * calls back here for the next one; with an empty queue nothing is scheduled.
     */
    private void processSpeakerQueue() {
        if (speakerQueue.size() > 0) {
            if (pendingTask != null) {
                pendingTask.cancel(true);
            }
            // The oldest queued camera action is handled; the timer drops it if it does not finish in time.
            pendingTask = DefaultExecutorSupplier.scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {
                    // Timer path: drop the oldest item, which has not finished within 3000 ms, and
                    // move on to the next one. The queue is only changed on the handler thread.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            stopCameraCapture();
                        }
                    });
                }
            }, 3000, 3000);
            // Because enqueueCamera adds at index 0, a queue of [start, stop] runs the stop first,
            // since it was queued earlier.
            SpeakerQueueItem item = speakerQueue.get(speakerQueue.size() - 1);
            // For a stop the camera may be null, in which case stopCamera falls back to the first
            // camera ConfManager reports as open.
            if (item.getType() == 1) {
                stopCamera(item.getCamera(), item.getReason());
            } else {
                startCameraCapture();
            }
        }
    }

    /**
     * When another activity sits above the room, activities above the room's context are finished
     * first so the result lands on the visible room screen.
     */
    private void exitRoom() {
        if (!isRoomActivityShown())
            AppActivityManager.getInstance().finishActivitiesAbove((Activity) viewProxy.getContext());
        finishActivity();
    }

    /**
     * Only records result code 3 on the hosting Activity and hides the loading view; this method
     * itself does not call finish.
     */
    private void finishActivity() {
        ((Activity) viewProxy.getContext()).setResult(3);
        viewProxy.hideLoading();
    }

    /**
     * Shows a join-request toast only when at least one user is waiting and the local user passes
     * ConfManager.hasItem. The loop leaves userName holding whichever entry HashMap iteration
     * yields last, so with several waiting users only one name appears.
     */
    private void notifyPendingJoin() {
        ConfManager mConfManager = ConfManager.getInstance();
        HashMap<Long, String> petition = mConfManager.getWaitingUsers();
        if (petition.size() > 0 && mConfManager.hasItem(mConfManager.getLocalUserId())) {
            String userName = "";
            for (HashMap.Entry<Long, String> entry : petition.entrySet()) {
                userName = entry.getValue();
            }
            if (petition.size() > 1) {
                viewProxy.showToast("(" + userName + ")" + getString(com.wh2007.cloudworld.R.string.pt_room_apply_join_roon));
            } else {
                viewProxy.showToast("(" + userName + ")" + getString(com.wh2007.cloudworld.R.string.pt_room_apply_join_roon));
            }
        }
    }

    /**
     * Returns null until bindActivity has run on some instance.
     */
    public static MeetingManager getInstance() {
        return instance;
    }

    /**
     * Builds the toolbar; addItem order is the on-screen order, while the first constructor
     * argument is the type that clicks and updateMenuItem calls switch on, so type 6 (chat) shows
     * before type 7 (mic).
     */
    private void initRoomButtons() {
        int micLabelRes;
        // Setting index 4 reading 0 gives the open-input label with state 0, any other value gives
        // the close-input label with state 1; updateItemValue applies the same mapping later.
        if (ConfManager.getInstance().getIntByIndex(4) == 0) {
            micLabelRes = 0;
        } else {
            micLabelRes = 1;
        }

        String micLabel = getString((ConfManager.getInstance().getIntByIndex(4) == 0) ? com.wh2007.cloudworld.R.string.pt_room_audio_input_open : com.wh2007.cloudworld.R.string.pt_room_audio_input_close);
        buttonAdapter = new RoomButtonRvAdapter(viewProxy.getContext());
        viewProxy.setButtonAdapter(buttonAdapter);
        buttonAdapter.addItem(new RoomButtonItem(0, com.wh2007.cloudworld.R.drawable.selector_room_iv_share, com.wh2007.cloudworld.R.drawable.selector_btn_bg_select, getString(com.wh2007.cloudworld.R.string.act_menu_screen_share), com.wh2007.cloudworld.R.color.common_base_white, 0));
        buttonAdapter.addItem(new RoomButtonItem(1, com.wh2007.cloudworld.R.drawable.selector_room_iv_mic, com.wh2007.cloudworld.R.drawable.selector_btn_bg_select, getString(com.wh2007.cloudworld.R.string.act_menu_apply_for_a_speech), com.wh2007.cloudworld.R.color.common_base_white, 0));
        buttonAdapter.addItem(new RoomButtonItem(2, com.wh2007.cloudworld.R.drawable.ic_mode_gray, com.wh2007.cloudworld.R.drawable.selector_btn_bg_select, getString(com.wh2007.cloudworld.R.string.xml_room_audio_model), com.wh2007.cloudworld.R.color.common_base_white, 0));
        buttonAdapter.addItem(new RoomButtonItem(6, com.wh2007.cloudworld.R.drawable.ic_chat_while, com.wh2007.cloudworld.R.drawable.selector_btn_bg_select, getString(com.wh2007.cloudworld.R.string.xml_chat_title), com.wh2007.cloudworld.R.color.common_base_white, 0));
        buttonAdapter.addItem(new RoomButtonItem(7, com.wh2007.cloudworld.R.drawable.selector_room_iv_voice, com.wh2007.cloudworld.R.drawable.selector_btn_bg_select, micLabel, com.wh2007.cloudworld.R.color.common_base_white, micLabelRes));
        buttonAdapter.addItem(new RoomButtonItem(8, com.wh2007.cloudworld.R.drawable.ic_video_round, com.wh2007.cloudworld.R.drawable.selector_btn_bg_select, getString(com.wh2007.cloudworld.R.string.xml_attendee_right_splx), com.wh2007.cloudworld.R.color.common_base_white, 0));
        buttonAdapter.addItem(new RoomButtonItem(3, com.wh2007.cloudworld.R.drawable.ic_hangup, com.wh2007.cloudworld.R.drawable.selector_btn_red_bg_select, getString(com.wh2007.cloudworld.R.string.pt_room_hang_up), com.wh2007.cloudworld.R.color.common_base_white, 0));
        buttonAdapter.addItem(new RoomButtonItem(4, com.wh2007.cloudworld.R.drawable.ic_attender_while, com.wh2007.cloudworld.R.drawable.selector_btn_bg_select, getString(com.wh2007.cloudworld.R.string.xml_act_menu_members), com.wh2007.cloudworld.R.color.common_base_white, 0));
        buttonAdapter.addItem(new RoomButtonItem(5, com.wh2007.cloudworld.R.drawable.ic_more_room, com.wh2007.cloudworld.R.drawable.selector_btn_bg_select, getString(com.wh2007.cloudworld.R.string.xml_act_menu_more_func), com.wh2007.cloudworld.R.color.common_base_white, 0));
        buttonAdapter.setOnItemClickListener(new BaseRvAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseRvAdapter.BaseRvHolder holder, int position) {
                // The listener drops clicks while the view is fullscreen, and every accepted click
                // pushes the 5-second toolbar timer (message 39) back before acting.
                RoomButtonItem room = buttonAdapter.getItems().get(position);
                if (null == room) {
                    return;
                }
                if (viewProxy.isFullscreen())
                    return;
                MeetingManager.this.restartToolbarTimer(false);
                switch (room.getType()) {
                    case 0:
                        MeetingManager.this.toggleScreenShare();
                        break;
                    case 1:
                        MeetingManager.this.toggleSpeech();
                        break;
                    case 2:
                        MeetingManager.this.switchAudioMode();
                        break;
                    case 3:
                        MeetingManager.this.viewProxy.hideToolbar();
                        break;
                    case 4:
                        MeetingManager.this.showMembers();
                        break;
                    case 5:
                        MeetingManager.this.showMoreFunctions();
                        break;
                    case 6:
                        // Opening chat resets the unread counter, and onPageChanged(0) writes that
                        // 0 into the badge on the type 6 button.
                        MeetingManager.this.pageIndex = 0;
                        MeetingManager.this.onPageChanged(0);
                        MeetingManager.this.viewProxy.saveState(new Bundle());
                        break;
                    case 7:
                        MeetingManager.this.toggleAudioInput();
                        break;
                    case 8:
                        MeetingManager.this.viewProxy.loadConfig(new Bundle());
                        break;
                }
            }
        });
    }

    /**
     * renderSeat draws nothing unless this holds, so seat changes made while another screen is on
     * top only update userIds.
     */
    private boolean isRoomActivityShown() {
        return AppActivityManager.getInstance().getCurrentActivity() instanceof RoomActivity;
    }

    /**
     * Walks the seats from last to first so removals do not shift the indices still to be visited.
     * It closes remote video with flag 0 and drops each seat, but keeps seat 0 when it holds
     * mainUserId and leaves the local user seated. For example, [A(main), me, B] becomes [A, me]:
     * B is closed and removed, me at index 1 is kept, and index 0 is skipped.
     */
    private void syncCameraStreams() {
        for (int i = userIds.size() - 1; i > -1; i--) {
            if (getUserId(0) == mainUserId) {
                if (i != 0) {
                    if (getUserId(i) != roomId) {
                        ConfManager.getInstance().closeDevice(getUserId(i), (byte) 0);
                    }
                    if (i != 1 || getUserId(i) != roomId) {
                        viewProxy.setRoomLayout(i);
                        removeUserIdAt(i);
                    }
                }
            } else {
                if (i != 0 || getUserId(i) != mainUserId) {
                    if (getUserId(i) != roomId) {
                        ConfManager.getInstance().closeDevice(getUserId(i), (byte) 0);
                    }
                    if (i != 0 || getUserId(i) != roomId) {
                        viewProxy.setRoomLayout(i);
                        removeUserIdAt(i);
                    }
                }
            }
        }
        // The local user is re-added only when the walk removed them, and is then drawn at the
        // last index from ConfManager's local frame.
        if (userIds.contains(roomId)) {
            return;
        }
        addUserId(roomId);
        FrameBuffer frame = ConfManager.getInstance().getFrameBuffer(roomId, (byte) 0);
        if (null != frame) {
            renderSeat(userIds.size() - 1, frame, roomId, ConfManager.getInstance().getNickName());
        }
    }

    /**
     * Runs 5 seconds after the last toolbar click through message 39 and only switches the view's
     * loading state on.
     */
    private void refreshStreams() {
        viewProxy.setLoading(true);
    }

    /**
     * Shows the network toast first and leaves the room 3 seconds later on the handler thread.
     */
    private void showNetworkError() {
        viewProxy.showToast(getString(com.wh2007.cloudworld.R.string.pt_room_network));
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                MeetingManager.this.exitRoom();
            }
        }, 3 * 1000);
    }

    /**
     * Also cancels any pending countdown tick, so a later message 59 cannot redraw the notice
     * after it was cleared.
     */
    private void clearCountdown() {
        viewProxy.showSubtitle("");
        handler.removeMessages(59);
    }

    /**
     * Builds selectedCamera only when it is null. Stored preferences read -1 when unset, and the
     * defaults are camera index 1 if there are several cameras (else 0), size 1, fps 11 and
     * rotation 0.
     */
    private void openCamera() {
        if (selectedCamera == null) {
            // With two cameras and no stored index, cameraIdx becomes 1; if only one camera is
            // left and the stored index is 1, the range check below falls back to 0.
            int prefCamera = (cameraList.size() > 1) ? 1 : 0;
            int cameraIdx = (PrefsUtils.getInt("camera_index") == -1) ? prefCamera
                    : PrefsUtils.getInt("camera_index");
            int cameraSize = (PrefsUtils.getInt("camera_size") == -1) ? 1
                    : PrefsUtils.getInt("camera_size");
            int cameraFps = (PrefsUtils.getInt("camera_fps") == -1) ? 11
                    : PrefsUtils.getInt("camera_fps");
            int cameraRotation = (PrefsUtils.getInt("camera_rotate") == -1) ? 0
                    : PrefsUtils.getInt("camera_rotate");
            // handleSeatChange stores 7 as the camera size after a 1920-wide request, and that
            // value is turned back into 6 here.
            if (cameraSize == 7) {
                cameraSize = 6;
            }
            if (cameraIdx >= cameraList.size()) {
                cameraIdx = prefCamera;
            }
            PrefsUtils.putInt("camera_index", cameraIdx);

            currentCamera = cameraList.get(cameraIdx);
            CameraConfig.CameraConfigBuilder builder = new CameraConfig.CameraConfigBuilder();
            builder.setCameraId(currentCamera.getCameraId());
            builder.setCameraType(currentCamera.getCameraType());
            builder.setSurfaceView(viewProxy.getSurfaceView());
            builder.setResolution(cameraSize);
            builder.setDataAngle(cameraRotation);
            builder.setFps(cameraFps);
            selectedCamera = builder.build();
        }
        // Queued as a type 2 action; enqueueCamera ignores it when a type 2 is already the newest
        // queued item.
        enqueueCamera(2, selectedCamera, "");
    }

    /**
     * Rebuilds seats from ConfManager when the room view opens. roomId becomes the local user id,
     * a running share sets lockState and shows the share view instead of video, and a missing
     * local frame leaves the room.
     */
    private void loadRoomState() {
        clearUserIds();
        roomId = ConfManager.getInstance().getLocalUserId();
        boolean isScreenSharing = ConfManager.getInstance().isSharing();
        if (isScreenSharing) {
            lockState = true;
            ScrShareAdapter adapter = ConfManager.getInstance().getShareAdapter();
            if (adapter == null) {
                exitRoom();
                return;
            }
            viewProxy.setScreenOn(true);
            UserInfo info = ConfManager.getInstance().getUser(
                    ConfManager.getInstance().getShareOwnerId());
            String remoterName = info != null ? info.getNickName() : "";
            viewProxy.onShareStarted(true, adapter, remoterName);
        } else {
            FrameBuffer frame = ConfManager.getInstance().getFrameBuffer(
                    ConfManager.getInstance().getLocalUserId(), (byte) 0);
            if (null != frame) {
                renderSeat(0, frame, ConfManager.getInstance().getLocalUserId(), ConfManager.getInstance().getNickName());
            } else {
                viewProxy.showToast(getString(com.wh2007.cloudworld.R.string.pt_room_close));
                exitRoom();
                return;
            }
        }

        // A current speaker becomes mainUserId and is opened with flag 0x0F, the flag used here
        // for the speaker's main stream; that open is skipped while a share is running.
        long speaker = ConfManager.getInstance().getSpeakerId();
        int maxAttenders = 0;
        if (0L != speaker) {
            // The previous mainUserId goes into lastSpeakTime, which handleSeatFlag and
            // addUserSeat use to move that user to the front.
            lastSpeakTime = mainUserId;
            mainUserId = speaker;
            updateShareState();
            if (!isScreenSharing) {
                ConfManager.getInstance().openDevice(speaker, (byte) 0x0F);
            }
        }
        addUserId(roomId);
        // This loop only opens devices and never adds to userIds; handleSeatFlag later inserts
        // users who are not yet seated.
        for (UserInfo user : ConfManager.getInstance().getUserList()) {
            if (user.getID() == roomId) {
                continue;
            }
            // During a share every remote user is skipped, so no remote video is opened.
            if (isScreenSharing) {
                user.getID();
                continue;
            }
            if (roomId == user.getID() || speaker == user.getID()) {
                continue;
            }
            // A return of 0 from openDevice is counted as success; failed opens do not use up one
            // of the free places.
            if (ConfManager.getInstance().openDevice(user.getID(), (byte) 0) == 0) {
                maxAttenders++;
            }
            // Stops once the successful opens reach defaultViewCount minus getUserCount(); for
            // example, if those are 4 and 1, at most three devices are opened.
            if (maxAttenders >= defaultViewCount - getUserCount()) {
                break;
            }
        }
    }

    /**
     * The rationale step continues at once without asking the user. Both callbacks clear
     * permissionRequesting before acting, so a later call can ask again.
     */
    private void requestCameraPermission() {
        if (permissionRequesting) {
            return;
        }
        permissionRequesting = true;
        com.yanzhenjie.permission.AndPermission.with(WHApp.getInstance()).runtime().permission(com.yanzhenjie.permission.Permission.Group.CAMERA)
                .rationale(new com.yanzhenjie.permission.Rationale<List<String>>() {
                    @Override
                    public void showRationale(Context context, List<String> list, com.yanzhenjie.permission.RequestExecutor state) {
                        state.execute();
                    }
                })
                .onGranted(new com.yanzhenjie.permission.Action<List<String>>() {
                    @Override
                    public void onAction(List<String> permissions) {
                        // The camera is opened only when CAMERA is among the granted permissions.
                        permissionRequesting = false;
                        for (int i = 0; i < permissions.size(); i++) {
                            if (permissions.get(i).equals(android.Manifest.permission.CAMERA)) {
                                MeetingManager.this.openCamera();
                            }
                        }
                    }
                })
                .onDenied(new com.yanzhenjie.permission.Action<List<String>>() {
                    @Override
                    public void onAction(List<String> permissions) {
                        // On denial the raised-hand and share status views are reset, so the UI
                        // does not show a capture that never started.
                        permissionRequesting = false;
                        for (int i = 0; i < permissions.size(); i++) {
                            if (permissions.get(i).equals(android.Manifest.permission.CAMERA)) {
                                MeetingManager.this.viewProxy
                                        .showToast(MeetingManager.this.getString(com.wh2007.cloudworld.R.string.pt_room_permission_camera_fail));
                                MeetingManager.this.viewProxy
                                        .setHandRaised(false, "");
                                MeetingManager.this.viewProxy
                                        .setShareStatus(false, MeetingManager.this.getString(com.wh2007.cloudworld.R.string.pt_room_permission_camera_fail));
                            }
                        }
                    }
                })
                .start();
    }

    /**
     * Runs one queued start action. On success the item stays queued with queueIdle false until
     * the 3000 ms timer or handleCameraError finishes it; with no config it returns and leaves the
     * item for the timer to drop.
     */
    private void startCameraCapture() {
        if (selectedCamera == null) {
            return;
        }
        cameraBusy = true;
        int status = ConfManager.getInstance().openCamera(selectedCamera);
        queueIdle = false;
        viewProxy.setHandRaised(true, "");
        // On a non-zero status the item is dropped at once. For -4332 the config is cleared and
        // camera_size 3 is stored, so the reopen builds new settings; any other failure posts
        // CameraErrorEvent. Both paths end in a toast of the error.
        if (status != 0) {
            stopCameraCapture();
            if (status == -4332) {
                selectedCamera = null;
                PrefsUtils.putInt("camera_size", 3);
                if (viewProxy.getContext().getPackageManager()
                        .checkPermission(android.Manifest.permission.CAMERA,
                                AppInfoUtils.getPackageName(viewProxy.getContext())) != PackageManager.PERMISSION_GRANTED) {
                    requestCameraPermission();
                } else {
                    openCamera();
                }
            } else {
                EventBus.getDefault().post(new CameraErrorEvent());
            }

            String msg = ErrorMessages.getErrorMessage((short) status);
            viewProxy.showToast(msg);
        }
    }

    /**
     * Ends the running camera action: it removes the oldest item, cancels the timeout and starts
     * the next one. It serves as the normal finish, the timeout callback and the error path, and
     * on an empty queue it only marks the queue idle.
     */
    private void stopCameraCapture() {
        if (speakerQueue.size() > 0) {
            speakerQueue.remove(speakerQueue.size() - 1);
        }
        if (pendingTask != null) {
            pendingTask.cancel(true);
        }
        queueIdle = true;
        processSpeakerQueue();
    }

    /**
     * Float views are dismissed whenever a binder exists, but the binder and connection are
     * cleared only when there was a connection to unbind.
     */
    private void unbindFloatService() {
        if (floatBinder != null) {
            floatBinder.dismissViews();
        }
        if (connection != null) {
            viewProxy.getContext().unbindService(connection);
            floatBinder = null;
            connection = null;
        }
    }

    /**
     * Sets the speech button (type 1) from the local user's presence code: 201/203 give the cancel
     * label with state 1, 202/204 the apply label with state 0, and 205 the waiting icon with
     * state 2. Other codes, or a missing user, leave it unchanged.
     */
    private void updateSpeechButton() {
        UserInfo currentUser = ConfManager.getInstance().getUser(roomId);
        if (null == currentUser)
            return;
        switch (StatusCodeUtil.getPresenceCode(currentUser)) {
            case 201:
            case 203:
                updateMenuItemWithIcon(buttonAdapter, 1, com.wh2007.cloudworld.R.drawable.selector_room_iv_mic, getString(com.wh2007.cloudworld.R.string.act_menu_cancel_speech), 1);
                break;
            case 202:
            case 204:
                updateMenuItemWithIcon(buttonAdapter, 1, com.wh2007.cloudworld.R.drawable.selector_room_iv_mic, getString(com.wh2007.cloudworld.R.string.act_menu_apply_for_a_speech), 0);
                break;
            case 205:
                updateMenuItemWithIcon(buttonAdapter, 1, com.wh2007.cloudworld.R.drawable.ic_voice_wait, getString(com.wh2007.cloudworld.R.string.xml_room_apply_for_a_wait), 2);
                break;
        }
    }

    /**
     * The view's muted flag follows whether a main speaker is set, since any non-zero mainUserId
     * turns it on.
     */
    private void updateShareState() {
        viewProxy.setAudioMuted(mainUserId != 0L);
    }

    /**
     * Frees the seat of a user whose speech ended, but only when they are seated, are not the main
     * speaker and their device is already closed. Later seats shift down one and are redrawn, then
     * free places are refilled by opening devices of users whose video is not yet open.
     */
    private void dropFromSeats(long userId) {
        if (!userIds.contains(userId)) {
            return;
        }
        if (mainUserId == userId) {
            return;
        }
        int seat = userIds.indexOf(userId);
        if (ConfManager.getInstance().isDeviceOpen(userId, (byte) 0)) {
            return;
        }

        viewProxy.setRoomLayout(seat);
        ConfManager.getInstance().closeDevice(userId, (byte) 0);
        removeUserId(userId);

        // For example, dropping X from [M, me, X, Y] moves Y to index 2, so only seat 2 is
        // redrawn.
        for (int i = seat; i < userIds.size(); i++) {
            long uid = getUserId(i);
            UserInfo info = ConfManager.getInstance().getUser(uid);
            FrameBuffer frame = ConfManager.getInstance().getFrameBuffer(uid, (byte) 0);
            if (null != info && null != frame) {
                renderSeat(i, frame, info.getID(), info.getNickName());
            }
        }

        int newSize = userIds.size();
        if (newSize >= defaultViewCount) {
            return;
        }
        // The fill loop uses the same limit as loadRoomState, defaultViewCount minus
        // getUserCount() successful opens.
        int idx = 0;
        for (UserInfo u : ConfManager.getInstance().getUserList()) {
            if (u.getID() == roomId
                    || ConfManager.getInstance().isDeviceOpen(u.getID(), (byte) 0))
                continue;
            if (ConfManager.getInstance().openDevice(u.getID(), (byte) 0) == 0) {
                idx++;
            }
            if (idx >= defaultViewCount - getUserCount()) {
                break;
            }
        }
        if (newSize < defaultViewCount) {
            viewProxy.setRoomLayout(newSize);
        }
    }

    /**
     * Stops the countdown in ConfManager and also drops any pending local tick (message 59), which
     * would otherwise go on updating the notice.
     */
    public void stopMeeting() {
        ConfManager.getInstance().stopCountdown();
        handler.removeMessages(59);
    }

    public void showMembers() {
        Bundle mBundle = new Bundle();
        viewProxy.restoreSettings(mBundle);
    }

    /**
     * Switching is allowed only when nobody shares (getShareOwnerId() is 0) or this user is the sharer.
     */
    public void switchAudioMode() {
        if (ConfManager.getInstance().getShareOwnerId() == 0
                || ConfManager.getInstance().getShareOwnerId() == roomId) {
            // Passes viewMode != 1, so the request goes the other way from the current mode;
            // viewMode itself is not changed here, only in handleUserState.
            int type = ConfManager.getInstance().switchViewMode(viewMode != 1);
            if (0 != type) {
                viewProxy.showError(getString(com.wh2007.cloudworld.R.string.pt_room_switch_model_fail));
            }
        } else {
            viewProxy.showError(getString(com.wh2007.cloudworld.R.string.pt_room_other_share_no_model));
        }
    }

    /**
     * Collects the current camera type and id (only when a config exists) and the audio route for
     * the settings screen. commonHelper is read without a check, so this expects initViews' posted
     * runnable to have created it.
     */
    public void showMoreFunctions() {
        Bundle bundle = new Bundle();
        if (selectedCamera != null) {
            bundle.putInt("bundle_key_camera_type",
                    selectedCamera.getCameraType());
            bundle.putInt("bundle_key_camera_id",
                    selectedCamera.getCameraId());
        }
        bundle.putInt("bundle_key_audio_mode",
                commonHelper.getAudioRoute());
        viewProxy.applyConfig(bundle);
    }

    /**
     * Acts as a toggle: while sharing, only the owner can stop and reset the share and others get
     * an error. To start on API 23 and above the overlay permission is needed, and without it the
     * view's exitRoom is called instead.
     */
    public void toggleScreenShare() {
        if (ConfManager.getInstance().isSharing()) {
            if (roomId == ConfManager.getInstance().getShareOwnerId()) {
                ConfManager.getInstance().stopScreenShare();
                ConfManager.getInstance().resetShare();
            } else {
                viewProxy.showError(getString(com.wh2007.cloudworld.R.string.pt_room_other_share));
            }
        } else {
            // Check for overlay permission.
            if (Build.VERSION.SDK_INT >= 23) {
                if (!Settings.canDrawOverlays(viewProxy.getContext())) {
                    viewProxy.exitRoom();
                    return;
                }
            }
            int type = ConfManager.getInstance().startScreenShare();
            if (0 != type) {
                viewProxy.showError(ErrorMessages.getErrorMessage((short) type));
            }
        }
    }

    /**
     * screenLocked blocks repeat taps until handleSpeakerUp or handleSpeakerCancel clears it.
     * audioMuted is set true by a successful handleSpeakerUp, so a true value means the local user
     * holds the floor and the tap cancels; otherwise it applies.
     */
    public void toggleSpeech() {
        if (screenLocked) {
            return;
        }
        screenLocked = true;
        final ConfManager mConfManager = ConfManager.getInstance();
        int ret = 0;
        ret = mConfManager.getIntByIndex(3);
        screenLocked = true;
        if (audioMuted) {
            ret = mConfManager.cancelSpeech(roomId);
            if (0 != ret) {
                viewProxy.showError(ErrorMessages.getErrorMessage((short) ret));
            }
        } else {
            mConfManager.applySpeech();
        }
    }

    /**
     * videoMuted is set first so the handlers that check it ignore room events that arrive while
     * leaving.
     */
    public void returnToRoom() {
        videoMuted = true;
        ConfManager.getInstance().leaveRoom();
        viewProxy.showLoading(getString(com.wh2007.cloudworld.R.string.xml_act_attendee_returning));
    }

    /**
     * Elapsed whole seconds since bindActivity, re-posted every second through message 38; for
     * example, 125000 ms after binding it passes 125 to formatDuration.
     */
    public void updateDuration() {
        long duration = (System.currentTimeMillis() - startTime) / 1000;

        viewProxy.showDialog(roomName, MeetingFormatter.formatDuration(duration));
        handler.sendEmptyMessageDelayed(38, 1000);
    }

    /**
     * On API 23 and above the overlay permission gates everything: without it the user only gets a
     * toast and a failed share status. With it, or below API 23, the float service is bound during
     * a share if not yet bound, and the camera is opened after a permission check.
     */
    public void checkOverlayAndCamera() {
        // Check for overlay permission and camera opening.
        if (Build.VERSION.SDK_INT >= 23) {
            if (!Settings.canDrawOverlays(viewProxy.getContext())) {
                // Toast that overlay permission not granted.
                viewProxy.showToast(getString(com.wh2007.cloudworld.R.string.pt_room_suspension_permission_no));
                viewProxy.setShareStatus(false, getString(com.wh2007.cloudworld.R.string.pt_room_suspension_fail));
            } else {
                if (connection == null && ConfManager.getInstance().isSharing()) {
                    bindFloatService();
                }
                viewProxy.refreshView();
                if (viewProxy.getContext().getPackageManager()
                        .checkPermission(android.Manifest.permission.CAMERA,
                                AppInfoUtils.getPackageName(viewProxy.getContext())) != PackageManager.PERMISSION_GRANTED) {
                    requestCameraPermission();
                } else {
                    openCamera();
                }
            }
        } else {
            if (connection == null && ConfManager.getInstance().isSharing()) {
                bindFloatService();
            }
            viewProxy.refreshView();
            if (viewProxy.getContext().getPackageManager()
                    .checkPermission(android.Manifest.permission.CAMERA,
                            AppInfoUtils.getPackageName(viewProxy.getContext())) != PackageManager.PERMISSION_GRANTED) {
                requestCameraPermission();
            } else {
                openCamera();
            }
        }
    }

    /**
     * The speech button is updated first, even when the local user record is missing. With no open
     * camera the video flag is passed as false with an empty text; isAudioOnlyType turns state
     * value 1 into true.
     */
    public void refreshControls() {
        updateSpeechButton();
        int videoState = ConfManager.getInstance().getVideoState();
        int audioState = ConfManager.getInstance().getIntByIndex(3);
        UserInfo self = ConfManager.getInstance().getUser(roomId);
        if (null == self)
            return;
        if (ConfManager.getInstance().getOpenCameras().size() == 0) {
            viewProxy.setRecordingState(isAudioOnlyType(audioState), false,
                    "", StatusCodeUtil.getPresenceCode(self));
        } else {
            viewProxy.setRecordingState(isAudioOnlyType(audioState),
                    isAudioOnlyType(videoState),
                    getString(com.wh2007.cloudworld.R.string.pt_room_video_forbidden), StatusCodeUtil.getPresenceCode(self));
        }
    }

    /**
     * Flips setting index 4 between 0 and 1 by writing the opposite value; a non-zero return shows
     * the error and skips the event. The mic button label is updated separately by
     * updateItemValue.
     */
    public void toggleAudioInput() {
        final ConfManager mConfM = ConfManager.getInstance();
        int ret = 0;

        if (mConfM.getIntByIndex(4) == 0) {
            ret = mConfM.getValue(4, 1);
            if (0 != ret) {
                viewProxy.showError(ErrorMessages.getErrorMessage((short) ret));
                return;
            }
        } else {
            ret = mConfM.getValue(4, 0);
            if (0 != ret) {
                viewProxy.showError(ErrorMessages.getErrorMessage((short) ret));
                return;
            }
        }
        // The event carries the current audio route; it is skipped until the route manager exists.
        if (commonHelper != null)
            EventBus.getDefault().post(new AudioModeEvent(4, commonHelper.getAudioRoute(), false));
    }

    /**
     * Restarts audio one second later on the handler thread.
     */
    public void scheduleRefresh() {
        handler.postDelayed(new Runnable() {
            public void run() {
                ConfManager.getInstance().restartAudio();
            }
        }, 1000);
    }

    /**
     * Needs the overlay permission on API 23 and above and leaves the room without it. An existing
     * binder only restarts marking, so the service is bound once per connection.
     */
    public void bindFloatService() {
        if (Build.VERSION.SDK_INT >= 23) {
            if (!Settings.canDrawOverlays(viewProxy.getContext())) {
                viewProxy.exitRoom();
                return;
            }
        }
        if (floatBinder != null) {
            floatBinder.startMarking();
            return;
        }
        connection = new MeetingRoomPresenter.FloatServiceConnection();
        Intent intent = new Intent(viewProxy.getContext(), FloatViewService.class);
        viewProxy.getContext().bindService(intent, connection, Context.BIND_AUTO_CREATE);
        // Capture is switched off in ConfManager right after the bind request, without waiting for
        // the connection.
        ConfManager.getInstance().setCaptureEnabled(false);
    }

    /**
     * A true value prepares the mark layout in the float window; a false value resets marking and
     * tells the user the share is not ready.
     */
    private void updateShareFloat(boolean allowed) {
        if (allowed) {
            if (floatBinder != null) {
                floatBinder.ensureMarkLayout();
            }
        } else {
            if (floatBinder != null) {
                floatBinder.startMarking();
            }
            viewProxy.showToast(getString(com.wh2007.cloudworld.R.string.act_menu_screen_share_not_ready));
        }
    }

    /**
     * Called after message 45 has already re-posted itself: starting from 7 the view shows 6, 5
     * and so on, and the tick that shows 0 removes the pending message so the chain stops.
     */
    private void countDownInvite(boolean unBlackRoom) {
        countDownSeconds--;
        viewProxy.setVideoEnabled(countDownSeconds,
                unBlackRoom);
        if (countDownSeconds == 0) {
            handler.removeMessages(45);
        }
    }

    /**
     * Runs from message 50, which setOrientation debounces by 200 ms, and hands the orientation
     * value to setAudioRoute.
     */
    private void refreshSeat(int flag) {
        viewProxy.setAudioRoute(flag);
    }

    /**
     * Seats a joining user while a share is shown. The user recorded in lastSpeakTime goes to the
     * front and the record is cleared; otherwise the user is inserted before a trailing local
     * user, e.g. [A, B, me] plus C gives [A, B, C, me]. This branch reads the last element, so
     * userIds must not be empty.
     */
    private void addUserSeat(long userId) {
        if (lastSpeakTime == userId) {
            insertUserId(0, userId);
            lastSpeakTime = 0L;
        } else if (userIds.size() < defaultViewCount) {
            int size = userIds.size();
            insertUserId(userIds.get(userIds.size() - 1) == roomId ? userIds.size() - 1 : size, userId);
        }
        // Trims one overflow seat but keeps the local user: with defaultViewCount 4, [C, A, B, D,
        // me] has me at index 4, so D at index 3 is removed.
        if (userIds.size() > defaultViewCount) {
            if (userIds.get(defaultViewCount) == roomId) {
                removeUserIdAt(defaultViewCount - 1);
            } else {
                removeUserIdAt(defaultViewCount);
            }
        }
    }

    /**
     * Posts the next tick with the value shown now, so the notice drops by one each second; a
     * value of 0 or less ends the chain and clears the subtitle.
     */
    private void updateCountdown(int delay) {
        if (delay > 0) {
            Bundle next = handler.obtainBundle();
            next.putInt("countDown", delay);
            sendMessageDelayed(59, next, 1000);
            viewProxy.showNotice(delay + "S");
        } else {
            handler.removeMessages(59);
            viewProxy.showSubtitle("");
        }
    }

    /**
     * Ignored while a share is shown or viewMode is 1. The attendance status decides whether
     * syncCameraStreams rebuilds the seats: 0 needs the local user to fail hasItem, 1 needs
     * audioMuted false, 2 needs both, 4 always, and 3 or any other value never.
     */
    private void handleAudioMode(int attendStatus) {
        if (lockState) {
            return;
        }
        if (viewMode == 1) {
            return;
        }
        switch (attendStatus) {
            case 0:
                if (!ConfManager.getInstance().hasItem(roomId)) {
                    syncCameraStreams();
                }
                break;
            case 1:
                if (!audioMuted)
                    syncCameraStreams();
                break;
            case 2:
                if (!ConfManager.getInstance().hasItem(roomId)) {
                    if (!audioMuted) {
                        syncCameraStreams();
                    }
                }
                break;
            case 3:
                break;
            case 4:
                syncCameraStreams();
                break;
        }
        // Seated remote users other than the main speaker get their device reopened when
        // ConfManager reports it closed.
        for (int i = 0; i < userIds.size(); i++) {
            if (getUserId(i) != roomId && getUserId(i) != mainUserId) {
                if (!ConfManager.getInstance().isDeviceOpen(getUserId(i), (byte) 0)) {
                    ConfManager.getInstance().openDevice(getUserId(i), (byte) 0);
                }
            }
        }
        // videoIdx starts at the number of seated users, so with defaultViewCount 4 and two seats,
        // at most two more devices are opened.
        if (userIds.size() < defaultViewCount) {
            int videoIdx = userIds.size();
            List<UserInfo> users = ConfManager.getInstance().getUserList();
            for (int i = 0; i < users.size(); i++) {
                if (users.get(i).getID() == roomId) {
                    continue;
                }
                if (userIds.contains(users.get(i).getID())) {
                    continue;
                }
                if (ConfManager.getInstance().isDeviceOpen(users.get(i).getID(), (byte) 0)) {
                    continue;
                }
                if (ConfManager.getInstance().openDevice(users.get(i).getID(), (byte) 0) == 0) {
                    videoIdx++;
                }
                if (videoIdx >= defaultViewCount) {
                    break;
                }
            }
        }
    }

    /**
     * Removes a departed user's seat. The main speaker is closed with flag 0x0F and clears
     * mainUserId; other users are closed with flag 0.
     */
    private void removeSpeaker(long speakerId) {
        if (!userIds.contains(speakerId)) {
            return;
        }
        int seat = userIds.indexOf(speakerId);
        byte flag = 0;
        // updateShareState runs right after mainUserId is cleared, so the view's muted flag turns
        // off together with the seat change.
        if (speakerId == mainUserId) {
            mainUserId = 0;
            updateShareState();
            flag = 0x0F;
        }
        ConfManager.getInstance().closeDevice(speakerId, flag);
        removeUserId(speakerId);
        viewProxy.setRoomLayout(userIds.size());
        for (int i = seat; i < userIds.size(); i++) {
            long uid = getUserId(i);
            UserInfo info = ConfManager.getInstance().getUser(uid);
            FrameBuffer frame = ConfManager.getInstance().getFrameBuffer(uid, (byte) 0);
            if (null != info && null != frame) {
                renderSeat(i, frame, info.getID(), info.getNickName());
            }
        }

        // The refill stops after defaultViewCount minus getUserCount() successful opens and skips
        // the local user, the main speaker and anyone already open.
        int size = getUserCount();
        int idx = 0;
        if (size < defaultViewCount) {
            for (UserInfo user : ConfManager.getInstance().getUserList()) {
                if ((user.getID() == roomId) || (mainUserId == user.getID())
                        || (ConfManager.getInstance().isDeviceOpen(user.getID(), (byte) 0))) {
                    continue;
                }
                if (ConfManager.getInstance().openDevice(user.getID(), (byte) 0) == 0) {
                    idx++;
                }
                if (idx >= (defaultViewCount - size)) {
                    break;
                }
            }
        }
    }

    /**
     * Message 29 supplies the server time; when it has reached the room's end time the heartbeat
     * stops and the room is left 3 seconds later, otherwise the remaining time is only logged.
     * Without room info nothing happens.
     */
    private void checkRoomEndTime(long serverTime) {
        RoomInfo info = ConfManager.getInstance().getRoomInfo();

        if (info == null) {
            return;
        }
        long endTime = info.getRoomEndTime();
        if (serverTime >= endTime) {
            viewProxy.showToast(getString(com.wh2007.cloudworld.R.string.pt_room_signout_three));
            handler.removeMessages(30);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    exitRoom();
                }
            }, 3000);
        } else {
            Log.e("RoomActivity", "count down: " + TimeUtil.getCountDown(serverTime, endTime));
        }
    }

    /**
     * Copies the first open camera's facing, size list, fps and rotation to the given user through
     * setIntList; with no open camera nothing is sent.
     */
    private void applyDefaultCamera(long userId) {
        ArrayList<CameraConfig> defaultCams = ConfManager.getInstance().getOpenCameras();
        if ((defaultCams == null) || (defaultCams.size() <= 0)) {
            return;
        }
        CameraConfig defCam = defaultCams.get(0);
        ConfManager.getInstance().setIntList(userId, defCam.getFacing(),
                ConfManager.getInstance().getIntList(defCam.getCameraId(), defCam.getCameraType()),
                defCam.getFps(), defCam.getPageRotation());
    }

    private void hideFloatView(long opID) {
        if (floatBinder != null) {
            floatBinder.startMarking();
        }
    }

    /**
     * Runs for message 66 before handleUserState. It refreshes the controls and, when the event is
     * about the local user and the room is not being left, re-posts the audio route.
     */
    private void onUserJoined(long userId) {
        refreshControls();
        if (!videoMuted) {
            if (userId == roomId) {
                if (null != commonHelper)
                    EventBus.getDefault().post(new AudioModeEvent(4, commonHelper.getAudioRoute(), false));
            }
        }
    }

    /**
     * Both branches only remove the id, so nothing is redrawn or reopened.
     */
    private void onUserLeft(long userId) {
        if (lockState) {
            removeUserId(userId);
            return;
        }
        removeUserId(userId);
    }

    /**
     * The handler must exist before anything else here posts to it; the heartbeat starts at once
     * and the instance is published for getInstance.
     */
    @Override
    protected void bindActivity() {
        super.bindActivity();
        // Every delayed action in this class depends on this handler; unbindActivity quits it.
        handler = new MessageHandler(this);
        // Starts the heartbeat (message 30), which reposts itself while in the room.
        handler.sendEmptyMessage(30);
        instance = this;
        startTime = System.currentTimeMillis();
        RoomInfo info = ConfManager.getInstance().getRoomInfo();
        if (info != null) {
            roomName = info.getURoomName();
        }
    }

    /**
     * Cancels the shared timer, and while autoRestart is true clears the camera queue before
     * stopping the current camera, so no queued action follows the stop. Exceptions from the
     * teardown are logged and not rethrown.
     */
    @Override
    protected void unbindActivity() {
        super.unbindActivity();
        if (pendingTask != null)
            pendingTask.cancel(true);

        try {
            if (currentCamera != null && autoRestart) {
                speakerQueue.clear();
                stopCamera(currentCamera, "");
            }
            handler.quit();
            if (null != commonHelper)
                commonHelper.release();
        } catch (Exception e) {
            LogUtil.error("IllegalStateException", e.getMessage());
        }
    }

    /**
     * Does nothing beyond a toast when no camera is listed. Without the overlay permission on API
     * 23 and above, exitRoom is requested, but seat loading, buttons and the rest below still run.
     */
    @Override
    protected void initViews() {
        super.initViews();
        cameraList = ConfManager.getInstance().getCameras();

        if ((cameraList != null) && !cameraList.isEmpty()) {
            if (Build.VERSION.SDK_INT >= 23) {
                if (!Settings.canDrawOverlays(viewProxy.getContext())) {
                    viewProxy.exitRoom();
                } else {
                    viewProxy.refreshView();
                    if (viewProxy.getContext().getPackageManager()
                            .checkPermission(android.Manifest.permission.CAMERA,
                                    AppInfoUtils.getPackageName(viewProxy.getContext())) != PackageManager.PERMISSION_GRANTED) {
                        requestCameraPermission();
                    } else {
                        openCamera();
                    }
                }
            } else {
                viewProxy.refreshView();
                if (viewProxy.getContext().getPackageManager()
                        .checkPermission(android.Manifest.permission.CAMERA,
                                AppInfoUtils.getPackageName(viewProxy.getContext())) != PackageManager.PERMISSION_GRANTED) {
                    requestCameraPermission();
                } else {
                    openCamera();
                }
            }
            // Seats are loaded before the buttons are built, and both before the audio route
            // manager is created.
            loadRoomState();
            initRoomButtons();

            ((Activity) viewProxy.getContext()).getWindow().getDecorView().post(new Runnable() {
                // Waits for the decor view's first layout and then hops to the handler, so
                // commonHelper is created on the handler thread after the window is shown.
                public void run() {
                    handler.post(new Runnable() {
                        public void run() {
                            Context context = viewProxy.getContext();
                            if (null != context) {
                                // Picks the best audio route and binds the float window when a
                                // share is already running and overlays are allowed (always below
                                // API 23).
                                commonHelper = new VoiceRouteManager(context, MeetingManager.this);
                                commonHelper.selectBestRoute();
                                if (Build.VERSION.SDK_INT >= 23) {
                                    if (Settings.canDrawOverlays(viewProxy.getContext())) {
                                        if (ConfManager.getInstance().isSharing()) {
                                            bindFloatService();
                                        }
                                    }
                                } else {
                                    if (ConfManager.getInstance().isSharing()) {
                                        bindFloatService();
                                    }
                                }
                            }
                        }
                    });
                }
            });
            // Shows a toast for users already waiting to join.
            notifyPendingJoin();
            sendInitialState();
        } else {
            viewProxy.showToast(getString(com.wh2007.cloudworld.R.string.custom_toast_util_camera_testing_no));
        }
    }

    /**
     * Reacts to a share starting. videoMuted makes it a no-op. When another user shares, the float
     * service is bound, the room comes to the front, lockState is set even if the adapter or user
     * is missing, and with both present every seat is hidden and remote video closed.
     */
    private void handleShareResult(short resultCode, long mRoomID) {
        if (videoMuted) {
            return;
        }
        if (mRoomID != roomId) {
            bindFloatService();
            viewProxy.setVolume(8);
            AppActivityManager.getInstance().finishActivitiesAbove((Activity) viewProxy.getContext());
            lockState = true;
            ScrShareAdapter adapter = ConfManager.getInstance().getShareAdapter();
            UserInfo remote = ConfManager.getInstance().getUser(mRoomID);
            if ((null != adapter) && (null != remote)) {
                viewProxy.setScreenOn(true);
                // Clear and hide every video seat.
                for (int i = 0; i < defaultViewCount; i++) {
                    viewProxy.setRoomLayout(i);
                    viewProxy.updateVideoSize(i, 8, true);
                }
                // Stop all remote video streams.
                for (int i = 0; i < userIds.size(); i++) {
                    if (getUserId(i) != roomId)
                        ConfManager.getInstance().closeDevice(getUserId(i), (byte) 0);
                }
                viewProxy.onShareStarted(true, adapter, remote.getNickName());
            }
        } else {
            // For the local user's own successful share, the float service is bound, capture is
            // prepared if the room is on top, the camera is queued to stop with a share message,
            // and the share button switches to its stop label with state 1.
            if (resultCode == 0) {
                bindFloatService();
                if (isRoomActivityShown())
                    ConfManager.getInstance().prepareScreenCapture(
                            (FragmentActivity) viewProxy.getContext(),
                            2007, 6, 11,
                            com.wh2007.cloudworld.R.drawable.bg_null, com.wh2007.cloudworld.R.drawable.bg_null);
                // A type 1 action with a null camera makes stopCamera stop the first open camera.
                enqueueCamera(1, null,
                        getString(com.wh2007.cloudworld.R.string.pt_room_share_plan_start));
                updateMenuItem(buttonAdapter, 0, 1, getString(com.wh2007.cloudworld.R.string.pt_chat_details_share_stop));
            } else {
                viewProxy.showError(ErrorMessages.getErrorMessage(resultCode));
            }
        }
    }

    /**
     * Ignored once the room is being left; the count goes into the badge of the first type 6
     * button, and the loop ends there.
     */
    @Override
    public void onPageChanged(int mCurrentType) {
        if (videoMuted)
            return;
        super.onPageChanged(mCurrentType);
        if (buttonAdapter != null) {
            for (int i = 0; i < buttonAdapter.getItems().size(); i++) {
                if (buttonAdapter.getItems().get(i).getType() == 6) {
                    buttonAdapter.getItems().get(i).setMsgCount(mCurrentType);
                    buttonAdapter.notifyDataSetChanged();
                    return;
                }
            }
        }
    }

    /**
     * Refreshes the clock and, when another user shares, hides every seat and dismisses the float
     * views. During a share or when modelState is 1 it stops there; otherwise it redraws seats.
     */
    @Override
    public void onResume() {
        super.onResume();
        updateDuration();
        long sharerId = ConfManager.getInstance().getShareOwnerId();
        if (0L != sharerId) {
            if (sharerId != roomId) {
                for (int i = 0; i < defaultViewCount; i++) {
                    viewProxy.updateVideoSize(i, 8, true);
                }
                if (floatBinder != null) {
                    floatBinder.dismissViews();
                }
            }
        }
        if (lockState) {
            return;
        }
        if (modelState == 1)
            return;
        // Clears the layout of each unused seat, e.g. with defaultViewCount 4 and two seats it
        // clears seats 2 and 3.
        for (int i = 0; i < defaultViewCount - userIds.size(); i++) {
            viewProxy.setRoomLayout(userIds.size() + i);
        }
        if (userIds.size() == 0) {
            FrameBuffer frame = ConfManager.getInstance().getFrameBuffer(roomId, (byte) 0);
            if (null != frame) {
                addUserId(roomId);
                renderSeat(0, frame, roomId, ConfManager.getInstance().getNickName());
            }
        } else {
            // The main speaker's frame is fetched with flag 0x0F and all others with 0; seats
            // whose frame or user record is missing are left as they are.
            for (int i = 0; i < userIds.size(); i++) {
                byte settingFlag = 0;
                if (mainUserId == getUserId(i)) {
                    settingFlag = 0x0F;
                }
                FrameBuffer frame = ConfManager.getInstance().getFrameBuffer(getUserId(i), settingFlag);
                UserInfo info = ConfManager.getInstance().getUser(getUserId(i));
                if (null != frame && null != info) {
                    renderSeat(i, frame, getUserId(i), info.getNickName());
                }
            }
        }
    }

    /**
     * Stops the invitation countdown and refuses the share for the stored inviterId.
     */
    public void setRoomLocked(boolean locked) {
        handler.removeMessages(45);
        ConfManager.getInstance().refuseShare(inviterId);
    }

    /**
     * Finishing activities above the room first, when asked, makes sure the room is visible before
     * the share toggles; the countdown is stopped afterwards.
     */
    public void acceptShareInvite(boolean finishOthers) {
        if (finishOthers) {
            AppActivityManager.getInstance().finishActivitiesAbove((Activity) viewProxy.getContext());
        }
        toggleScreenShare();
        handler.removeMessages(45);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Debounced: any pending orientation message is removed and a new one is posted 200 ms later,
     * so only the last value in a burst reaches refreshSeat.
     */
    public void setOrientation(int orientation) {
        Bundle next = new Bundle();
        next.putInt("orientation", orientation);
        handler.removeMessages(50);
        sendMessageDelayed(50, next, 200);
    }

    /**
     * Sets the type 7 button to setting index 4, open label with state 0 for a value of 0 and
     * close label with state 1 otherwise, as initRoomButtons does.
     */
    public void updateItemValue(int item) {
        if (ConfManager.getInstance().getIntByIndex(4) == 0) {
            updateMenuItem(buttonAdapter, 7, 0, getString(com.wh2007.cloudworld.R.string.pt_room_audio_input_open));
        } else {
            updateMenuItem(buttonAdapter, 7, 1, getString(com.wh2007.cloudworld.R.string.pt_room_audio_input_close));
        }
    }

    private void updateVolumeFloat(long userId, int volume) {
        if (floatBinder != null) {
            // The float window has no volume display: LocalBinder offers no call for a user's level.
        }
    }

    /**
     * Handles message 51: the new speaker becomes both mainUserId and lastSpeakTime. Without a
     * share and with modelState 0, their normal stream is closed and the seat removed before the
     * 0x0F stream opens, and a failed open shows the error.
     */
    private void setCurrentSpeaker(long speakerId) {
        lastSpeakTime = speakerId;
        mainUserId = speakerId;
        updateShareState();
        if (!ConfManager.getInstance().isSharing()) {
            if (modelState == 0) {
                if (userIds.contains(speakerId)) {
                    ConfManager.getInstance().closeDevice(speakerId, (byte) 0);
                    removeUserId(speakerId);
                }
                int ret = ConfManager.getInstance().openDevice(speakerId, (byte) 0x0F);
                if (0 != ret) {
                    String errorMsg = ErrorMessages.getErrorMessage((short) ret);
                    viewProxy.showError(errorMsg);
                }
            }
        }
    }

    /**
     * Float views are hidden while the room is paused; onResume does not show them again.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (floatBinder != null) {
            floatBinder.dismissViews();
        }
    }

    /**
     * Swaps two seats, drawing each user in the other's place or clearing the seat when a frame or
     * user record is missing. It refuses to move seat 0 while a main speaker is set and needs
     * fromIndex < toIndex < size; for example, swapSeats(0, 3) on [A, B, C, me] gives [me, B, C,
     * A].
     */
    public void swapSeats(int fromIndex, int toIndex) {
        if (videoMuted) {
            return;
        }
        if (fromIndex == 0 && 0L != mainUserId) {
            return;
        }
        if (null != userIds && userIds.size() > toIndex && fromIndex < toIndex) {
            long userId = getUserId(fromIndex);
            FrameBuffer fromFrame = ConfManager.getInstance().getFrameBuffer(userId, (byte) 0);
            UserInfo fromInfo = ConfManager.getInstance().getUser(userId);
            String fromName = "";
            if ((null != fromFrame) && (null != fromInfo)) {
                fromName = fromInfo.getNickName();
                renderSeat(toIndex, fromFrame, fromInfo.getID(), fromName);
            } else {
                viewProxy.setRoomLayout(toIndex);
            }

            long swapId = getUserId(toIndex);
            FrameBuffer swapFrame = ConfManager.getInstance().getFrameBuffer(swapId, (byte) 0);
            UserInfo swapInfo = ConfManager.getInstance().getUser(swapId);
            if ((null != swapFrame) && (null != swapInfo)) {
                String nickName = swapInfo.getNickName();
                renderSeat(fromIndex, swapFrame, swapInfo.getID(), nickName);
            } else {
                viewProxy.setRoomLayout(fromIndex);
            }

            // The list entries are swapped only after both seats are redrawn, so the lookups above
            // still see the old positions.
            userIds.set(fromIndex, swapId);
            userIds.set(toIndex, userId);
        }
    }

    /**
     * Toasts only for actions aimed at the local user and done by someone else. Action 3 picks the
     * mic text and action 4 the other text, with a value of 0 choosing the cancel wording; other
     * codes show nothing.
     */
    private void showAdminNotice(long opID, long dstID, int actionCode, int actionValue) {
        long selfId = roomId;
        if (dstID != selfId) {
            return;
        }
        if (opID == selfId) {
            return;
        }
        UserInfo actor = ConfManager.getInstance().getUser(opID);
        if (null == actor) {
            return;
        }

        String msg = getString(com.wh2007.cloudworld.R.string.pt_chat_details_admin) + "(" + actor.getNickName() + ")";
        switch (actionCode) {
            case 3: {
                String action = (actionValue == 0)
                        ? getString(com.wh2007.cloudworld.R.string.pt_room_cancle_you_mic)
                        : getString(com.wh2007.cloudworld.R.string.pt_room_open_you_mic);
                viewProxy.showToast(msg + action);
                break;
            }

            case 4: {
                String action = (actionValue == 0)
                        ? getString(com.wh2007.cloudworld.R.string.pt_room_cancle_you_out)
                        : getString(com.wh2007.cloudworld.R.string.pt_room_open_you_out);
                viewProxy.showToast(msg + action);
                break;
            }
        }
    }

    /**
     * After the error toast the share is always stopped and reset, whoever owns it.
     */
    private void handleNetworkError(short errorCode) {
        viewProxy.showToast(ErrorMessages.getErrorMessage(errorCode));
        ConfManager.getInstance().stopScreenShare();
        ConfManager.getInstance().resetShare();
    }

    /**
     * A null name leaves the current room name in place.
     */
    private void setNowName(String nowName) {
        if (nowName != null) {
            roomName = nowName;
        }
    }

    /**
     * Applies a view-mode switch, but only for privilege value 2097152, for the local user, while
     * the room is not being left. A non-zero result shows the failure; a result of 0 flips
     * viewMode between 0 and 1.
     */
    private void handleUserState(short resultCode, long dstID, int nowPrivilege, int sucOrFail) {
        if (nowPrivilege != 2097152) {
            return;
        }
        if (videoMuted) {
            return;
        }
        if (dstID != roomId) {
            return;
        }
        if (resultCode != 0) {
            viewProxy.showError(getString(com.wh2007.cloudworld.R.string.pt_room_switch_model_fail));
            return;
        } else {
            // From 0 to 1 every seat layout is cleared and all remote devices are closed, the main
            // speaker with 0x0F; the local user's capture is not touched.
            if (viewMode == 0) {
                viewMode = 1;
                updateMenuItemWithIcon(buttonAdapter, 2, com.wh2007.cloudworld.R.drawable.ic_mode_gray_video, getString(com.wh2007.cloudworld.R.string.xml_room_video_model), 0);
                viewProxy.showSpeakerIndicator(viewMode);
                for (int i = 0; i < defaultViewCount; i++) {
                    viewProxy.setRoomLayout(i);
                }
                for (int i = 0; i < userIds.size(); i++) {
                    if (getUserId(i) != roomId) {
                        if (mainUserId == getUserId(i)) {
                            ConfManager.getInstance().closeDevice(getUserId(i), (byte) 0x0F);
                        } else {
                            ConfManager.getInstance().closeDevice(getUserId(i), (byte) 0);
                        }
                    }
                }
            } else if (viewMode == 1) {
                viewMode = 0;
                viewProxy.showSpeakerIndicator(viewMode);
                updateMenuItemWithIcon(buttonAdapter, 2, com.wh2007.cloudworld.R.drawable.ic_mode_gray, getString(com.wh2007.cloudworld.R.string.xml_room_audio_model), 0);
                if (0L != mainUserId) {
                    if (!userIds.contains(mainUserId)) {
                        insertUserId(0, mainUserId);
                        if (userIds.size() > defaultViewCount) {
                            if (getUserId(defaultViewCount) != roomId) {
                                removeUserIdAt(defaultViewCount);
                            } else {
                                removeUserIdAt(defaultViewCount - 1);
                            }
                        }
                    }
                }
                renderSeat(userIds.indexOf(roomId), ConfManager.getInstance().getFrameBuffer(roomId, (byte) 0), roomId, ConfManager.getInstance().getNickName());
                for (int i = 0; i < userIds.size(); i++) {
                    byte active = 0;
                    if (getUserId(i) == mainUserId)
                        active = 0x0F;
                    if (getUserId(i) != roomId) {
                        ConfManager.getInstance().openDevice(getUserId(i), active);
                    }
                }
            } else {
                // Any viewMode other than 0 or 1 only resets the mode button and indicator.
                updateMenuItemWithIcon(buttonAdapter, 2, com.wh2007.cloudworld.R.drawable.ic_mode_gray, getString(com.wh2007.cloudworld.R.string.xml_room_audio_model), 0);
                viewProxy.showSpeakerIndicator(viewMode);
            }
        }

    }

    /**
     * Runs on foreground changes. The queue is cleared first so only the action queued here can
     * run. A true value starts AppStopService and queues a camera stop unless a share is shown or
     * the local user is the sharer.
     */
    public void setAudioRunning(boolean restartAudio) {
        if (videoMuted) {
            return;
        }
        clearSpeakerQueue();
        recordingState = restartAudio;
        if (recordingState) {
            viewProxy.getContext().startService(new Intent(viewProxy.getContext(), AppStopService.class));
            if ((selectedCamera != null) && !lockState) {
                if (ConfManager.getInstance().getShareOwnerId() != roomId) {
                    enqueueCamera(1, selectedCamera, "");
                    cameraBusy = false;
                }
            }
        } else {
            // A false value stops the service and, when the local user is not sharing, no share is
            // shown, the camera is not busy and a config exists, reopens the camera with a fresh
            // config or asks for permission.
            viewProxy.getContext().stopService(new Intent(viewProxy.getContext(), AppStopService.class));
            if (ConfManager.getInstance().getShareOwnerId() != roomId) {
                if (!lockState) {
                    if (!cameraBusy) {
                        if (selectedCamera != null) {
                            if (viewProxy.getContext().getPackageManager()
                                    .checkPermission(android.Manifest.permission.CAMERA,
                                            AppInfoUtils.getPackageName(viewProxy.getContext())) != PackageManager.PERMISSION_GRANTED) {
                                requestCameraPermission();
                            } else {
                                selectedCamera = null;
                                openCamera();
                            }
                        }
                    }
                }
            }
            // Audio is restarted only when the route manager reports itself inactive, and
            // Bluetooth is reconnected in either case.
            if (commonHelper != null) {
                if (!commonHelper.isActive()) {
                    try {
                        ConfManager.getInstance().restartAudio();
                        commonHelper.setActive(true);
                    } catch (Exception e) {
                        LogUtil.error("RoomPresenter", "restartAudiofail" + e.getMessage());
                    }
                }
                commonHelper.reconnectBluetooth();
            }
        }
    }

    /**
     * Handles message 52: mainUserId is cleared first. Without a share and with modelState 0, the
     * speaker's 0x0F stream is closed and the normal stream reopened; only when that reopen fails
     * is the seat removed and the rest redrawn.
     */
    private void clearUserIdsNow(long speakerId) {
        mainUserId = 0;
        updateShareState();
        ConfManager mConfManager = ConfManager.getInstance();
        if (!mConfManager.isSharing()) {
            if (modelState == 0) {
                mConfManager.closeDevice(speakerId, (byte) 0x0F);
                if (0 != mConfManager.openDevice(speakerId, (byte) 0)) {
                    if (userIds.contains(speakerId)) {
                        // Long.valueOf makes List.remove remove by value, not by index.
                        userIds.remove(Long.valueOf(speakerId));
                        for (int i = 0; i < userIds.size(); i++) {
                            FrameBuffer frame = mConfManager.getFrameBuffer(userIds.get(i), (byte) 0);
                            UserInfo info = mConfManager.getUser(userIds.get(i));
                            if (null != frame && null != info) {
                                renderSeat(i, frame, userIds.get(i), info.getNickName());
                            }
                        }
                        viewProxy.setRoomLayout(userIds.size());
                    }
                }
            }
        }
    }

    /**
     * Marks arriving while no float window is bound are dropped.
     */
    private void drawMark(long opID, MarkMoveInfo markMove) {
        if (floatBinder != null) {
            floatBinder.submitMark(opID, markMove);
        }
    }

    /**
     * Only the local user gets a toast, granted or revoked depending on whether
     * ConfManager.hasItem now holds for them.
     */
    private void notifyAdminChange(long opID) {
        if (videoMuted) {
            return;
        }
        if (opID != roomId) {
            return;
        }
        ConfManager confM = ConfManager.getInstance();
        if (confM.hasItem(opID)) {
            viewProxy.showToast(getString(com.wh2007.cloudworld.R.string.pt_room_open_you_admin));
        } else {
            viewProxy.showToast(getString(com.wh2007.cloudworld.R.string.pt_room_cancle_you_admin));
        }
    }

    /**
     * A remote join is seated through addUserSeat during a share; in viewMode 1 it is seated
     * without opening video, and otherwise only the device is opened and handleSeatFlag later
     * seats the user. Joins without user info skip the chat line.
     */
    private void handleUserJoin(short resultCode, int mRoomID, long userID, UserInfo user) {
        if (videoMuted) {
            return;
        }
        if (userID != ConfManager.getInstance().getLocalUserId()) {
            if (lockState) {
                addUserSeat(userID);
            } else {
                if (viewMode == 1)
                    addUserIdForMode(userID);
                else
                    ConfManager.getInstance().openDevice(userID, (byte) 0);
            }
        }
        if (user == null) {
            return;
        }
        ChatMessage message = new ChatMessage();
        message.buildMsg(0, user.getNickName());
        addChatMessage(message, true);
    }

    /**
     * Seats a user without opening video, skipping duplicates and the local user. When full it
     * drops the last remote seat and inserts before a trailing local user; for example, with
     * defaultViewCount 4, [A, B, C, me] plus D gives [A, B, D, me]. It reads the last element, so
     * userIds must not be empty.
     */
    private void addUserIdForMode(long userId) {
        if (userIds.contains(userId) || userId == roomId) {
            return;
        }

        if (userIds.size() > defaultViewCount - 1) {
            if (userIds.get(userIds.size() - 1) == roomId)
                removeUserIdAt(userIds.size() - 2);
            else
                removeUserIdAt(userIds.size() - 1);
        }

        if (userIds.get(userIds.size() - 1) == roomId) {
            insertUserId(userIds.size() - 1, userId);
        } else {
            insertUserId(userIds.size(), userId);
        }
    }

    /**
     * A position of -1 moves to the next camera after selectedCamera's id, which must be set; e.g.
     * with three cameras and the current at index 2, (2 + 1) % 3 picks 0. If no id matches, -1 is
     * stored, which openCamera reads as unset.
     */
    public void updateMenuOnClick(int position) {
        if (position == -1) {
            ArrayList<CameraConfig> cameraList = ConfManager.getInstance().getCameras();
            if (cameraList.size() == 1) {
                // This is the only camera.
                viewProxy.showToast(getString(com.wh2007.cloudworld.R.string.pt_more_camera_on_other));
                return;
            }
            for (int i = 0; i < cameraList.size(); i++) {
                if (cameraList.get(i).getCameraId() == selectedCamera
                        .getCameraId()) {
                    position = (i + 1) % cameraList.size();
                    break;
                }
            }
        }
        // selectedCamera is cleared so openCamera rebuilds the config from the index stored here.
        PrefsUtils.putInt("camera_index", position);
        selectedCamera = null;

        // Check for overlay permission and camera opening.
        if (Build.VERSION.SDK_INT >= 23) {
            if (!Settings.canDrawOverlays(viewProxy.getContext())) {
                if (isRoomActivityShown()) {
                    viewProxy.exitRoom();
                } else {
                    viewProxy.showToast(getString(com.wh2007.cloudworld.R.string.pt_room_suspension_fail));
                    EventBus.getDefault().post(new CameraErrorEvent());
                }
            } else {
                viewProxy.refreshView();
                if (viewProxy.getContext().getPackageManager()
                        .checkPermission(android.Manifest.permission.CAMERA,
                                AppInfoUtils.getPackageName(viewProxy.getContext())) != PackageManager.PERMISSION_GRANTED) {
                    requestCameraPermission();
                } else {
                    openCamera();
                }
            }
        } else {
            viewProxy.refreshView();
            if (viewProxy.getContext().getPackageManager()
                    .checkPermission(android.Manifest.permission.CAMERA,
                            AppInfoUtils.getPackageName(viewProxy.getContext())) != PackageManager.PERMISSION_GRANTED) {
                requestCameraPermission();
            } else {
                openCamera();
            }
        }
    }

    /**
     * Draws only when the room activity is on top; the seat index and frame go to the view, and
     * userId is not used for drawing.
     */
    private void renderSeat(int seat, FrameBuffer buffer, long userId, String userName) {
        if (!isRoomActivityShown()) {
            return;
        }

        viewProxy.onMediaChanged(seat, buffer, userName, "");
    }

    /**
     * Adds a camera action at the front of the queue unless the newest queued item has the same
     * type, so repeated starts collapse while a start after a stop is kept. For example, [stop]
     * plus start gives [start, stop], and a second start is ignored.
     */
    private void enqueueCamera(int type, CameraConfig camera, String reason) {
        if (speakerQueue.size() > 0 && speakerQueue.get(0).getType() == type) {
            return;
        }
        speakerQueue.add(0, new SpeakerQueueItem(type, camera, reason));
        // When an action is already running, the new item waits until stopCameraCapture picks it
        // up.
        if (queueIdle) {
            processSpeakerQueue();
        }
    }

    /**
     * Stops the given camera, or the first open one when it is null; with nothing open the item
     * ends at once. queueIdle stays false for the 500 ms delay, so new items wait until the stop
     * is reported.
     */
    private void stopCamera(CameraConfig cs, String hint) {
        queueIdle = false;
        if (cs == null) {
            ArrayList<CameraConfig> cameras = ConfManager.getInstance().getOpenCameras();
            if (cameras.size() > 0) {
                cs = cameras.get(0);
            } else {
                stopCameraCapture();
                return;
            }
        }
        // The camera's id and type are handed to ConfManager.setValue, and the item is only marked
        // done 500 ms later on the handler.
        ConfManager.getInstance().setValue(cs.getCameraId(), cs.getCameraType());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                stopCameraCapture();
                viewProxy.setShareStatus(false, hint
                        + getString(com.wh2007.cloudworld.R.string.pt_room_camera_stop));
            }
        }, 500);
    }

    /**
     * A grant starts a 7-second invitation countdown for a known admin. isOther records whether
     * the room was on top, and any previous tick chain is replaced. A revoke shows a toast when
     * another user did it and then calls toggleScreenShare, which stops the share when the local
     * user owns it.
     */
    private void handleShareRequest(long remoterId, boolean unBlackRoom) {
        if (videoMuted) {
            return;
        }
        if (unBlackRoom) {
            UserInfo remote = ConfManager.getInstance().getUser(remoterId);
            if (remote == null) {
                return;
            }
            countDownSeconds = 7;
            inviterId = remoterId;

            // The bundle is reused by every message 45 tick, so isOther stays fixed for the whole
            // countdown.
            Bundle next = new Bundle();
            if (isRoomActivityShown()) {
                viewProxy.setUserNameMuted(countDownSeconds,
                        MeetingFormatter.formatParticipantRole(StatusCodeUtil.getPermissionCode(remote.getIdentity()), remote.getNickName()),
                        false);
                next.putBoolean("isOther", false);
            } else {
                viewProxy.setUserNameMuted(countDownSeconds,
                        MeetingFormatter.formatParticipantRole(StatusCodeUtil.getPermissionCode(remote.getIdentity()), remote.getNickName()),
                        true);
                next.putBoolean("isOther", true);
            }
            if (recordingState) {
                UserInfo info = ConfManager.getInstance().getUser(remoterId);
                if (info != null) {
                    String chatMessage = getString(com.wh2007.cloudworld.R.string.pt_chat_details_admin) + "(" + info.getNickName()
                            + ")" + getString(com.wh2007.cloudworld.R.string.pt_room_details_you_share_room);
                    viewProxy.showToast(chatMessage);
                }
            }
            handler.removeMessages(45);
            sendMessageDelayed(45, next, 1000);
        } else {
            if (remoterId != roomId) {
                UserInfo remote = ConfManager.getInstance().getUser(remoterId);
                if (remote != null) {
                    String chatMessage = getString(com.wh2007.cloudworld.R.string.pt_chat_details_admin) + "(" + remote.getNickName()
                            + ")" + getString(com.wh2007.cloudworld.R.string.pt_room_cancle_you_share);
                    viewProxy.showToast(chatMessage);
                }
            }
            toggleScreenShare();
        }
    }

    /**
     * When the local user's speech ends, the speech button unlocks; on success audioMuted is
     * cleared and, unless a share is shown or viewMode is 1, remote seats whose device is closed
     * are removed, except the main speaker at seat 0. Another user's cancellation goes through
     * dropFromSeats.
     */
    private void handleSpeakerCancel(short result, long cancelledId, long opId) {
        if (videoMuted) {
            return;
        }
        if (cancelledId == roomId) {
            refreshControls();
            screenLocked = false;
            if (result == 0) {
                audioMuted = false;
                if (opId != roomId) {
                    UserInfo remote = ConfManager.getInstance().getUser(opId);
                    if (remote != null) {
                        String chatMessage = getString(com.wh2007.cloudworld.R.string.pt_chat_details_admin) + "(" + remote.getNickName()
                                + ")" + getString(com.wh2007.cloudworld.R.string.pt_room_cancle_you_speaker);
                        viewProxy.showToast(chatMessage);
                    }
                }
                if (!lockState) {
                    if (viewMode == 1) {
                        return;
                    }
                    int viewCount = userIds.size();
                    int oldIdx = -1;
                    // The loop runs downward, so oldIdx ends at the lowest removed index. For
                    // example, [M, X, me, Y] with X and Y closed loses Y and X, giving oldIdx 1;
                    // layouts 2 and 3 are cleared and seat 1 (me) is redrawn.
                    for (int i = viewCount - 1; i > -1; i--) {
                        long userId = getUserId(i);
                        if ((mainUserId == 0 || i != 0 || userId != mainUserId) && userId != roomId && !ConfManager.getInstance().isDeviceOpen(userId, (byte) 0)) {
                            viewProxy.setRoomLayout(i);
                            removeUserId(userId);
                            oldIdx = i;
                        }
                    }
                    if (oldIdx != -1) {
                        int curCount = userIds.size();
                        for (int i = curCount; i < viewCount; i++) {
                            viewProxy.setRoomLayout(i);
                        }
                        for (int i = oldIdx; i < curCount; i++) {
                            FrameBuffer frame = ConfManager.getInstance().getFrameBuffer(getUserId(i), (byte) 0);
                            UserInfo info = ConfManager.getInstance().getUser(getUserId(i));
                            if (null != frame && null != info) {
                                renderSeat(i, frame, getUserId(i), info.getNickName());
                            }
                        }
                    }
                }
            } else {
                viewProxy.showError(ErrorMessages.getErrorMessage(result));
            }
        } else {
            // Another user's speech was cancelled.
            if (lockState) {
                return;
            }
            if (viewMode == 1) {
                return;
            }
            dropFromSeats(cancelledId);
        }
    }

    /**
     * The room is left 4.5 seconds after the toast so it can be read; the heartbeat stops at once.
     */
    private void showSignoutTip(String reason) {
        viewProxy.showToast(reason + getString(com.wh2007.cloudworld.R.string.pt_room_signout_five));
        handler.removeMessages(30);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                ConfManager.getInstance().leaveRoom();
            }
        }, 4500);
    }

    /**
     * pageIndex counts unread chat messages until the chat button resets it to 0.
     */
    private void addChatMsg(ChatMessage model) {
        pageIndex++;
        addChatMessage(model, false);
    }

    /**
     * Each call pushes message 39 back to 5 seconds from now, so refreshStreams runs only after 5
     * seconds without toolbar clicks.
     */
    public void restartToolbarTimer(boolean visible) {
        handler.removeMessages(39);
        handler.sendEmptyMessageDelayed(39, 5000);
    }

    /**
     * The parameter roomId hides the field and is compared with ConfManager's current room id; the
     * toast needs that match, the local user passing hasItem, and cancel false.
     */
    private void showApplyTip(int roomId, String nickName, boolean cancel) {
        ConfManager confM = ConfManager.getInstance();
        long curRoom = confM.getRoomId();
        if ((curRoom == roomId) && confM.hasItem(confM.getLocalUserId())) {
            if (!cancel) {
                String format = getString(com.wh2007.cloudworld.R.string.pt_room_apply_join_roon);
                viewProxy.showToast("(" + nickName + ")" + format);
            }
        }
    }

    /**
     * Handles the end of a share (message 34). The float service is unbound first. When the sharer
     * was someone else, lockState clears, and unless viewMode is 1 every seat is shown again, the
     * main speaker is put back at seat 0 and each seat is reopened.
     */
    private void handleSpeakerChange(long sharerId, long opId) {
        if (videoMuted) {
            return;
        }
        unbindFloatService();
        if (sharerId != roomId) {
            lockState = false;
            viewProxy.setScreenOn(false);
            if (viewMode != 1) {
                for (int i = 0; i < defaultViewCount; i++) {
                    viewProxy.updateVideoSize(i, 0, true);
                }

                if (0L != mainUserId && !userIds.contains(mainUserId)) {
                    insertUserId(0, mainUserId);
                    if (userIds.size() > defaultViewCount) {
                        if (getUserId(defaultViewCount) != roomId) {
                            removeUserIdAt(defaultViewCount);
                        } else {
                            removeUserIdAt(defaultViewCount - 1);
                        }
                    }
                }

                if (userIds.size() > 0) {
                    for (int i = userIds.size() - 1; i >= 0; i--) {
                        long uid = getUserId(i);
                        byte settingFlag = 0x00;
                        if (mainUserId == uid) {
                            settingFlag = 0x0F;
                        }
                        if (0 != ConfManager.getInstance().openDevice(uid, settingFlag)) {
                            // userIds.remove(i) with an int removes by index; seats whose device
                            // fails to open are dropped, and the downward loop keeps the remaining
                            // indices valid.
                            userIds.remove(i);
                        }
                    }
                }

                FrameBuffer self = ConfManager.getInstance().getFrameBuffer(roomId, (byte) 0);
                UserInfo info = ConfManager.getInstance().getUser(roomId);
                if ((null != self) && (null != info)) {
                    renderSeat(userIds.indexOf(roomId), self, info.getID(), info.getNickName());
                }
                int size = userIds.size();
                // Free places are filled until the seat count reaches defaultViewCount, and while
                // a share is still reported no user is opened.
                for (UserInfo user : ConfManager.getInstance().getUserList()) {
                    if (user.getID() != roomId) {
                        if (ConfManager.getInstance().isSharing()) {
                            user.getID();
                            continue;
                        }
                        if (mainUserId != user.getID() && !userIds.contains(user.getID())) {
                            if (ConfManager.getInstance().openDevice(user.getID(), (byte) 0) == 0) {
                                size++;
                            }
                            if (size >= defaultViewCount) {
                                return;
                            }
                        }
                    }
                }
                return;
            }
            // Reached only in viewMode 1, where no seats are rebuilt.
            viewProxy.setVolume(0);
        } else {
            // When the local user's own share ended, the notification is cancelled. If not
            // recording, the camera comes back through a permission request, or a fresh open when
            // the newest queued action is a stop or no camera is open.
            ScreenShareNotifier.cancelNotification(WHApp.getInstance());
            WHApp.getInstance().setInForeground(false);
            if (selectedCamera != null && !recordingState) {
                if (viewProxy.getContext().getPackageManager()
                        .checkPermission(android.Manifest.permission.CAMERA,
                                AppInfoUtils.getPackageName(viewProxy.getContext())) != PackageManager.PERMISSION_GRANTED) {
                    selectedCamera = null;
                    requestCameraPermission();
                } else if (speakerQueue.size() > 0) {
                    if (speakerQueue.get(0).getType() == 1) {
                        selectedCamera = null;
                        openCamera();
                    }
                } else if (ConfManager.getInstance().getOpenCameras().size() == 0) {
                    selectedCamera = null;
                    openCamera();
                }
            }
            if (recordingState) {
                cameraBusy = false;
            }
            // The share button is reset to its start label with state 0.
            updateMenuItem(buttonAdapter, 0, 0, getString(com.wh2007.cloudworld.R.string.act_menu_screen_share));
        }
    }

    /**
     * Handles the result of a speech request (message 31). For the local user, the speech button
     * unlocks and, on success, audioMuted is set and unless a share is shown or viewMode is 1
     * seated devices are reopened and free seats filled. For another user, their device is opened
     * if they are neither seated nor already open.
     */
    private void handleSpeakerUp(short result, long speakerId, long opId) {
        if (videoMuted) {
            return;
        }
        if (speakerId == roomId) {
            screenLocked = false;
            refreshControls();
            if (result == 0) {
                if (opId != roomId) {
                    UserInfo remote = ConfManager.getInstance().getUser(opId);
                    if (remote != null) {
                        viewProxy.showToast(getString(com.wh2007.cloudworld.R.string.pt_chat_details_admin) + "(" + remote.getNickName()
                                + ")" + getString(com.wh2007.cloudworld.R.string.pt_room_details_mac_up_other));
                    }
                }
                audioMuted = true;
                if (!lockState && viewMode != 1) {
                    for (int i = 0; i < userIds.size(); i++) {
                        if (getUserId(i) != roomId && getUserId(i) != mainUserId
                                && !ConfManager.getInstance().isDeviceOpen(getUserId(i), (byte) 0)) {
                            ConfManager.getInstance().openDevice(getUserId(i), (byte) 0);
                        }
                    }
                    if (userIds.size() < defaultViewCount) {
                        int size = userIds.size();
                        ArrayList<UserInfo> list = ConfManager.getInstance().getUserList();
                        for (int i = 0; i < list.size(); i++) {
                            if (list.get(i).getID() != roomId && !userIds.contains(list.get(i).getID())
                                    && !ConfManager.getInstance().isDeviceOpen(list.get(i).getID(), (byte) 0)) {
                                if (ConfManager.getInstance().openDevice(list.get(i).getID(), (byte) 0) == 0) {
                                    size++;
                                }
                                if (size >= defaultViewCount) {
                                    return;
                                }
                            }
                        }
                    }
                }
            } else if (result == -5473) {
                // For this result audioMuted is still set, and room types 1 and 2 each get their
                // own toast; other room types get none.
                audioMuted = true;
                RoomInfo info = ConfManager.getInstance().getRoomInfo();
                if (info != null) {
                    if (info.getRoomType() == 1) {
                        viewProxy.showToast(getString(com.wh2007.cloudworld.R.string.pt_room_need_admin_agree));
                    } else if (info.getRoomType() == 2) {
                        viewProxy.showToast(getString(com.wh2007.cloudworld.R.string.pt_room_need_admin_agree_report));
                    }
                }
            } else {
                viewProxy.showToast(ErrorMessages.getErrorMessage(result));
            }
        } else {
            // An error is shown only when the local user started the action that failed.
            if (!userIds.contains(speakerId) && !ConfManager.getInstance().isDeviceOpen(speakerId, (byte) 0)) {
                ConfManager.getInstance().openDevice(speakerId, (byte) 0);
            }
            if (opId == roomId && result != 0) {
                viewProxy.showToast(ErrorMessages.getErrorMessage(result));
            }
        }
    }

    /**
     * Swaps the entries at seat and type. When viewMode is not 1 both users are drawn first and
     * the whole swap is skipped if any user record or frame is missing; in viewMode 1 only the
     * list changes.
     */
    private void swapSeat(int seat, int type, long userId) {
        long seatUserId = getUserId(seat);
        UserInfo userInfo0 = ConfManager.getInstance().getUser(seatUserId);
        UserInfo userInfo1 = ConfManager.getInstance().getUser(userId);

        // Only the audio layout renders the swapped seats.
        if (viewMode != 1) {
            FrameBuffer media0 = ConfManager.getInstance().getFrameBuffer(seatUserId, (byte) 0);
            FrameBuffer media1 = ConfManager.getInstance().getFrameBuffer(userId, (byte) 0);
            if ((null != userInfo0) && (null != userInfo1)
                    && (null != media0) && (null != media1)) {
                renderSeat(seat, media1, userInfo1.getID(), userInfo1.getNickName());
                renderSeat(type, media0, userInfo0.getID(), userInfo0.getNickName());
            } else {
                return;
            }
        }
        // userId must already sit at index type, as handleSpeakerChangeFull passes it, or the list
        // would end up with duplicates.
        userIds.set(seat, userId);
        userIds.set(type, seatUserId);
    }

    /**
     * Handles a user leaving (message 26). An IllegalStateException from getLocalUserId drops the
     * event. When the local user leaves, result -5472 sets activity result 4 with the codes in the
     * Intent, and any other result exits with result 3.
     */
    private void handleSpeakerResult(short result, long userID, UserInfo info) {
        long mId = 0;
        try {
            mId = ConfManager.getInstance().getLocalUserId();
        } catch (IllegalStateException e) {
            return;
        }
        if (mId == userID) {
            if (result == -5472) {
                Intent intent = new Intent();
                intent.putExtra("resultCode", result);
                intent.putExtra("roomID", ConfManager.getInstance().getRoomId());
                intent.putExtra("userID", userID);
                videoMuted = true;
                if (!isRoomActivityShown())
                    AppActivityManager.getInstance().finishActivitiesAbove((Activity) viewProxy.getContext());
                viewProxy.dismissDialog();
                ((RoomActivity) viewProxy.getContext()).setResult(4, intent);
                viewProxy.hideLoading();
            } else {
                viewProxy.dismissDialog();
                exitRoom();
            }
        } else if (userIds.contains(userID)) {
            // A seated remote user gets a leave chat line; in viewMode 1 only the id is removed,
            // during a share likewise, and otherwise removeSpeaker closes the device and refills
            // seats.
            ChatMessage message = new ChatMessage();
            if (info != null) {
                message.buildMsg(1, info.getNickName());
                addChatMessage(message, true);
            }
            if (viewMode == 1) {
                onUserLeft(userID);
            } else {
                if (lockState) {
                    removeUserId(userID);
                    return;
                }
                removeSpeaker(userID);
            }
        } else {
            ChatMessage message = new ChatMessage();
            if (info != null) {
                message.buildMsg(1, info.getNickName());
                addChatMessage(message, true);
            }
        }
    }

    /**
     * Applies size and fps requests aimed at the local user to the first open camera. A 1920-wide
     * request uses the camera's last listed size when more than one is listed and is stored as
     * camera_size 7; other sizes are stored as they are. Each failing call shows its error.
     */
    private void handleSeatChange(long mRoomID, int videoSize, int fps) {
        ArrayList<CameraConfig> cs = ConfManager.getInstance().getOpenCameras();
        if (mRoomID == roomId) {
            if ((cs != null) && (cs.size() > 0)) {
                CameraConfig cc = cs.get(0);
                VideoSize vs = VideoSize.getWHVideoSize(videoSize);
                List sizes = ConfManager.getInstance().getIntList(cc.getCameraId(), cc.getCameraType());
                int width = vs.width;
                if ((width == 1920) && (sizes.size() > 1)) {
                    videoSize = (Integer) sizes.get(sizes.size() - 1);
                }
                int ret = ConfManager.getInstance().setVideoSize(cc.getCameraId(), cc.getCameraType(), videoSize);
                if (0 != ret) {
                    viewProxy.showError(ErrorMessages.getErrorMessage((short) ret));
                }
                if (width == 1920) {
                    PrefsUtils.putInt("camera_size", 7);
                } else {
                    PrefsUtils.putInt("camera_size", videoSize);
                }
                ret = ConfManager.getInstance().setFps(cc.getCameraId(), cc.getCameraType(), fps);
                if (0 != ret) {
                    viewProxy.showError(ErrorMessages.getErrorMessage((short) ret));
                }
            }
        }
    }

    private void handleCameraError(short result) {
        // a USB camera attached or detached changes the list the settings screen indexes
        cameraList = ConfManager.getInstance().getCameras();
        // The camera list is refreshed even when the room is being left, but nothing else is done
        // then.
        if (videoMuted) {
            return;
        }
        stopCameraCapture();
        // Results 0, -4429 and -4428 count as no failure: the retry counter resets and the
        // controls refresh. Any other result stops the queued action and reopens with a fresh
        // config, up to two times in a row; the third such failure only shows a toast and resets
        // the counter.
        if (result != 0 && result != -4429 && result != -4428) {
            viewProxy.setShareStatus(true,
                    getString(com.wh2007.cloudworld.R.string.pt_room_camera_stop) + ErrorMessages.getErrorMessage(result));
            if (retryCount < 2) {
                retryCount++;
                selectedCamera = null;
                openCamera();
            } else {
                retryCount = 0;
                viewProxy.showToast(ErrorMessages.getErrorMessage(result));
            }
        } else {
            retryCount = 0;
            refreshControls();
        }
    }

    /**
     * Brings the room to the front and starts the message 59 chain with the given value, so the
     * first tick shows one less than countDown. Unknown operators are ignored.
     */
    private void showCountdown(long opID, int countDown) {
        UserInfo userInfo = ConfManager.getInstance().getUser(opID);
        if (null == userInfo) {
            return;
        }
        AppActivityManager.getInstance().finishActivitiesAbove((Activity) viewProxy.getContext());
        viewProxy.showMessageCode(userInfo.getNickName(), countDown);
        Bundle next = handler.obtainBundle();
        next.putInt("countDown", countDown);
        handler.removeMessages(59);
        LogUtil.error("countDown", "开始-----" + countDown);
        sendMessageDelayed(59, next, 1000);
    }

    /**
     * Volume from unknown users is ignored; show decides whether the view displays or hides the
     * indicator.
     */
    private void showVolume(long userId, int volume, boolean show) {
        UserInfo userInfo = ConfManager.getInstance().getUser(userId);
        if (null == userInfo) {
            return;
        }
        String nick = userInfo.getNickName();
        viewProxy.setSharedWindow(show, nick, volume);
    }

    /**
     * Codes -4533 and -4331 show a server error and leave: videoMuted is set, the room comes to
     * the front, state is restored with an empty Bundle and result 3 is set. -4528 takes the same
     * leave path with a disconnection toast, -4529 only shows a reconnecting toast, and other
     * codes are ignored.
     */
    private void handleConnectionError(short errorCode) {
        if (videoMuted) {
            return;
        }
        if (errorCode != -4533 && errorCode != -4331) {
            if (errorCode == -4529) {
                viewProxy.showToast(getString(com.wh2007.cloudworld.R.string.wherror_network_reconnection));
            } else if (errorCode == -4528) {
                videoMuted = true;
                viewProxy.showToast(getString(com.wh2007.cloudworld.R.string.wherror_network_disconnection));

                Bundle bundle = new Bundle();
                AppActivityManager.getInstance().finishActivitiesAbove((Activity) viewProxy.getContext());
                viewProxy.restoreState(bundle);
                finishActivity();
            }
            return;
        }
        videoMuted = true;
        viewProxy.showToast(getString(com.wh2007.cloudworld.R.string.netniopoint_server_connect_error));
        Bundle bundle = new Bundle();
        AppActivityManager.getInstance().finishActivitiesAbove((Activity) viewProxy.getContext());
        viewProxy.restoreState(bundle);
        finishActivity();
    }

    /**
     * autoRestart is cleared so unbindActivity skips stopping the camera; type_login_start set to
     * 1 is passed to restoreState before the room records result 3.
     */
    private void handleLoginError(String reason) {
        if (videoMuted) {
            return;
        }
        autoRestart = false;
        viewProxy.showToast(reason);
        handler.removeMessages(30);

        Bundle bundle = new Bundle();
        AppActivityManager.getInstance().finishActivitiesAbove((Activity) viewProxy.getContext());
        bundle.putInt("type_login_start", 1);
        videoMuted = true;
        viewProxy.restoreState(bundle);
        finishActivity();
    }

    /**
     * Only seated users are renamed, using their list index as the seat.
     */
    private void updateNickName(long id, String name) {
        if (userIds.contains(id)) {
            int flag = userIds.indexOf(id);
            viewProxy.setUserName(flag, name);
        }
    }

    /**
     * Places a remote user whose stream is ready (message 27). Flags other than 0 and 0x0F are
     * ignored, as are failures, the local user, running shares, missing frames or user records,
     * and a room being left.
     */
    private void handleSeatFlag(short result, long mroomId, byte showSpeakerFlag) {
        if (showSpeakerFlag != 0 && showSpeakerFlag != 0x0F) {
            return;
        }
        if (result == 0) {
            if (roomId != mroomId && !lockState) {
                UserInfo info = ConfManager.getInstance().getUser(mroomId);
                FrameBuffer myFrame = ConfManager.getInstance().getFrameBuffer(roomId, (byte) 0);
                FrameBuffer frame = ConfManager.getInstance().getFrameBuffer(mroomId, showSpeakerFlag);
                if (null == myFrame || null == frame || null == info || videoMuted) {
                    return;
                }
                if (showSpeakerFlag == 0) {
                    // A user remembered in lastSpeakTime moves to the front, or to index 1 when
                    // another main speaker holds seat 0; the overflow seat is closed and removed
                    // while the local user is kept, all seats are redrawn and the local user is
                    // re-added if room remains.
                    if (lastSpeakTime == mroomId) {
                        if (userIds.contains(lastSpeakTime)) {
                            removeUserId(lastSpeakTime);
                        }
                        insertUserId(mainUserId != 0L && mainUserId != mroomId ? 1 : 0, mroomId);
                        if (userIds.size() > defaultViewCount) {
                            if (getUserId(defaultViewCount) == roomId) {
                                ConfManager.getInstance().closeDevice(getUserId(defaultViewCount - 1), (byte) 0);
                                removeUserId(getUserId(defaultViewCount - 1));
                            } else {
                                ConfManager.getInstance().closeDevice(getUserId(defaultViewCount), (byte) 0);
                                removeUserId(getUserId(defaultViewCount));
                            }
                        }
                        for (int i = 0; i < userIds.size(); i++) {
                            FrameBuffer buffer = (mainUserId == getUserId(i))
                                    ? ConfManager.getInstance().getFrameBuffer(getUserId(i), (byte) 0x0F)
                                    : ConfManager.getInstance().getFrameBuffer(getUserId(i), (byte) 0);
                            UserInfo userInfo = ConfManager.getInstance().getUser(getUserId(i));
                            if (null != buffer && null != userInfo) {
                                renderSeat(i, buffer, userInfo.getID(), userInfo.getNickName());
                            }
                        }
                        if ((userIds.size() < defaultViewCount) && !userIds.contains(roomId)) {
                            renderSeat(userIds.size(), myFrame, roomId, ConfManager.getInstance().getNickName());
                            addUserId(roomId);
                        }
                        lastSpeakTime = 0L;
                    } else if (userIds.contains(mroomId)) {
                        int showSpeakerSeat = userIds.indexOf(mroomId);
                        renderSeat(showSpeakerSeat, frame, info.getID(), info.getNickName());
                    } else {
                        // An unseated user takes the place before a trailing local user when there
                        // is room. When full, the last remote seat is closed and reused; for
                        // example, with defaultViewCount 4, [A, B, C, me] plus D closes C and
                        // gives [A, B, D, me].
                        if (userIds.size() < defaultViewCount) {
                            int rendSeat = (userIds.size() > 0) && (getUserId(userIds.size() - 1) == roomId)
                                    ? (userIds.size() - 1) : userIds.size();
                            renderSeat(rendSeat, frame, info.getID(), info.getNickName());
                            insertUserId(rendSeat, mroomId);
                            renderSeat(userIds.indexOf(roomId), myFrame, roomId, ConfManager.getInstance().getNickName());
                        } else {
                            int showSpeakerSeat = (getUserId(defaultViewCount - 1) == roomId)
                                    ? (defaultViewCount - 2) : (defaultViewCount - 1);
                            ConfManager.getInstance().closeDevice(getUserId(showSpeakerSeat), (byte) 0);
                            removeUserId(getUserId(showSpeakerSeat));
                            renderSeat(showSpeakerSeat, frame, info.getID(), info.getNickName());
                            insertUserId(showSpeakerSeat, mroomId);
                        }
                    }
                } else {
                    // Flag 0x0F puts mainUserId at seat 0: it is taken out of its old seat, or the
                    // last remote seat is closed when the list is full. Seat 0 is drawn with the
                    // new frame and the remaining seats are redrawn.
                    if (userIds.contains(mainUserId)) {
                        removeUserId(mainUserId);
                    } else {
                        if (userIds.size() == defaultViewCount) {
                            if (getUserId(defaultViewCount - 1) == roomId) {
                                ConfManager.getInstance().closeDevice(getUserId(defaultViewCount - 2), (byte) 0);
                                removeUserId(getUserId(defaultViewCount - 2));
                            } else {
                                ConfManager.getInstance().closeDevice(getUserId(defaultViewCount - 1), (byte) 0);
                                removeUserId(getUserId(defaultViewCount - 1));
                            }
                        }
                    }
                    insertUserId(0, mainUserId);
                    renderSeat(0, frame, mroomId, info.getNickName());
                    for (int i = 1; i < userIds.size(); i++) {
                        FrameBuffer buffer = (mainUserId == getUserId(i))
                                ? ConfManager.getInstance().getFrameBuffer(getUserId(i), (byte) 0x0F)
                                : ConfManager.getInstance().getFrameBuffer(getUserId(i), (byte) 0);
                        UserInfo userInfo = ConfManager.getInstance().getUser(getUserId(i));
                        if (null != buffer && null != userInfo) {
                            renderSeat(i, buffer, getUserId(i), userInfo.getNickName());
                        }
                    }
                    if ((userIds.size() < defaultViewCount) && !userIds.contains(roomId)) {
                        renderSeat(userIds.size(), myFrame, roomId, ConfManager.getInstance().getNickName());
                        addUserId(roomId);
                    }
                }
            }
        }
    }

    /**
     * Runs under volumeLock, since the volume timer fires on an executor thread rather than the
     * handler. An early return leaves the method before the final moveUserToTop call.
     */
    private void handleSpeakerChangeFull(long speaker, int checkVolume) {
        // The check runs before the lock is taken, so calls for the current main speaker never
        // wait on it.
        if (mainUserId == speaker) {
            return;
        }
        volumeLock.lock();
        try {
            if (!lockState) {
                // In viewMode 1 the volume indicator is shown through message 41, and a task 5
                // seconds later hides it only if lastUpdate has not moved since, i.e. no newer
                // update arrived.
                if (viewMode == 1) {
                    Bundle nextBundle = handler.obtainBundle();
                    nextBundle.putLong("userId", speaker);
                    nextBundle.putInt("volume", checkVolume);
                    nextBundle.putBoolean("isshow", true);
                    sendMessage(41, nextBundle);
                    lastUpdate = System.currentTimeMillis();
                    if (pendingTask != null) {
                        pendingTask.cancel(true);
                        pendingTask = null;
                    }
                    // Hides the volume indicator once the user has been silent for five seconds.
                    pendingTask = DefaultExecutorSupplier.schedule(new Runnable() {
                        @Override
                        public void run() {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // lastUpdate is set again just after scheduling, so a call at
                                    // t = 0 hides at t = 5000 only if no later call refreshed it;
                                    // a later call also cancels this task.
                                    if (lastUpdate <= System.currentTimeMillis() - 5000) {
                                        Bundle next = handler.obtainBundle();
                                        next.putLong("userId", speaker);
                                        next.putInt("volume", checkVolume);
                                        next.putBoolean("isshow", false);
                                        sendMessage(41, next);
                                        if (pendingTask != null) {
                                            pendingTask.cancel(true);
                                        }
                                        pendingTask = null;
                                    }
                                }
                            });
                        }
                    }, 5000);
                    lastUpdate = System.currentTimeMillis();
                    handler.removeMessages(1);
                    handler.sendMessageDelayed(new Message(), 2000);
                }
            }
            // An unset preference (-1) counts as 1. A value of 0 turns off seat reordering and,
            // through the return inside try, also skips moveUserToTop.
            if ((PrefsUtils.getInt("speech_stimulation") == -1 ? 1 : PrefsUtils.getInt("speech_stimulation")) == 0) {
                return;
            }

            // A seated speaker moves to seat 0, or seat 1 when a main speaker holds seat 0, by
            // swapping with the user there.
            if (userIds.contains(speaker) && (userIds.size() > 1)) {
                int fromIndex = 0;
                if (0L != mainUserId) {
                    fromIndex = 1;
                }
                if (getUserId(fromIndex) != speaker) {
                    int toIndex = userIds.indexOf(speaker);
                    Long temp = getUserId(fromIndex);
                    swapSeat(fromIndex, toIndex, speaker);
                    userIds.set(fromIndex, speaker);
                    userIds.set(toIndex, temp);
                }
            } else {
                // In viewMode 1 an unseated speaker is seated through addUserIdForMode and
                // remembered in lastSpeakTime.
                if (viewMode == 1) {
                    if (userIds.size() > 0) {
                        if (getUserId(0) != speaker) {

                            if (userIds.contains(speaker)) {
                                if ((0L != mainUserId) && (userIds.size() > 1)) {
                                    Long temp = getUserId(1);
                                    int toIndex = userIds.indexOf(speaker);
                                    userIds.set(1, speaker);
                                    userIds.set(toIndex, temp);
                                } else {
                                    Long temp = getUserId(0);
                                    int toIndex = userIds.indexOf(speaker);
                                    userIds.set(0, speaker);
                                    userIds.set(toIndex, temp);
                                }
                            } else {
                                addUserIdForMode(speaker);
                                lastSpeakTime = speaker;
                            }
                        }
                    }
                } else {
                    // When the local user speaks and seats are full, the last seat is replaced by
                    // the local user, who is then swapped to seat 0; swapSeats refuses that move
                    // while a main speaker is set.
                    if (speaker == roomId) {
                        if (userIds.size() == defaultViewCount) {
                            removeUserIdAt(defaultViewCount - 1);
                            addUserId(roomId);
                            swapSeats(0, userIds.size() - 1);
                        }
                    } else {
                        // A remote speaker who is not seated has their device opened and is
                        // remembered in lastSpeakTime, so handleSeatFlag moves them to the front
                        // when their stream is reported.
                        if (0 == ConfManager.getInstance().openDevice(speaker, (byte) 0)) {
                            lastSpeakTime = speaker;
                        }
                    }
                }
            }
        } finally {
            volumeLock.unlock();
        }
        // Called after the lock is released, and only when the method did not return early above.
        moveUserToTop(speaker);
    }

    /**
     * Unlike the connection error path, videoMuted is not set here; the heartbeat stops, the room
     * comes to the front and result 3 is set.
     */
    private void showKickTip(String reason) {
        viewProxy.showToast(reason);
        handler.removeMessages(30);
        AppActivityManager.getInstance().finishActivitiesAbove((Activity) viewProxy.getContext());
        finishActivity();
    }

    private void noop() {
    }

    /**
     * Only the value 1 counts as true.
     */
    private boolean isAudioOnlyType(int type) {
        return type == 1;
    }
}
