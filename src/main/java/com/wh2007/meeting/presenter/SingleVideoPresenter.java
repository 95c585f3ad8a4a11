/*
 * Shows one conference participant's video stream, chosen by the user id, name and stream index in
 * the launch extras that bindActivity copies into fields for initViews. For the local user an
 * existing frame buffer is shown; for anyone else an existing main-stream buffer is reused, or the
 * device is opened and the picture appears once a video-index result arrives. Conference callbacks
 * call super, pack their arguments into a Bundle under a numeric code and post it to
 * MessageHandler, whose handleMessage calls back into private presenter methods that update the
 * view. unbindActivity closes the opened device in most cases and then quits the handler.
 */
package com.wh2007.meeting.presenter;

import android.os.Bundle;
import android.os.Message;

import app.config.UserInfo;

import com.wh2007.cloudworld.R;
import com.wh2007.common.error.ErrorMessages;
import com.wh2007.conf.manager.ConfManager;
import com.wh2007.media.buffer.FrameBuffer;
import com.wh2007.meeting.base.MeetingBasePresenter;
import com.wh2007.meeting.fileshare.view.FilePresenter;
import com.wh2007.meeting.fileshare.view.FileView;
import com.wh2007.open.handler.BaseHandler;
import com.wh2007.open.util.DeviceIds;

/**
 * 单个视频界面Presenter
 */
public class SingleVideoPresenter extends MeetingBasePresenter<FileView> implements FilePresenter
{

    /**
     * Stream index of the target user. Index 0 is special: initViews reuses an existing remote
     * buffer only for it, onVideoMaskChanged ignores it, and unbindActivity closes the device for
     * every other index.
     */
    private int videoIndex;
    /**
     * Compared with ConfManager's local user id to pick between the local-preview branch and the
     * remote-open branch of initViews.
     */
    private long targetId;
    private String targetName;

    /**
     * Assigned only in the remote branch of initViews.
     */
    private FrameBuffer remoteStream;
    /**
     * Stays null when the launch extras are missing or getInstance returns null; then initViews
     * always opens the device for a remote target and unbindActivity closes nothing.
     */
    private MeetingManager roomManager;

    /**
     * Every callback override below posts through this handler; it is quit in unbindActivity.
     */
    private MessageHandler handler = new MessageHandler(this);

    /**
     * 消息处理类
     */
    static class MessageHandler extends BaseHandler<SingleVideoPresenter>
    {
        MessageHandler(SingleVideoPresenter object)
        {
            super(object);
        }

        /**
         * 处理消息
         *
         * @param object   presenter
         * @param msg      消息
         * @param thisData 数据
         */
        @Override
        protected void handleMessage(SingleVideoPresenter object, Message msg, Bundle thisData)
        {
            // Each code matches one sender below: 27 video index result, 26 user left room, 46
            // user status, 63 own privilege change, 86 grant result, 47 user privilege or info
            // update, 33 destination message, 39 timeout.
            switch (msg.what)
            {
                case 27:
                    // Messages without a bundle are dropped; only 63 and 39 act without data.
                    if (thisData != null)
                    {
                        object.onStreamStateChanged(thisData.getShort("resultCode"), thisData.getLong("dstID"), thisData.getByte("index"));
                    }
                    break;

                case 26:
                    if (thisData != null)
                    {
                        object.onUserLeft(thisData.getShort("resultCode"), thisData.getLong("userID"), (UserInfo) thisData.getSerializable("info"));
                    }
                    break;

                case 46:
                    if (thisData != null)
                    {
                        object.onVideoMaskChanged(thisData.getLong("userID"));
                    }
                    break;

                case 63:
                    object.showErrorAndClose(object.getString2(R.string.pt_multip_video_update_single_no_authority));
                    break;

                // Codes 86 and 47 both show the no-authority message, then re-check the target's
                // video mask. onGrantResult stores dstId under "userID" so this lookup finds it.
                case 86:
                case 47:
                    if (thisData != null)
                    {
                        object.showErrorAndClose(object.getString2(R.string.pt_multip_video_update_single_no_authority));
                        object.onVideoMaskChanged(thisData.getLong("userID"));
                    }
                    break;

                case 33:
                    if (thisData != null)
                    {
                        object.onCurrentUserChanged(thisData.getShort("resultCode"), thisData.getLong("dstID"));
                    }
                    break;

                //超时消息，由 scheduleTimeout 发出
                case 39:
                    // Only scheduleTimeout posts code 39; it turns uploading back on in the view.
                    object.finishDelayed();
                    break;

                default:
                    break;
            }
        }

        /**
         * 退出前的操作
         *
         * @param object presenter
         */
        @Override
        protected void beforeQuitLooper(SingleVideoPresenter object)
        {
        }
    }

    private void finishDelayed()
    {
        viewProxy.setUploadEnabled(true);
    }

    public void scheduleTimeout(boolean display)
    {
        // Removing any pending 39 first restarts the timer rather than stacking messages. Calls at
        // 0 ms and 3000 ms yield one message at 8000 ms.
        handler.removeMessages(39);
        handler.sendEmptyMessageDelayed(39, 5000);
    }

    @Override
    protected void bindActivity()
    {
        super.bindActivity();

        // Without extras the fields keep their defaults (0, null, 0) and roomManager is never
        // fetched.
        Bundle extras = viewProxy.getLaunchIntent().getExtras();
        if (extras == null)
        {
            return;
        }

        // getLong and getInt return 0 for a missing key, so an absent index selects stream 0.
        this.targetId = extras.getLong("id");
        this.targetName = extras.getString("name");
        this.videoIndex = extras.getInt("index");

        viewProxy.setFileTitle(this.targetName);

        this.roomManager = MeetingManager.getInstance();

        if (this.roomManager == null)
        {
            viewProxy.hideLoading();
        }
    }

    @Override
    protected void unbindActivity()
    {
        super.unbindActivity();

        // Keeps the device open only when the target is still in the room and on stream 0. A
        // present target on index 1 is closed; a target who left is closed at any index.
        if (roomManager != null && (!roomManager.getUserIds().contains(this.targetId) || this.videoIndex != 0))
        {
            ConfManager.getInstance().closeDevice(this.targetId, (byte) this.videoIndex);
        }

        // Quit after the device close, so it is the last step of teardown.
        handler.quit();
    }

    @Override
    protected void initViews()
    {
        // The local user's buffer is only displayed, never opened here; a missing buffer or name
        // shows the meeting-closed toast.
        long localUserId = ConfManager.getInstance().getLocalUserId();
        if (this.targetId == localUserId)
        {
            FrameBuffer buffer = ConfManager.getInstance().getFrameBuffer(targetId, (byte) videoIndex);
            if (buffer != null && this.targetName != null)
            {
                viewProxy.showFileDetail(buffer, this.targetName);
            }
            else
            {
                viewProxy.showToast(getString2(R.string.pt_single_video_metting_close));
                viewProxy.hideLoading();
            }
        }
        else
        {
            // Reuses the buffer only when the target is in the room, the buffer exists and the
            // index is 0. Otherwise it opens the device and waits for a code 27 message to display
            // the stream.
            this.remoteStream = ConfManager.getInstance().getFrameBuffer(targetId, (byte) videoIndex);
            if (roomManager != null && roomManager.getUserIds().contains(this.targetId))
            {
                if (this.remoteStream != null && videoIndex == 0)
                {
                    viewProxy.showFileDetail(this.remoteStream, this.targetName);
                    return;
                }
            }

            // Zero means success; any other result is narrowed to short to look up its error text.
            int code = ConfManager.getInstance().openDevice(this.targetId, (byte) videoIndex);
            if (code != 0)
            {
                viewProxy.showToast(ErrorMessages.getErrorMessage((short) code));
                viewProxy.hideLoading();
            }
        }
    }

    /**
     * Ignores failed results and events for the local user or anyone but the target. The remote
     * buffer uses the event's index, not videoIndex, and is shown under the nickname from user
     * info. It also requires the local stream-0 buffer and both user infos to be non-null.
     */
    private void onStreamStateChanged(short code, long dstId, byte index)
    {
        if (code != 0)
        {
            return;
        }

        long localUserId = ConfManager.getInstance().getLocalUserId();
        if (localUserId != dstId && dstId == this.targetId)
        {
            UserInfo myUserInfo = ConfManager.getInstance().getUser(localUserId);
            UserInfo dstUserInfo = ConfManager.getInstance().getUser(dstId);
            FrameBuffer localBuffer = ConfManager.getInstance().getFrameBuffer(localUserId, (byte) 0);
            FrameBuffer remoteBuffer = ConfManager.getInstance().getFrameBuffer(dstId, (byte) index);

            if (localBuffer != null && remoteBuffer != null && myUserInfo != null && dstUserInfo != null)
            {
                viewProxy.showFileDetail(remoteBuffer, dstUserInfo.getNickName());
            }
        }
    }

    /**
     * The parameter holds message text, not a code. If setName for the local user with "vquery"
     * returns true nothing is shown. Otherwise the toast appears only when viewing someone else.
     */
    private void showErrorAndClose(String code)
    {
        if (ConfManager.getInstance().setName(ConfManager.getInstance().getLocalUserId(), "vquery"))
        {
            return;
        }

        if (this.targetId != ConfManager.getInstance().getLocalUserId())
        {
            viewProxy.showToast(code);
            viewProxy.hideLoading();
        }
    }

    private void onUserLeft(short code, long userID, UserInfo info)
    {
        // Only the target leaving matters; the result code and info are not consulted.
        if (this.targetId == userID)
        {
            viewProxy.showError(getString2(R.string.pt_single_video_leave));
            viewProxy.hideLoading();
        }
    }

    /**
     * For a secondary stream, checks whether the target still has a camera at that index. Example:
     * videoIndex 2 with a mask giving a count of 2 (indices 0 and 1) hides loading.
     */
    private void onVideoMaskChanged(long userID)
    {
        if (this.videoIndex == 0)
        {
            return;
        }

        if (userID != this.targetId)
        {
            return;
        }

        UserInfo info = ConfManager.getInstance().getUser(this.targetId);
        if (info == null)
        {
            return;
        }
        int count = DeviceIds.getVideoCount(info.getVMask());
        if (count <= this.videoIndex)
        {
            viewProxy.hideLoading();
        }
    }

    private void onCurrentUserChanged(short code, long userID)
    {
        // Hides loading for any destination result that concerns a user other than the local one;
        // the code is not checked.
        if (userID != ConfManager.getInstance().getLocalUserId())
        {
            viewProxy.hideLoading();
        }
    }

    @Override
    public void onDestinationMessageResult(short code, long fromID, long dstID, String text)
    {
        super.onDestinationMessageResult(code, fromID, dstID, text);

        // The bundle keys written here must match those handleMessage reads for the same code.
        Bundle bundle = handler.obtainBundle();
        bundle.putShort("resultCode", code);
        bundle.putLong("dstID", dstID);
        sendMessage(33, bundle);
    }

    @Override
    public void onUserStatusChanged(short code, long dstID, int status, int userType)
    {
        super.onUserStatusChanged(code, dstID, status, userType);

        Bundle bundle = handler.obtainBundle();
        bundle.putShort("resultCode", code);
        bundle.putLong("userID", dstID);
        sendMessage(46, bundle);
    }

    @Override
    public void onUserLeftRoom(short code, long userId, UserInfo userInfo)
    {
        super.onUserLeftRoom(code, userId, userInfo);

        Bundle bundle = handler.obtainBundle();
        bundle.putShort("resultCode", code);
        bundle.putLong("userID", userId);
        bundle.putSerializable("info", userInfo);
        sendMessage(26, bundle);
    }

    @Override
    public void onVideoIndexResult(short code, long dstID, byte streamIndex)
    {
        super.onVideoIndexResult(code, dstID, streamIndex);

        Bundle bundle = handler.obtainBundle();
        bundle.putShort("resultCode", code);
        bundle.putLong("dstID", dstID);
        bundle.putByte("index", streamIndex);
        sendMessage(27, bundle);
    }

    @Override
    public void onGrantResult(short code, long opId, long dstId, boolean isGrant)
    {
        super.onGrantResult(code, opId, dstId, isGrant);

        // Uses a fresh Bundle rather than handler.obtainBundle; dstId goes under both "dstID" and
        // "userID".
        Bundle bundle = new Bundle();
        bundle.putShort("resultCode", code);
        bundle.putLong("opID", opId);
        bundle.putLong("dstID", dstId);
        bundle.putLong("userID", dstId);
        bundle.putBoolean("bGrant", isGrant);
        sendMessage(86, bundle);
    }

    @Override
    public void onUserPrivilegeChanged(int privilege, long userID)
    {
        super.onUserPrivilegeChanged(privilege, userID);
        Bundle bundle = handler.obtainBundle();
        bundle.putLong("userID", userID);
        sendMessage(47, bundle);
    }

    @Override
    public void onPrivilegeChanged(int prePrivilege, int nowPrivilege)
    {
        super.onPrivilegeChanged(prePrivilege, nowPrivilege);

        handler.sendEmptyMessage(63);
    }

    @Override
    public void onUserInfoUpdated(short code, long userId, int kind, int value)
    {
        super.onUserInfoUpdated(code, userId, kind, value);

        // Shares code 47 with onUserPrivilegeChanged, so any info update also shows the
        // no-authority message and re-checks the mask.
        Bundle bundle = handler.obtainBundle();
        bundle.putShort("resultCode", code);
        bundle.putLong("userID", userId);
        sendMessage(47, bundle);
    }

    /**
     * Takes a pooled message from the handler, sets its code, and attaches data only when it is
     * non-null.
     */
    private void sendMessage(int what, Bundle data)
    {
        Message msg = handler.obtainMessage();
        msg.what = what;

        if (data != null)
        {
            msg.setData(data);
        }

        handler.sendMessage(msg);
    }

}
