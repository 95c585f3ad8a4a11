/*
 * Rotates one participant's video at a time through the view, staying on each for a chosen delay.
 * The rotation is driven by message 90 on the handler: each playNextVideo call shows or opens the
 * next receiver's device and reschedules message 90 after loopDelay. Receivers in
 * meetingManager.getUserIds() are listed first, and their devices are left open. Devices this
 * presenter opened for other users are closed when the rotation moves on or the screen is unbound.
 * Conference callbacks run on the caller's thread and only post messages. The handler then updates
 * the receiver list on membership changes, shows a frame when message 27 reports it, and rechecks
 * permission when privileges change. Pending message 90 is always removed before one is sent, so
 * at most one rotation step is queued at a time.
 */
package com.wh2007.meeting.presenter;

import android.os.Bundle;
import android.os.Message;

import com.wh2007.cloudworld.R;
import com.wh2007.conf.manager.ConfManager;
import com.wh2007.media.buffer.FrameBuffer;
import com.wh2007.meeting.base.MeetingBasePresenter;
import com.wh2007.meeting.model.DelayOption;
import com.wh2007.meeting.fileshare.view.FileTransferPresenter;
import com.wh2007.meeting.fileshare.view.FileTransferView;
import com.wh2007.meeting.util.FileMimeTypes;
import com.wh2007.mvp.config.PrefsUtils;
import com.wh2007.open.handler.BaseHandler;
import app.config.UserInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.locks.ReentrantLock;

public class VideoLoopPresenter extends MeetingBasePresenter<FileTransferView>
        implements FileTransferPresenter {

    private VideoLoopHandler handler = new VideoLoopHandler(this);

    /**
     * Source of the user ids whose devices this presenter leaves open. It is read without a null
     * check in switchSpeaker, releaseUnshown, updateReceivers and playNextVideo.
     */
    private MeetingManager meetingManager;

    /**
     * Users in rotation order, with the local user and nulls excluded. updateReceivers rebuilds it
     * and onUserLeft removes from it.
     */
    private List<UserInfo> receivers = new ArrayList<>();

    /**
     * Held in milliseconds after bindActivity and selectDelay; the preference stores the same
     * value in seconds.
     */
    private long loopDelay = 0;

    /**
     * One option per value from FileMimeTypes.getLoopDelays(), with at most one marked selected.
     */
    private ArrayList<DelayOption> loopItems;

    /**
     * Position in receivers of the user last stepped to. It starts at -1 so the first
     * playNextVideo step lands on index 0.
     */
    private int currentIndex = -1;

    /**
     * Id of the user whose frame is on screen, or 0 before any is shown. This id is skipped when
     * releasing devices and is closed on unbind unless it is in the speaker list.
     */
    private long currentSpeakerId;

    /**
     * Starts true, so initViews begins rotating at once. While false no message 90 is queued,
     * apart from the one onUserLeft may send.
     */
    private boolean loopRunning = true;

    /**
     * Held for the whole of each playNextVideo step.
     */
    private ReentrantLock lock = new ReentrantLock();

    @Override
    protected void bindActivity() {
        super.bindActivity();

        // Runs before anything else is set up; if setName on the local user returns false, a toast
        // shows and loading hides, but binding still goes on.
        showNoAuthority(getString2(R.string.pt_multip_video_no_authority));

        long delay = PrefsUtils.getLong("loop_delay");
        // A stored 0, which is also what comes back when nothing is saved, means a default of 30
        // seconds, so the first run works with 30 and ends as 30000 ms.
        if (delay == 0) {
            loopDelay = 30;
        } else {
            loopDelay = delay;
        }

        meetingManager = MeetingManager.getInstance();
        if (meetingManager == null) {
            viewProxy.hideLoading();
        }

        loopItems = new ArrayList<>();
        for (int i = 0; i < FileMimeTypes.getLoopDelays().length; i++) {
            // The option equal to the current delay is marked selected. If the stored seconds
            // value matches no option, none is marked and selectedIndex returns -1.
            if (loopDelay == FileMimeTypes.getLoopDelays()[i]) {
                loopItems.add(new DelayOption(FileMimeTypes.getLoopDelays()[i], true));
            } else {
                loopItems.add(new DelayOption(FileMimeTypes.getLoopDelays()[i], false));
            }
        }

        // Converted only after the seconds value has been matched against the options, because the
        // options hold seconds.
        loopDelay = loopDelay * 1000;
    }

    @Override
    protected void unbindActivity() {
        super.unbindActivity();

        // A device this presenter opened for a user outside the speaker list is closed here, as
        // the loop won't move on to release it.
        if (meetingManager != null && !meetingManager.getUserIds().contains(currentSpeakerId)) {
            ConfManager.getInstance().closeDevice(currentSpeakerId, (byte) 0);
        }

        handler.quit();
    }

    @Override
    protected void initViews() {
        viewProxy.showTransferError(getString2(R.string.pt_multip_video_loop_stop));

        // The receiver list must be built before the size check; with nobody to show, the rotation
        // is never started.
        updateReceivers(ConfManager.getInstance().getUserList());

        if (receivers.size() == 0) {
            viewProxy.showToast(getString2(R.string.pt_multip_video_no_video));
            viewProxy.hideLoading();
        } else {
            handler.removeMessages(90);
            handler.sendEmptyMessage(90);
        }
    }

    /**
     * Restarts from the step after the current one at once, dropping any pending delayed step.
     */
    public void restartLoop() {
        handler.removeMessages(90);
        handler.sendEmptyMessage(90);
    }

    public void toggleLoop() {
        // Pausing only removes the pending step and leaves the current frame and open device as
        // they are. Resuming steps forward at once rather than waiting out the delay.
        loopRunning = !loopRunning;

        if (loopRunning) {
            viewProxy.showTransferError(getString2(R.string.pt_multip_video_loop_stop));
            handler.removeMessages(90);
            handler.sendEmptyMessage(90);
        } else {
            viewProxy.showTransferError(getString2(R.string.pt_multip_video_loop_start));
            handler.removeMessages(90);
        }
    }

    /**
     * 显示停留时间
     */
    public void showDelayOptions() {
        viewProxy.showTransferList(loopItems, selectedIndex());
    }

    private void showNoAuthority(String msg) {
        long localUserId = ConfManager.getInstance().getLocalUserId();
        // The return value of setName is the only check; false is treated as having no authority.
        boolean bSet = ConfManager.getInstance().setName(localUserId, "vquery");
        if (!bSet) {
            viewProxy.showToast(msg);
            viewProxy.hideLoading();
        }
    }

    private void showLoopControl() {
        // Reached only through message 39, which scheduleRefresh sends after 5 seconds.
        viewProxy.setTransferActive(true);
    }

    private void onSpeakerChanged(short resultCode, long dstID) {
        long loginID = ConfManager.getInstance().getLocalUserId();
        if (loginID != dstID) {
            // Loading hides only when the result names a user other than the local one; the result
            // code is not checked.
            viewProxy.hideLoading();
        }
    }

    private void switchSpeaker(short resultCode, long dstID, byte index) {
        long localUserId = ConfManager.getInstance().getLocalUserId();
        // Only a zero result code for a remote user is acted on. Both the local and the remote
        // frame buffers must exist, or the remote device is released.
        if (resultCode == 0) {
            if (localUserId != dstID) {
                UserInfo loginInfo = ConfManager.getInstance().getUser(localUserId);
                UserInfo info = ConfManager.getInstance().getUser(dstID);
                FrameBuffer localBuffer = ConfManager.getInstance().getFrameBuffer(localUserId, (byte) 0);

                FrameBuffer buffer = ConfManager.getInstance().getFrameBuffer(dstID, index);

                if (localBuffer != null && buffer != null) {

                    if (loginInfo == null || info == null) {
                        return;
                    }

                    // A result for a user other than the one the rotation is on is not shown,
                    // since the rotation has already moved past them. Their device is released
                    // instead.
                    if (currentIndex < 0 || currentIndex >= receivers.size()
                            || receivers.get(currentIndex).getID() != dstID) {
                        releaseUnshown(dstID);
                        return;
                    }

                    viewProxy.showTransferFile(buffer, info.getNickName());
                    viewProxy.updateProgress(receivers.size(), currentIndex);

                    // The previous non-speaker device is closed only after the new frame is on
                    // screen, so the view never points at a closed device.
                    if (currentSpeakerId != 0
                            && !meetingManager.getUserIds().contains(currentSpeakerId)) {
                        ConfManager.getInstance().closeDevice(currentSpeakerId, (byte) 0);
                    }

                    currentSpeakerId = dstID;
                } else {
                    releaseUnshown(dstID);
                }
            }
        }
    }

    private void releaseUnshown(long id) {
        // The device on screen and devices of users in the speaker list stay open; any other
        // device is closed.
        if (id != currentSpeakerId && !meetingManager.getUserIds().contains(id)) {
            ConfManager.getInstance().closeDevice(id, (byte) 0);
        }
    }

    private void onUserLeft(short resultCode, long dstID, UserInfo userInfo) {

        // A leave event for the local user is ignored, and so is any event that arrives after
        // getLocalUserId starts throwing IllegalStateException.
        try {
            long loginID = ConfManager.getInstance().getLocalUserId();
            if (loginID == dstID) {
                return;
            }
        } catch (IllegalStateException e) {
            return;
        }

        for (int i = 0; i < receivers.size(); i ++) {
            if (receivers.get(i).getID() == dstID) {
                // 删除掉离开的人
                receivers.remove(i);

                if (receivers.size() == 0) {
                    viewProxy.showError(getString2(R.string.pt_multip_video_no_video));
                    viewProxy.hideLoading();
                    return;
                }

                // 修改当前位置
                if (currentIndex > i) {
                    // Removing someone before the current position shifts everyone after them
                    // down, so the index moves down to stay on the same user.
                    currentIndex--;
                } else if (currentIndex == i) {
                    // 返回到上一个视频
                    currentIndex--;
                    handler.removeMessages(90);
                    handler.sendEmptyMessage(90);
                }
            }
        }
        // After the last user left, currentIndex can be -1 and no progress is drawn.
        if (currentIndex >= 0 && currentIndex < receivers.size()) {
            viewProxy.updateProgress(receivers.size(), currentIndex);
        }

    }

    private void updateReceivers(List<UserInfo> usrs) {
        // The iterator removes null entries and the local user from the passed list itself, not
        // only from receivers.
        ListIterator<UserInfo> iterator = usrs.listIterator();
        if (receivers != null) {
            // Speaker-list users are inserted at index 0, so they come first in reverse order of
            // arrival. X (speaker), Y, Z (speaker) gives [Z, X, Y].
            receivers.clear();
        } else {
            return;
        }

        while (iterator.hasNext()) {
            UserInfo usr = iterator.next();
            if (usr == null) {
                iterator.remove();
            } else if (usr.getID() == ConfManager.getInstance().getLocalUserId()) {
                iterator.remove();
            } else if (meetingManager.getUserIds().contains(usr.getID())) {
                // 发言人优先
                receivers.add(0, usr);
            } else {
                receivers.add(usr);
            }
        }
    }

    private int selectedIndex() {
        // Returns the first selected option, or -1 when none is marked.
        for (int i = 0; i < loopItems.size(); i++) {
            if (loopItems.get(i).isSelect()) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Picking the already selected option changes nothing. Otherwise the seconds value is
     * persisted, loopDelay is set in milliseconds, and a running rotation restarts immediately.
     * Always returns true.
     */
    public boolean selectDelay(int index) {
        // index must lie within loopItems; the selected flag is cleared on every option before the
        // new one is set, keeping at most one selected.
        if (!loopItems.get(index).isSelect()) {
            for (int i = 0; i < loopItems.size(); i++) {
                loopItems.get(i).setSelect(false);
            }
            loopItems.get(index).setSelect(true);
            long timer = loopItems.get(index).getDelay();
            loopDelay = timer * 1000;
            PrefsUtils.putLong("loop_delay", timer);

            if (loopRunning) {
                handler.removeMessages(90);
                handler.sendEmptyMessage(90);
            }
        }
        return true;
    }

    private void playNextVideo() {
        lock.lock();

        try {
            if (receivers.size() == 0) {
                viewProxy.hideLoading();
                return;
            }

            // 获取下一个视频
            currentIndex++;
            if (currentIndex >= receivers.size()) {
                currentIndex = 0;
            }

            // The first user tried marks a full lap: meeting this id a second time, after skipping
            // every user whose device would not open, means nobody can be shown, and the step ends
            // without scheduling another.
            long firstId = receivers.get(currentIndex).getID();

            int loop = 1;
            int count = 0;
            while (loop != 0) {
                UserInfo usr = receivers.get(currentIndex);

                if (firstId == usr.getID()) {
                    if (count > 0) {
                        viewProxy.showToast(getString2(R.string.pt_multip_video_no_video));
                        viewProxy.hideLoading();
                        return;
                    }
                    count++;
                }

                // The user already on screen is not reopened; the next step is only rescheduled.
                if (currentSpeakerId == usr.getID()) {
                    // 当前正在显示
                    handler.removeMessages(90);
                    handler.sendEmptyMessageDelayed(90, loopDelay);
                } else if (meetingManager.getUserIds().contains(usr.getID())) {

                    // 发言人
                    FrameBuffer buffer = ConfManager.getInstance().getFrameBuffer(usr.getID(), (byte) 0);
                    // A speaker-list device that is already open and has a frame buffer is shown
                    // at once, with no wait for message 27.
                    if (ConfManager.getInstance().isDeviceOpen(usr.getID(), (byte) 0) && buffer != null) {
                        // 画面可用
                        viewProxy.showTransferFile(buffer, usr.getNickName());
                        viewProxy.updateProgress(receivers.size(), currentIndex);

                        handler.removeMessages(90);
                        handler.sendEmptyMessageDelayed(90, loopDelay);

                        // 释放上一个显示的非发言人的资源
                        if (currentSpeakerId != 0 && !meetingManager.getUserIds().contains(currentSpeakerId)) {
                            ConfManager.getInstance().closeDevice(currentSpeakerId, (byte) 0);
                        }

                        currentSpeakerId = usr.getID();
                    } else if (ConfManager.getInstance().openDevice(usr.getID(), (byte) 0) != 0) {
                        // 跳过，继续下一个人
                        currentIndex++;
                        if (currentIndex >= receivers.size()) {
                            currentIndex = 0;
                        }
                        continue;
                    } else {
                        // The device opened, but nothing is shown here; switchSpeaker shows the
                        // frame when message 27 for this user arrives, and the next step is still
                        // scheduled after loopDelay.
                        handler.removeMessages(90);
                        handler.sendEmptyMessageDelayed(90, loopDelay);
                    }
                } else {

                    // 未发言人
                    if (ConfManager.getInstance().openDevice(usr.getID(), (byte) 0) != 0) {
                        // 跳过，继续下一个
                        currentIndex++;
                        if (currentIndex >= receivers.size()) {
                            currentIndex = 0;
                        }
                        continue;
                    } else {
                        handler.removeMessages(90);
                        handler.sendEmptyMessageDelayed(90, loopDelay);
                    }
                }
                // Reached only after a user was shown, kept or had their device opened; continue
                // above skips it to try the next receiver.
                loop = 0;
            }
        } finally {
            lock.unlock();
        }
    }

    private void onRoomChanged(short resultCode, int roomID, long dstID, UserInfo info1) {
        // Rebuilds the whole list on each join; currentIndex is kept as a position and not
        // remapped to the same user.
        updateReceivers(ConfManager.getInstance().getUserList());

        if (currentIndex >= 0 && currentIndex < receivers.size()) {
            viewProxy.updateProgress(receivers.size(), currentIndex);
        }
    }

    private void onError(String msg) {

    }

    public void scheduleRefresh(boolean delay) {
        // Each call cancels the pending message 39, so control shows 5 seconds after the latest
        // call.
        handler.removeMessages(39);
        handler.sendEmptyMessageDelayed(39, 5000);
    }

    private void postMessage(int what, Bundle dataBundle) {
        Message msg = handler.obtainMessage();
        msg.what = what;
        if (dataBundle != null) {
            msg.setData(dataBundle);
        }
        handler.sendMessage(msg);
    }

    @Override
    public void onUserJoinedRoom(short resultCode, int roomID, long dstID, UserInfo info) {
        super.onUserJoinedRoom(resultCode, roomID, dstID, info);

        // The callback only packs its arguments into a bundle; onRoomChanged reads them later on
        // the handler thread under message 5.
        Bundle bundle = handler.obtainBundle();
        bundle.putShort("resultCode", resultCode);
        bundle.putInt("roomID", roomID);
        bundle.putLong("userID", dstID);
        bundle.putSerializable("info", info);

        postMessage(5, bundle);
    }

    @Override
    public void onUserLeftRoom(short resultCode, long dstID, UserInfo info) {
        super.onUserLeftRoom(resultCode, dstID, info);

        Bundle bundle = handler.obtainBundle();
        bundle.putShort("resultCode", resultCode);
        bundle.putLong("userID", dstID);
        bundle.putSerializable("info", info);

        postMessage(26, bundle);
    }

    @Override
    public void onDestinationMessageResult(short resultCode, long srcID, long dstID, String content) {
        super.onDestinationMessageResult(resultCode, srcID, dstID, content);

        Bundle bundle = handler.obtainBundle();
        bundle.putShort("resultCode", resultCode);
        bundle.putLong("dstID", dstID);

        // The handler reads only the result code and dstID from this bundle, as message 33, and
        // passes them to onSpeakerChanged.
        postMessage(33, bundle);
    }

    @Override
    public void onVideoIndexResult(short what, long opId, byte index) {
        super.onVideoIndexResult(what, opId, index);

        Bundle bundle = handler.obtainBundle();
        bundle.putShort("resultCode", what);
        bundle.putLong("dstID", opId);
        bundle.putByte("index", index);
        // The stream index travels with the message because switchSpeaker reads the frame buffer
        // for that exact index.
        postMessage(27, bundle);
    }

    @Override
    public void onPrivilegeChanged(int prePrivilege, int nowPrivilege) {
        super.onPrivilegeChanged(prePrivilege, nowPrivilege);

        // Message 63, like 47 and 86, only reruns showNoAuthority, with the update-specific
        // message.
        handler.sendEmptyMessage(63);
    }

    @Override
    public void onGrantResult(short what, long operateID, long dstID, boolean bSuc) {
        super.onGrantResult(what, operateID, dstID, bSuc);

        Bundle bundle = new Bundle();
        bundle.putShort("resultCode", what);
        bundle.putLong("opID", operateID);
        bundle.putLong("dstID", dstID);
        bundle.putBoolean("bGrant", bSuc);
        postMessage(86, bundle);
    }

    @Override
    public void onUserPrivilegeChanged(int privilege, long userID) {
        super.onUserPrivilegeChanged(privilege, userID);

        Bundle bundle = handler.obtainBundle();
        bundle.putLong("userID", userID);
        postMessage(47, bundle);
    }

    static class VideoLoopHandler extends BaseHandler<VideoLoopPresenter> {

        VideoLoopHandler(VideoLoopPresenter owner) {
            super(owner);
        }

        @Override
        protected void handleMessage(VideoLoopPresenter owner, Message msg, Bundle data) {

            int what = msg.what;
            switch (what) {
                case 30:
                    ConfManager.getInstance().sendHeartbeat();
                    // After the first message 30, the handler sends a heartbeat and schedules the
                    // next one every 1000 ms until it is quit.
                    sendEmptyMessageDelayed(30, 1000);
                    break;
                case 5:
                    if (data != null) {
                        short resultCode = data.getShort("resultCode");
                        long dstID = data.getLong("userID");
                        UserInfo userInfo = (UserInfo) data.getSerializable("info");
                        owner.onRoomChanged(resultCode, data.getInt("roomID"), dstID, userInfo);
                    }
                    break;
                case 27:
                    if (data != null) {
                        short resultCode = data.getShort("resultCode");
                        long dstID = data.getLong("dstID");
                        byte index = data.getByte("index");
                        owner.switchSpeaker(resultCode, dstID, index);
                    }
                    break;
                case 47:
                case 63:
                case 86:
                    // Any privilege or grant change reruns the same authority check; nothing is
                    // read from the message.
                    owner.showNoAuthority(owner.getString2(R.string.pt_multip_video_update_no_authority));
                    break;

                case 90:
                    // The only place a rotation step runs; each step schedules the next one
                    // itself, so the loop goes on with no outside timer.
                    owner.playNextVideo();
                    break;
                case 26:
                    if (data != null) {
                        short resultCode = data.getShort("resultCode");
                        long dstID = data.getLong("userID");
                        UserInfo userInfo = (UserInfo) data.getSerializable("info");
                        owner.onUserLeft(resultCode, dstID, userInfo);
                    }
                    break;
                case 33:
                    if (data != null) {
                        short resultCode = data.getShort("resultCode");
                        long dstID = data.getLong("dstID");
                        owner.onSpeakerChanged(resultCode, dstID);
                    }
                    break;
                case 92:
                    String error = (String) msg.obj;
                    owner.onError(error);
                    break;
                case 39:
                    owner.showLoopControl();
                    break;
                default:

                    break;
            }
        }

        @Override
        protected void beforeQuitLooper(VideoLoopPresenter owner) {

        }
    }
}
