/*
 * Keeps the meeting's attendee list on screen in step with the conference state held by
 * ConfManager. initViews builds the adapter from the conference user list, working out each user's
 * audio, identity, share and video icon codes, and puts a "(shown/max)" count in the view.
 * Conference callbacks run their base handler, then pack their arguments into a Bundle and post a
 * numeric message code to AttendeeHandler. The handler routes each code to a private method, and
 * most of these end in refreshAttendees, which updates or removes one adapter entry. Clicking the
 * voice icon starts or cancels speech through handleAttendeeClick, and filterAttendees rebuilds
 * the list from a case-insensitive nickname search.
 */
package com.wh2007.meeting.presenter;

import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;

import com.wh2007.cloudworld.R;
import com.wh2007.common.error.ErrorMessages;
import com.wh2007.common.ui.BaseRvAdapter;
import com.wh2007.conf.manager.ConfManager;
import com.wh2007.meeting.base.MeetingBasePresenter;
import com.wh2007.meeting.fileshare.view.AttendeeListView;
import com.wh2007.meeting.ui.adapters.AttendeeRvAdapter;
import com.wh2007.meeting.util.StatusCodeUtil;
import com.wh2007.mvp.app.AppActivityManager;
import com.wh2007.open.handler.BaseHandler;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.concurrent.locks.ReentrantLock;

import app.config.RoomInfo;
import app.config.UserInfo;

public class AttendeeListPresenter extends MeetingBasePresenter<AttendeeListView> implements com.wh2007.meeting.fileshare.view.AttendeeListPresenter,
        AttendeeRvAdapter.OnAttendeeClickListener {
    /**
     * Stays null until initViews runs, so updateTitleCount, filterAttendees, refreshAttendees and
     * the click handlers all need initViews to have run first.
     */
    private AttendeeRvAdapter attendeeAdapter = null;
    /**
     * Held only while searchAttendees scans the conference list; no other method here takes it.
     */
    private ReentrantLock listLock = new ReentrantLock();
    /**
     * Created with the presenter and quit in unbindActivity. Each conference callback posts its
     * message here instead of touching the adapter itself.
     */
    private AttendeeHandler attendeeHandler = new AttendeeHandler(this);

    public void openAttendeeInfo() {
        Bundle data = new Bundle();
        // Hands the view an empty Bundle.
        viewProxy.restoreAttendeeState(data);
    }

    @Override
    protected void bindActivity() {
        super.bindActivity();
    }

    @Override
    protected void unbindActivity() {
        super.unbindActivity();
        // The handler is quit after the base unbind runs.
        attendeeHandler.quit();
    }

    @Override
    protected void initViews() {
        // The presenter itself is the attendee click listener, so icon taps arrive in
        // onAttendeeClick while row taps go to the item listener below.
        attendeeAdapter = new AttendeeRvAdapter(viewProxy.getContext(), this);
        viewProxy.setAttendeeAdapter(attendeeAdapter);
        attendeeAdapter
                .setOnItemClickListener(new BaseRvAdapter.OnItemClickListener() {

                    @Override
                    public void onItemClick(BaseRvAdapter.BaseRvHolder holder,
                                            int position) {
                        // The position indexes the adapter's current items, which after
                        // filterAttendees are the filtered subset rather than the full conference
                        // list.
                        UserInfo ui = attendeeAdapter.getItems().get(position);
                        Bundle data = new Bundle();
                        // Stored under "attendee_info", the same key ChatPresenter.bindActivity
                        // reads from its launch intent extras.
                        data.putSerializable("attendee_info", ui);
                        viewProxy.saveAttendeeState(data);
                    }
                });

        ArrayList<UserInfo> confList = ConfManager.getInstance().getUserList();
        int size = confList.size();
        for (int i = 0; i < size; ++i) {
            UserInfo ui = confList.get(i);
            ui.setIconAudio(StatusCodeUtil.getPresenceCode(ui));
            ui.setIconIdentity(StatusCodeUtil.getPermissionCode(ui.getIdentity()));
            ui.setIconShare(StatusCodeUtil.getSelfStatusCode(ui));
            // The video code is always computed with a zero byte argument.
            ui.setIconVideo(StatusCodeUtil.getAttendeeStatusCode(ui, (byte) 0));
            // Only the local user's entry is passed true, so the adapter can tell that entry
            // apart.
            if (ui.getID() == ConfManager.getInstance().getLocalUserId()) {
                attendeeAdapter.updateAttendee(ui, true);
            } else {
                attendeeAdapter.updateAttendee(ui, false);
            }
        }
        // One notify after the whole loop instead of one per user.
        attendeeAdapter.notifyDataSetChanged();
        updateTitleCount();
    }

    /**
     * The count is the adapter's item count, not the conference size, so a filter that matches 3
     * users in a room of 50 shows "(3/50)". Without room info the title is left unchanged.
     */
    public void updateTitleCount() {
        RoomInfo ri = ConfManager.getInstance().getRoomInfo();
        if (ri == null) {
            return;
        }
        viewProxy.setSearchKeyword("(" + attendeeAdapter.getItems().size()
                + "/" + ri.getRoomMaxAttenders() + ")");
    }

    @Override
    public void onAttendeeClick(View view, int position) {
        // Repeated taps that the view treats as too quick are dropped.
        if (viewProxy.isQuickClick()) {
            return;
        }
        ArrayList infos = (ArrayList) attendeeAdapter.getItems();
        // Guards against a position left over from a list that has since shrunk.
        if (infos != null && infos.size() > position) {
            UserInfo info = (UserInfo) infos.get(position);
            // Only taps on the voice icon do anything; other clickable views in the row are
            // ignored here.
            if (view.getId() == R.id.im_voice) {
                handleAttendeeClick(info, info.getID() == ConfManager.getInstance().getLocalUserId());
            }
        }
    }

    /**
     * An empty or null keyword shows every user. If the conference list is null or empty, the
     * method returns without touching the adapter, so the rows already shown stay.
     */
    public void filterAttendees(String keyword) {
        ArrayList<UserInfo> list = ConfManager.getInstance().getUserList();
        if (list == null || list.size() == 0) {
            return;
        }
        LinkedList<UserInfo> filter = searchAttendees(keyword, list);
        if (filter != null) {
            // The adapter is cleared before re-adding, so users who no longer match drop out of
            // the list.
            attendeeAdapter.clearItems();
            for (int i = 0; i < filter.size(); i++) {
                UserInfo ui = filter.get(i);
                ui.setIconAudio(StatusCodeUtil.getPresenceCode(ui));
                ui.setIconIdentity(StatusCodeUtil.getPermissionCode(ui.getIdentity()));
                ui.setIconShare(StatusCodeUtil.getSelfStatusCode(ui));
                ui.setIconVideo(StatusCodeUtil.getAttendeeStatusCode(ui, (byte) 0));
                if (ui.getID() == ConfManager.getInstance().getLocalUserId()) {
                    attendeeAdapter.updateAttendee(ui, true);
                } else {
                    attendeeAdapter.updateAttendee(ui, false);
                }
            }
            attendeeAdapter.notifyDataSetChanged();
            updateTitleCount();
        }
    }

    /**
     * A userID of 0 refreshes every conference user in place. Every one of them, the local user
     * included, is passed false, and the video icon is not recomputed on this path. A non-zero id
     * touches only that user.
     */
    private void refreshAttendees(boolean isRemove, long userID) {
        if (userID == 0) {
            ArrayList<UserInfo> list = ConfManager.getInstance().getUserList();
            int size = list.size();
            for (int i = 0; i < size; i++) {
                UserInfo ui = list.get(i);
                if (ui != null) {
                    ui.setIconAudio(StatusCodeUtil.getPresenceCode(ui));
                    ui.setIconIdentity(StatusCodeUtil.getPermissionCode(ui.getIdentity()));
                    ui.setIconShare(StatusCodeUtil.getSelfStatusCode(ui));
                    attendeeAdapter.updateAttendee(ui, false);
                }
            }
            attendeeAdapter.notifyDataSetChanged();
            updateTitleCount();
            return;
        }
        if (isRemove) {
            // Removal goes by id only, with no lookup in ConfManager.
            attendeeAdapter.removeAttendee(userID);
        } else {
            UserInfo user = ConfManager.getInstance().getUser(userID);
            // A user ConfManager no longer knows is skipped, but the adapter is still notified and
            // the title recounted.
            if (user != null) {
                user.setIconAudio(StatusCodeUtil.getPresenceCode(user));
                user.setIconIdentity(StatusCodeUtil.getPermissionCode(user.getIdentity()));
                user.setIconShare(StatusCodeUtil.getSelfStatusCode(user));
                attendeeAdapter.updateAttendee(user, false);
            }
        }
        attendeeAdapter.notifyDataSetChanged();
        updateTitleCount();
    }

    /**
     * Matching is a case-insensitive substring test on the nickname, so "an" matches both "Dan"
     * and "ANNA". A non-empty search skips null entries, while an empty one copies the whole list
     * as it is, nulls included.
     */
    private LinkedList<UserInfo> searchAttendees(String search, ArrayList<UserInfo> confAtts) {
        // Always returns a list, possibly empty, never null.
        LinkedList<UserInfo> matchAtts = new LinkedList();
        listLock.lock();
        try {
            UserInfo ui;
            int size;
            int i;
            if (TextUtils.isEmpty(search)) {
                matchAtts.addAll(confAtts);
            } else {
                size = confAtts.size();
                for (i = 0; i < size; i++) {
                    ui = confAtts.get(i);
                    if (ui != null && ui.getNickName().toUpperCase().contains(search.toUpperCase())) {
                        matchAtts.add(ui);
                    }
                }
            }
        } finally {
            listLock.unlock();
        }
        return matchAtts;
    }

    /**
     * A null Bundle posts a bare message code. Each case in AttendeeHandler ignores a message
     * without data.
     */
    private void sendMessageToHandler(int what, Bundle data){
        Message msg = attendeeHandler.obtainMessage();
        msg.what = what;
        if(data != null){
            msg.setData(data);
        }
        attendeeHandler.sendMessage(msg);
    }

    /**
     * Maps the codes posted by the callbacks to presenter methods. The Bundle keys it reads have
     * to match the ones the callbacks write: code 31 reads "speakerID", 32 reads "cancelID", and
     * 33 and 34 read "dstID". Codes 46 and 47 share one refresh path.
     */
    static class AttendeeHandler extends BaseHandler<AttendeeListPresenter> {


        AttendeeHandler(AttendeeListPresenter presenter) {
            super(presenter);
        }

        @Override
        protected void handleMessage(AttendeeListPresenter presenter, Message msg, Bundle data) {
            switch(msg.what){
                case 5:
                    if(data!=null){
                        presenter.onUserJoined(data.getLong("userID"));
                    }
                    break;
                case 26:
                    if(data!=null){
                        presenter.onUserRemoved(data.getLong("userID"));
                    }
                    break;
                case 31:
                    if(data!=null){
                        presenter.onSpeakerChanged(data.getLong("speakerID"));
                    }
                    break;
                case 32:
                    if(data!=null){
                        presenter.onHandCancelled(data.getLong("cancelID"));
                    }
                    break;
                case 33:
                    if(data!=null){
                        // Passes on the result code as well as the destination id, because
                        // handleSendResult branches on both.
                        presenter.handleSendResult(data.getShort("resultCode"),data.getLong("dstID"));
                    }
                    break;
                case 34:
                    if(data!=null){
                        presenter.onDestChanged(data.getLong("dstID"));
                    }
                    break;
                case 46:
                case 47:
                    if(data!=null){
                        presenter.refreshAttendees(false, data.getLong("userID"));
                    }
                    break;
                default:
                    break;
            }

        }

        @Override
        protected void beforeQuitLooper(AttendeeListPresenter presenter) {

        }
    }

    /**
     * 判断activity是否是当前显示的activity
     *
     * @return if true，可以操作UI
     */
    private boolean isCurrentActivity() {
        // Compares by identity: true only when the activity on top is this view's own context.
        return AppActivityManager.getInstance().getCurrentActivity() == viewProxy.getContext();
    }

    /**
     * Branches on the clicked user's presence code as StatusCodeUtil computes it. Any non-zero
     * status from ConfManager is turned into a message through ErrorMessages and shown as an
     * error. Codes outside the listed cases do nothing.
     */
    private void handleAttendeeClick(UserInfo info, boolean isMine) {
        ConfManager conf = ConfManager.getInstance();
        if (info == null) {
            return;
        }
        switch (StatusCodeUtil.getPresenceCode(info)) {
            case 201:
            case 203:
                int ret = conf.cancelSpeech(info.getID());

                if (ret != 0) {
                    viewProxy.showError(ErrorMessages.getErrorMessage((short) ret));
                }
                break;
            case 202:
            case 204:
                if (isMine) {
                    // The local user's own entry applies for speech, and the return value is not
                    // checked.
                    conf.applySpeech();
                    break;
                } else {
                    RoomInfo room = conf.getRoomInfo();
                    ArrayList<UserInfo> list = conf.getUserList();
                    // in a room of type 2, only when listening to oneself
                    if (room != null && room.getRoomType() == 2 && conf.hasItem(conf.getLocalUserId())) {
                        // Cancels speech for each user who isSpeaker reports as speaking and for
                        // whom hasItem is false.
                        for (int i = 0; i < list.size(); i++) {
                            if (conf.isSpeaker(list.get(i).getID()) && !conf.hasItem(list.get(i).getID())) {
                                conf.cancelSpeech(list.get(i).getID());
                            }
                        }
                    }
                    // The result of getCountOf is used as a status: anything other than 0 is shown
                    // as an error.
                    ret = conf.getCountOf(info.getID());
                    if (ret != 0) {
                        viewProxy.showError(ErrorMessages.getErrorMessage((short) ret));
                        break;
                    }
                }
                break;
            case 205:
                // Under this code the local user's tap cancels their own speech, while a tap on
                // someone else goes through getCountOf, as under 202 and 204.
                if (isMine) {
                    ret = conf.cancelSpeech(info.getID());
                    if (ret != 0) {
                        viewProxy.showError(ErrorMessages.getErrorMessage((short) ret));
                    }
                } else {
                    ret = conf.getCountOf(info.getID());
                    if (ret != 0) {
                        viewProxy.showError(ErrorMessages.getErrorMessage((short) ret));
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onSpeakerResult(short resultCode, long opID, long speakerID) {
        // Each callback below runs its base implementation first, then posts a Bundle from the
        // handler's pool. Only the keys that AttendeeHandler reads affect the result.
        super.onSpeakerResult(resultCode, opID, speakerID);
        Bundle data = attendeeHandler.obtainBundle();
        data.putShort( "resultCode" ,resultCode);
        data.putLong( "opID" ,opID);
        data.putLong( "speakerID" ,speakerID);
        sendMessageToHandler(31, data);
    }

    @Override
    public void onCancelSpeakResult(short resultCode, long opID, long cancelID) {
        super.onCancelSpeakResult(resultCode, opID, cancelID);
        Bundle data = attendeeHandler.obtainBundle();
        data.putShort( "resultCode" ,resultCode);
        data.putLong( "opID" ,opID);
        data.putLong( "cancelID" ,cancelID);
        sendMessageToHandler(32, data);
    }

    @Override
    public void onUserJoinedRoom(short resultCode, int roomID, long userID, UserInfo info) {
        super.onUserJoinedRoom(resultCode, roomID, userID, info);
        Bundle data = attendeeHandler.obtainBundle();
        data.putShort( "resultCode" ,resultCode);
        data.putInt( "roomID" ,roomID);
        data.putLong( "userID" ,userID);
        data.putSerializable( "info" ,info);
        sendMessageToHandler(5, data);
    }

    @Override
    public void onUserPrivilegeChanged(int status, long userID) {
        super.onUserPrivilegeChanged(status, userID);
        Bundle data = attendeeHandler.obtainBundle();
        data.putLong("userID" ,userID);
        // Privilege, rename, status and grant changes all post code 47 and rebuild just that
        // user's row. onUserInfoUpdated posts 46, which takes the same path.
        sendMessageToHandler(47, data);
    }

    @Override
    public void onUserRenamed(short resultCode, long userID, String name) {
        super.onUserRenamed(resultCode, userID, name);
        Bundle data = attendeeHandler.obtainBundle();
        data.putLong("userID", userID);
        sendMessageToHandler(47, data);
    }

    @Override
    public void onUserInfoUpdated(short resultCode, long userId, int muteType, int value) {
        super.onUserInfoUpdated(resultCode, userId, muteType, value);
        Bundle data = attendeeHandler.obtainBundle();
        data.putShort( "resultCode" ,resultCode);
        data.putLong( "userID" ,userId);
        sendMessageToHandler(46, data);
    }

    @Override
    public void onUserStatusChanged(short resultCode, long userId, int muteType, int value) {
        super.onUserStatusChanged(resultCode, userId, muteType, value);
        Bundle data = attendeeHandler.obtainBundle();
        data.putShort( "resultCode" ,resultCode);
        data.putLong( "userID" ,userId);
        sendMessageToHandler(47, data);
    }

    @Override
    public void onDestinationMessageResult(short resultCode, long opID, long userID, String content) {
        super.onDestinationMessageResult(resultCode, opID, userID, content);
        Bundle data = attendeeHandler.obtainBundle();
        data.putShort( "resultCode" ,resultCode);
        data.putLong( "dstID" ,userID);
        sendMessageToHandler(33, data);
    }

    @Override
    public void onGrantResult(short resultCode, long opID, long userID, boolean isCanceled) {
        super.onGrantResult(resultCode, opID, userID, isCanceled);
        Bundle data = attendeeHandler.obtainBundle();
        data.putLong("userID" ,userID);
        sendMessageToHandler(47, data);
    }

    @Override
    public void onUserLeftRoom(short resultCode, long userID, UserInfo info) {
        super.onUserLeftRoom(resultCode, userID, info);
        Bundle data = attendeeHandler.obtainBundle();
        data.putShort( "resultCode" ,resultCode);
        data.putLong( "userID" ,userID);
        data.putSerializable( "info" ,info);
        sendMessageToHandler(26, data);
    }

    private  void onHandCancelled(long userID){
        refreshAttendees(false,userID);
    }

    private  void onDestChanged(long userID){
        refreshAttendees(false,userID);
    }

    private  void onUserJoined(long userID){
        refreshAttendees(false,userID);
    }

    /**
     * If getLocalUserId throws IllegalStateException, the removal is skipped and the adapter is
     * left as it is.
     */
    private  void onUserRemoved(long userID){
        try {
            ConfManager.getInstance().getLocalUserId();
        } catch (IllegalStateException e) {
            return;
        }
        refreshAttendees(true,userID);
    }

    private  void onSpeakerChanged(long userID){
        refreshAttendees(false,userID);
    }

    private void handleSendResult(short resultCode, long dstID) {
        // Another user's result only hides the loading view. For the local user, screen capture is
        // prepared only when the result is 0 and this activity is on top. Both branches then
        // refresh the dstID row.
        if (dstID != ConfManager.getInstance().getLocalUserId()) {
            viewProxy.hideLoading();
        } else if (resultCode == 0 && isCurrentActivity()) {
            ConfManager.getInstance()
                    .prepareScreenCapture((FragmentActivity) viewProxy.getContext(), 2007, 2, 11, R.drawable.bg_null, R.drawable.bg_null);
        }
        refreshAttendees(false, dstID);
    }

    @Override
    public void onDestinationResult(short resultCode, long opID, long dstID) {
        super.onDestinationResult(resultCode, opID, dstID);
        Bundle data = attendeeHandler.obtainBundle();
        data.putShort( "resultCode" ,resultCode);
        data.putLong( "dstID" ,dstID);
        // Goes through code 34 to onDestChanged, which refreshes that user's row.
        sendMessageToHandler(34, data);
    }


}
