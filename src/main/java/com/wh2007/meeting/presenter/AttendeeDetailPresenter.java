/*
 * Drives a screen that shows one conference attendee and a list of action rows for that attendee:
 * chat, screen share, audio, a video on/off switch and up to four video feeds. bindActivity loads
 * the attendee from the launch intent, and initViews relies on that field, showing an error
 * instead of the list when it is null. Conference callbacks pack their arguments into a Bundle and
 * post it to the inner handler under a numeric code. The handler then calls private refresh
 * methods, which re-read the user from the ConfManager singleton and update row status codes in
 * the shared adapter. Row clicks are dispatched by row type to ConfManager calls, and any non-zero
 * return code is shown as an error.
 */
package com.wh2007.meeting.presenter;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.FragmentActivity;

import com.wh2007.cloudworld.R;
import com.wh2007.common.error.ErrorMessages;
import com.wh2007.common.ui.BaseRvAdapter;
import com.wh2007.conf.manager.ConfManager;
import com.wh2007.media.codec.MediaEventListener;
import com.wh2007.meeting.model.AttendeeDetail;
import com.wh2007.meeting.contract.AttendeeDetailContract;
import com.wh2007.meeting.base.MeetingBasePresenter;
import com.wh2007.meeting.fileshare.view.AttendeeDetailView;
import com.wh2007.meeting.ui.adapters.AttendeeDetailRvAdapter;
import com.wh2007.meeting.util.StatusCodeUtil;
import com.wh2007.open.handler.BaseHandler;
import com.wh2007.open.util.DeviceIds;

import app.config.RoomInfo;
import app.config.UserInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Serves as the view's presenter and as a media event listener. The adapter and attendee fields
 * are shared by the click listener, the handler-driven refresh methods and buildDetailItems.
 */
public class AttendeeDetailPresenter extends
        MeetingBasePresenter<AttendeeDetailView>
        implements com.wh2007.meeting.fileshare.view.AttendeeDetailPresenter, AttendeeDetailContract,
        MediaEventListener{
    /**
     * Stays null until initViews runs with a non-null attendee.
     */
    private AttendeeDetailRvAdapter adapter = null;
    /**
     * Holds the ConfManager copy of the user, not the intent snapshot. It is replaced in
     * bindActivity and reloadAttendee, and the icon codes are written onto this object.
     */
    private UserInfo attendee;
    /**
     * Captured once from the intent extra. reloadAttendee fetches the fresh copy by this id rather
     * than by the current object.
     */
    private long attendeeId;
    /**
     * Created together with the presenter and holding a reference to it; unbindActivity quits it.
     */
    private AttendeeDetailHandler handler = new AttendeeDetailHandler(this);

    /**
     * Turns posted message codes into calls on the presenter. Each case reads its ids from the
     * message bundle.
     */
    static class AttendeeDetailHandler extends BaseHandler<AttendeeDetailPresenter> {
        AttendeeDetailHandler(AttendeeDetailPresenter presenter) {
            super(presenter);
        }

        /**
         * Holds nothing that needs releasing before the looper quits.
         */
        @Override
        protected void beforeQuitLooper(AttendeeDetailPresenter presenter) {

        }

        /**
         * A null bundle makes every case do nothing. Codes 46 and 47 both lead to reloadAttendee.
         */
        @Override
        protected void handleMessage(AttendeeDetailPresenter presenter,
                                     Message msg,
                                     Bundle bundle) {
            // message codes are the ones posted by the callbacks below
            switch (msg.what) {
                // Posted by onCancelSpeakResult. refreshChatState updates the audio row (type 2)
                // for the id whose speech was cancelled.
                case 32:
                    if (bundle != null) {
                        presenter.refreshChatState(bundle.getLong("cancelID"));
                    }
                    break;
                // Posted by onUserLeftRoom.
                case 26:
                    if (bundle != null) {
                        presenter.finishIfSelf(bundle.getLong("userID"));
                    }
                    break;
                // Posted by onUserStatusChanged.
                case 46:
                    if (bundle != null) {
                        presenter.reloadAttendee(bundle.getLong("userID"));
                    }
                    break;
                // Posted by onSpeakerResult, where speakerID carries that callback's dstID.
                case 31:
                    if (bundle != null) {
                        presenter.refreshAudioState(bundle.getLong("speakerID"));
                    }
                    break;
                // Posted by onDestinationMessageResult. resultCode carries that callback's first
                // short argument.
                case 33:
                    if (bundle != null) {
                        presenter.handleKickResult(bundle.getShort("resultCode"),
                                bundle.getLong("dstID"));
                    }
                    break;
                // Posted by onDestinationResult.
                case 34:
                    if (bundle != null) {
                        presenter.refreshShareState(bundle.getLong("dstID"));
                    }
                    break;
                // Posted by onUserInfoUpdated, onUserPrivilegeChanged and onAnswer.
                case 47:
                    if (bundle != null) {
                        presenter.reloadAttendee(bundle.getLong("userID"));
                    }
                    break;
                // Posted by sendUserStatus.
                case 48:
                    if (bundle != null) {
                        presenter.showDisagreeMessage(bundle.getLong("userID"));
                    }
                    break;
                // Any other code is ignored, including 5 from onUserJoinedRoom.
                default:
                    break;
            }
        }
    }

    /**
     * Missing extras or a null "attendee_info" leave attendee null and attendeeId at 0, which
     * makes initViews take its error path.
     */
    @Override
    protected void bindActivity() {
        super.bindActivity();
        Intent intent = viewProxy.getLaunchIntent();
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            attendee = (UserInfo) bundle.getSerializable("attendee_info");
            if (attendee == null) {
                return;
            }
            attendeeId = attendee.getID();
            // Swaps the deserialized snapshot for the manager's current record, so the screen
            // starts from live state.
            attendee = ConfManager.getInstance().getUser(attendeeId);
            // Stamps the audio, identity, share and video icon codes; the video code is computed
            // for index 0. reloadAttendee repeats these four steps.
            attendee.setIconAudio(StatusCodeUtil.getPresenceCode(attendee));
            attendee.setIconIdentity(StatusCodeUtil.getPermissionCode(attendee.getIdentity()));
            attendee.setIconShare(StatusCodeUtil.getSelfStatusCode(attendee));
            attendee.setIconVideo(StatusCodeUtil.getAttendeeStatusCode(attendee, (byte)0));
        }
    }

    @Override
    protected void unbindActivity() {
        super.unbindActivity();
        handler.quit();
    }

    /**
     * With no attendee, the close message is shown and loading hidden. Otherwise the header is
     * filled, a fresh adapter is attached, the rows are built and a click listener is installed
     * that dispatches by row type.
     */
    @Override
    protected void initViews() {
        if (attendee == null) {
            viewProxy.showError(getString2(R.string.pt_single_video_metting_close));
            viewProxy.hideLoading();
        } else {
            viewProxy.showAttendeeInfo(attendee);
            adapter = new AttendeeDetailRvAdapter(viewProxy.getContext());
            viewProxy.setDetailAdapter(adapter);
            buildDetailItems();
            adapter.setOnItemClickListener(new BaseRvAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(BaseRvAdapter.BaseRvHolder rvHolder, int position) {
                    // Rapid repeat taps are dropped before the row is read.
                    if (viewProxy.isQuickClick()) {
                        return;
                    }
                    // The position indexes the rows in the order buildDetailItems adds them, so
                    // any rebuild shifts which row a position means.
                    AttendeeDetail detail = adapter.getItems().get(position);
                    int type = detail.getType();
                    // Computed once per click and used only by the audio (2) and video switch (8)
                    // rows.
                    boolean self = (attendee.getID() ==
                            ConfManager.getInstance().getLocalUserId());
                    // One bundle serves every case. For the chat row on oneself it stays empty.
                    Bundle bundle = new Bundle();
                    // item types as added in buildDetailItems()
                    switch (type) {
                        // Chat row: the attendee is passed along only when it is someone other
                        // than the local user.
                        case 0:
                            if (attendee.getID() != ConfManager.getInstance().getLocalUserId()) {
                                bundle.putSerializable("attendee_info", attendee);
                            }
                            viewProxy.restoreDetailState(bundle);
                            break;
                        // Share row on another user. It needs the local user to pass hasItem. Op
                        // code 305 calls getBoolResult with false. Op code 304 calls it with true,
                        // but only when nothing is shared or the attendee owns the share. Any
                        // other op code only reports that someone else is sharing.
                        case 1:
                            if (attendee.getID() != ConfManager.getInstance().getLocalUserId()) {
                                if (ConfManager.getInstance().hasItem(ConfManager.getInstance().getLocalUserId())) {
                                    if (detail.getOpCode() == 305) {
                                        int value = ConfManager.getInstance().getBoolResult(attendee.getID(), false);
                                        if (value != 0) {
                                            viewProxy.showError(ErrorMessages.getErrorMessage((short)value));
                                        }
                                    } else if (detail.getOpCode() == 304) {
                                        // Example: if user 42 is sharing and the attendee is 42,
                                        // the call proceeds; if user 7 is sharing, the other-share
                                        // message is shown instead.
                                        if (!ConfManager.getInstance().isSharing() || (ConfManager.getInstance().getShareOwnerId() == attendee.getID())) {
                                            int retCode = ConfManager.getInstance().getBoolResult(attendee.getID(), true);
                                            if (retCode != 0) {
                                                viewProxy.showError(ErrorMessages.getErrorMessage((short)retCode));
                                            } else {
                                                // On success the message is the first string, the
                                                // nickname in parentheses, then the second string.
                                                viewProxy.showError(getString2(R.string.act_menu_invite1) +
                                                        "(" + attendee.getNickName() + ")" + getString2(R.string.act_menu_invite2));
                                            }
                                        } else {
                                            viewProxy.showError(getString2(R.string.pt_room_other_share));
                                        }
                                    } else {
                                        if (ConfManager.getInstance().isSharing() &&
                                                (ConfManager.getInstance().getShareOwnerId() != attendee.getID())) {
                                            viewProxy.showError(getString2(R.string.pt_room_other_share));
                                        }
                                    }
                                } else {
                                    viewProxy.showError(getString2(R.string.wherror_no_per_to_do));
                                }
                            } else {
                                // Share row on oneself. If the local user owns the running share,
                                // it is flushed and reset. If another user owns it, an error is
                                // shown. If nothing is shared, screen sharing starts and any
                                // non-zero code is shown.
                                if (ConfManager.getInstance().isSharing()) {
                                    if (ConfManager.getInstance().getLocalUserId() ==
                                            ConfManager.getInstance().getShareOwnerId()) {
                                        ConfManager.getInstance().flush();
                                        ConfManager.getInstance().resetShare();
                                    } else {
                                        viewProxy.showError(getString2(R.string.pt_room_other_share));
                                    }
                                } else {
                                    int retCode = ConfManager.getInstance().startScreenShare();
                                    if (retCode != 0) {
                                        viewProxy.showError(ErrorMessages.getErrorMessage((short)retCode));
                                    }
                                }
                            }
                            break;
                        // The user is fetched again so the presence code used is current rather
                        // than the cached icon.
                        case 2:
                            applyDeviceCommand(ConfManager.getInstance().getUser(attendee.getID()), self);
                            break;
                        // Rows 3 to 6 map to feed index 0 to 3; each hands id, index, nickname and
                        // from=1 to saveDetailState.
                        case 3:
                            bundle.putLong("id", attendee.getID());
                            bundle.putInt("index", 0);
                            bundle.putString("name", attendee.getNickName());
                            bundle.putInt("from", 1);
                            viewProxy.saveDetailState(bundle);
                            break;
                        case 4:
                            bundle.putLong("id", attendee.getID());
                            bundle.putInt("index", 1);
                            bundle.putString("name", attendee.getNickName());
                            bundle.putInt("from", 1);
                            viewProxy.saveDetailState(bundle);
                            break;
                        case 5:
                            bundle.putLong("id", attendee.getID());
                            bundle.putInt("index", 2);
                            bundle.putString("name", attendee.getNickName());
                            bundle.putInt("from", 1);
                            viewProxy.saveDetailState(bundle);
                            break;
                        case 6:
                            bundle.putLong("id", attendee.getID());
                            bundle.putInt("index", 3);
                            bundle.putString("name", attendee.getNickName());
                            bundle.putInt("from", 1);
                            viewProxy.saveDetailState(bundle);
                            break;
                        case 7:
                            ConfManager.getInstance().hasItem(ConfManager.getInstance().getLocalUserId());
                            break;
                        // Video switch row, also re-fetched from ConfManager.
                        case 8:
                            applyVideoToggle(ConfManager.getInstance().getUser(attendee.getID()), self);
                            break;
                    }
                }
            });
        }
    }

    /**
     * Attaches the bundle only when it is non-null, then queues the message on the handler.
     */
    private void postMessage(int what, Bundle bundle) {
        Message message = handler.obtainMessage();
        message.what = what;
        if (bundle != null) {
            message.setData(bundle);
        }
        handler.sendMessage(message);
    }

    /**
     * The callbacks all call super first and then forward their arguments through postMessage. The
     * handler reads only the keys that its cases use.
     */
    @Override
    public void onCancelSpeakResult(short resultCode, long confId, long cancelID) {
        super.onCancelSpeakResult(resultCode, confId, cancelID);
        Bundle bundle = handler.obtainBundle();
        bundle.putShort("resultCode", resultCode);
        bundle.putLong("opID", confId);
        bundle.putLong("cancelID", cancelID);
        postMessage(32, bundle);
    }

    @Override
    public void onUserJoinedRoom(short code, int roomId, long roomUserID, UserInfo userInfo) {
        super.onUserJoinedRoom(code, roomId, roomUserID, userInfo);
        Bundle bundle = handler.obtainBundle();
        bundle.putShort("resultCode", code);
        bundle.putInt("roomID", roomId);
        bundle.putLong("userID", roomUserID);
        bundle.putSerializable("info", userInfo);
        postMessage(5, bundle);
    }

    @Override
    public void onUserLeftRoom(short resultCode, long roomUserID, UserInfo userInfo) {
        super.onUserLeftRoom(resultCode, roomUserID, userInfo);
        Bundle bundle = handler.obtainBundle();
        bundle.putShort("resultCode", resultCode);
        bundle.putLong("userID", roomUserID);
        bundle.putSerializable("info", userInfo);
        postMessage(26, bundle);
    }

    /**
     * The first short argument is stored as resultCode and dstID as speakerID.
     */
    @Override
    public void onSpeakerResult(short sourceUserID, long confId, long dstID) {
        super.onSpeakerResult(sourceUserID, confId, dstID);
        Bundle bundle = handler.obtainBundle();
        bundle.putShort("resultCode", sourceUserID);
        bundle.putLong("opID", confId);
        bundle.putLong("speakerID", dstID);
        postMessage(31, bundle);
    }

    @Override
    public void onDestinationMessageResult(short sourceUserID, long confId, long dstID, String cmd) {
        super.onDestinationMessageResult(sourceUserID, confId, dstID, cmd);
        Bundle bundle = handler.obtainBundle();
        bundle.putShort("resultCode", sourceUserID);
        bundle.putLong("dstID", dstID);
        postMessage(33, bundle);
    }

    @Override
    public void onDestinationResult(short sourceUserID, long confId, long dstID) {
        super.onDestinationResult(sourceUserID, confId, dstID);
        Bundle bundle = handler.obtainBundle();
        bundle.putShort("resultCode", sourceUserID);
        bundle.putLong("dstID", dstID);
        postMessage(34, bundle);
    }

    @Override
    public void onUserStatusChanged(short code, long dstID, int type, int openBit) {
        super.onUserStatusChanged(code, dstID, type, openBit);
        Bundle bundle = handler.obtainBundle();
        bundle.putShort("resultCode", code);
        bundle.putLong("userID", dstID);
        postMessage(46, bundle);
    }

    @Override
    public void onUserInfoUpdated(short code, long dstID, int type, int openBit) {
        super.onUserInfoUpdated(code, dstID, type, openBit);
        Bundle bundle = handler.obtainBundle();
        bundle.putShort("resultCode", code);
        bundle.putLong("userID", dstID);
        postMessage(47, bundle);
    }

    @Override
    public void onUserPrivilegeChanged(int type, long confId) {
        super.onUserPrivilegeChanged(type, confId);
        Bundle bundle = handler.obtainBundle();
        bundle.putLong("userID", confId);
        postMessage(47, bundle);
    }

    @Override
    public void onAnswer(short code, long result, long options, boolean accepted) {
        super.onAnswer(code, result, options, accepted);
        Bundle bundle = handler.obtainBundle();
        bundle.putLong("userID", options);
        postMessage(47, bundle);
    }

    /**
     * Clears the rows and rebuilds them in a fixed order: chat (0), share (1), audio (2), video
     * switch (8), then one row per video feed. Row 8's on flag comes from getIntByIndex(3) != 0
     * for oneself and from status bit 128 for others.
     */
    private void buildDetailItems() {
        adapter.clearItems();
        // The chat icon is reset to 208 on the attendee object at every rebuild.
        attendee.setIconChat((short) 208);
        boolean isSelf = (attendee.getID() == ConfManager.getInstance().getLocalUserId());
        adapter.addItem(new AttendeeDetail(0, isSelf,
                getString2(R.string.pt_chat_details_chat), attendee.getIconChat(), attendee.getIconVolume()));
        adapter.addItem(new AttendeeDetail(1, isSelf,
                attendee.getNickName(), attendee.getIconShare(), attendee.getIconVolume()));
        adapter.addItem(new AttendeeDetail(2, isSelf,
                attendee.getNickName(), attendee.getIconAudio(), attendee.getIconVolume()));
        adapter.addItem(new AttendeeDetail(8, isSelf,
                attendee.getNickName(), attendee.getIconAudio(), attendee.getIconVolume(),
                isSelf ? ConfManager.getInstance().getIntByIndex(3) != 0 : attendee.getStatusBit(128)));
        // Example: a count of 2 adds rows 3 and 4, giving six rows; a count of 6 stops after row 6
        // because of the break at i == 3, so the default branch is never reached.
        int videoCount = DeviceIds.getVideoCount(attendee.getVMask());
        // at most four video items are listed
        for (int i = 0; i < videoCount; i++) {
            switch (i) {
                case 0:
                    adapter.addItem(new AttendeeDetail(3, isSelf,
                            getString2(R.string.pt_chat_details_video_one),
                            attendee.getIconVideo(),
                            attendee.getIconVolume()));
                    break;
                case 1:
                    adapter.addItem(new AttendeeDetail(4, isSelf,
                            getString2(R.string.pt_chat_details_video_two),
                            attendee.getIconVideo(),
                            attendee.getIconVolume()));
                    break;
                case 2:
                    adapter.addItem(new AttendeeDetail(5, isSelf,
                            getString2(R.string.pt_chat_details_video_three),
                            attendee.getIconVideo(),
                            attendee.getIconVolume()));
                    break;
                case 3:
                    adapter.addItem(new AttendeeDetail(6, isSelf,
                            getString2(R.string.pt_chat_details_video_four),
                            attendee.getIconVideo(),
                            attendee.getIconVolume()));
                    break;
                default:
                    adapter.addItem(new AttendeeDetail(3, isSelf,
                            getString2(R.string.pt_chat_details_video_one),
                            attendee.getIconVideo(),
                            attendee.getIconVolume()));
                    break;
            }
            if (i == 3) {
                break;
            }
        }
    }

    /**
     * Ignores events for other users or when no attendee is loaded. Otherwise it sets the audio
     * row (type 2) to a fresh presence code and redraws the list; refreshAudioState does the same.
     */
    private void refreshChatState(long userId) {
        if ((attendee == null) || (userId != attendee.getID())) {
            return;
        }
        AttendeeDetail attendeeDetail = findItemByType(2);
        if (attendeeDetail == null) {
            return;
        }
        attendeeDetail.setStatusCode(StatusCodeUtil.getPresenceCode(ConfManager.getInstance().getUser(attendee.getID())));
        adapter.notifyDataSetChanged();
    }

    /**
     * Same guard as above; it sets the share row (type 1) to a fresh self-status code.
     */
    private void refreshShareState(long userId) {
        if ((attendee == null) || (userId != attendee.getID())) {
            return;
        }
        AttendeeDetail attendeeDetail = findItemByType(1);
        if (attendeeDetail == null) {
            return;
        }
        attendeeDetail.setStatusCode(StatusCodeUtil.getSelfStatusCode(
                ConfManager.getInstance().getUser(attendee.getID())
        ));
        adapter.notifyDataSetChanged();
    }
    /**
     * When the shown attendee leaves, only the loading indicator is hidden; the screen itself
     * stays open.
     */
    private void finishIfSelf(long userID) {
        if (userID == attendee.getID()) {
            viewProxy.hideLoading();
        }
    }

    /**
     * Looks up whichever user id arrived and shows the nickname in parentheses followed by the
     * not-agreed text.
     */
    private void showDisagreeMessage(long userID) {
        UserInfo user = ConfManager.getInstance().getUser(userID);
        viewProxy.showError("(" + user.getNickName() + ")" + getString2(R.string.pt_attendee_no_agree));
    }
    private void refreshAudioState(long userId) {
        if ((attendee != null) && (userId == attendee.getID())) {
            AttendeeDetail attendeeDetail = findItemByType(2);
            if (attendeeDetail == null) {
                return;
            }
            attendeeDetail.setStatusCode(StatusCodeUtil.getPresenceCode(ConfManager.getInstance().getUser(attendee.getID())));
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * On a match, fetches the record by attendeeId and recomputes the four icons as bindActivity
     * does. It then refreshes the header and rebuilds every row, so row positions may change.
     */
    private void reloadAttendee(long userID) {
        if (userID == attendee.getID()) {
            attendee = ConfManager.getInstance().getUser(attendeeId);
            attendee.setIconAudio(StatusCodeUtil.getPresenceCode(attendee));
            attendee.setIconIdentity(StatusCodeUtil.getPermissionCode(attendee.getIdentity()));
            attendee.setIconShare(StatusCodeUtil.getSelfStatusCode(attendee));
            attendee.setIconVideo(StatusCodeUtil.getAttendeeStatusCode(attendee, (byte)0));
            viewProxy.showAttendeeInfo(attendee);
            buildDetailItems();
        }
    }

    /**
     * For another user's id, only loading is hidden. For the local user, a zero code acts only
     * when the shown attendee is the local user, and any other code is ignored.
     */
    private void handleKickResult(short code, long userId) {
        if (userId != ConfManager.getInstance().getLocalUserId()) {
            viewProxy.hideLoading();
        } else {
            if (code == 0) {
                if ((attendee == null) || (userId != attendee.getID())) {
                    return;
                }
                // Screen capture is prepared before the share row is refreshed. The numeric
                // arguments are passed exactly as written.
                ConfManager.getInstance().prepareScreenCapture((FragmentActivity) viewProxy.getContext(), 2007, 2, 11, R.drawable.bg_null, R.drawable.bg_null);
                AttendeeDetail attendeeDetail = findItemByType(1);
                if (attendeeDetail == null) {
                    return;
                }
                attendeeDetail.setStatusCode(StatusCodeUtil.getSelfStatusCode(ConfManager.getInstance().getUser(attendee.getID())));
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Moves are not handled on this screen.
     */
    @Override
    public void onUserMoved(long confId, int subInfo) {

    }

    /**
     * Posts code 48 with confId as the user id, which ends in showDisagreeMessage.
     */
    @Override
    public void sendUserStatus(long confId) {
        super.sendUserStatus(confId);
        Bundle bundle = handler.obtainBundle();
        bundle.putLong("userID", confId);
        postMessage(48, bundle);
    }

    /**
     * Branches on the fresh presence code, and any non-zero return is shown through ErrorMessages
     * after a cast to short. A null user does nothing.
     */
    private void applyDeviceCommand(UserInfo attendee, boolean self) {
        ConfManager confManager = ConfManager.getInstance();
        if (attendee == null) {
            return;
        }
        int type = StatusCodeUtil.getPresenceCode(attendee);
        int ret = 0;
        switch (type) {
            // Codes 201 and 203 cancel speech for the user, whether that is oneself or another.
            case 201:
            case 203:
                ret = confManager.cancelSpeech(attendee.getID());
                if (ret != 0) {
                    viewProxy.showError(ErrorMessages.getErrorMessage((short)ret));
                }
                break;
            // For 202 and 204, oneself requests speech. For another user, the optional sweep runs
            // first and getCountOf is then called for that user.
            case 202:
            case 204:
                if (self) {
                    confManager.applySpeech();
                } else {
                    RoomInfo room = confManager.getRoomInfo();
                    ArrayList<UserInfo> speakers = confManager.getUserList();
                    // In room type 2, when ConfManager holds the getTotalBytes() item, getIntOf is
                    // called for each speaker for which no item is held. These results are not
                    // shown.
                    if ((room != null) && (room.getRoomType() == 2)) {
                        if (confManager.hasItem(confManager.getLocalUserId())) {
                            for(int i = 0; i < speakers.size(); i ++){
                                if (confManager.isSpeaker(speakers.get(i).getID()) &&
                                        !confManager.hasItem(speakers.get(i).getID())) {
                                    confManager.cancelSpeech(speakers.get(i).getID());
                                }
                            }
                        }
                    }
                    ret = confManager.getCountOf(attendee.getID());
                    if (ret != 0) {
                        viewProxy.showError(ErrorMessages.getErrorMessage((short)ret));
                    }
                }
                break;
            // For 205, oneself cancels speech and another user goes through getCountOf. The case
            // then falls into the default, which does nothing.
            case 205:
                if (self) {
                    ret = confManager.cancelSpeech(attendee.getID());
                    if (ret != 0) {
                        viewProxy.showError(ErrorMessages.getErrorMessage((short)ret));
                    }
                } else {
                    ret = confManager.getCountOf(attendee.getID());
                    if (ret != 0) {
                        viewProxy.showError(ErrorMessages.getErrorMessage((short)ret));
                    }
                }
            default: break;
        }
    }

    /**
     * For oneself, index 3 is flipped: reading 0 sends 1 and otherwise sends 0. The rows are then
     * rebuilt so row 8's flag follows. For another user, status bit 128 chooses 0 when it is set
     * and 1 when it is clear, and no rebuild happens here.
     */
    private void applyVideoToggle(UserInfo user, boolean self) {
        ConfManager confManager = ConfManager.getInstance();
        if (user == null) {
            return;
        }
        boolean videoOn = user.getStatusBit(128);
        if (self) {
            if (confManager.getIntByIndex(3) == 0) {
                int ret = confManager.getValue(3, 1);
                if (ret != 0) {
                    viewProxy.showError(ErrorMessages.getErrorMessage((short)ret));
                }
            } else {
                int ret = confManager.getValue(3, 0);
                if (ret != 0) {
                    viewProxy.showError(ErrorMessages.getErrorMessage((short)ret));
                }
            }
            buildDetailItems();
        } else if (videoOn){
            int ret = confManager.getIntPair(user.getID(), 3, 0);
            if (ret != 0) {
                viewProxy.showError(ErrorMessages.getErrorMessage((short)ret));
            }
        } else {
            int ret = confManager.getIntPair(user.getID(), 3, 1);
            if (ret != 0) {
                viewProxy.showError(ErrorMessages.getErrorMessage((short)ret));
            }
        }
    }

    /**
     * Linear scan that returns the first row whose type matches, or null when none does; the
     * refresh methods then return without redrawing.
     */
    private AttendeeDetail findItemByType(int type) {
        List<? extends AttendeeDetail> list = adapter.getItems();
        for(int i = 0; i < list.size(); i++) {
            if (list.get(i).getType() == type) {
                return list.get(i);
            }
        }
        return null;
    }

}
