/*
 * Runs the room hall. It shows rooms from ConfManager, filters them by keyword, starts a join when
 * a room is tapped, and reacts to join results, connection errors and forced logouts. Each engine
 * callback packs its arguments into a Bundle and posts a numbered message to HallHandler, which
 * calls the matching private method on the handler's looper. While the page is resumed, message 6
 * reschedules itself to re-sync the list every 5 seconds. handler is only created in bindActivity,
 * so that must run first; a successful join sets the handler to intercept until the next onResume.
 */
package com.wh2007.meeting.presenter;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;

import com.wh2007.cloudworld.R;
import com.wh2007.common.error.ErrorMessages;
import com.wh2007.common.ui.BaseRvAdapter;
import com.wh2007.conf.manager.ConfManager;
import com.wh2007.meeting.app.WHApp;
import com.wh2007.meeting.base.MeetingBasePresenter;
import com.wh2007.meeting.fileshare.view.HallListPresenter;
import com.wh2007.meeting.fileshare.view.HallListView;
import com.wh2007.meeting.ui.adapters.HallListRvAdapter;
import com.wh2007.mvp.app.AppActivityManager;
import com.wh2007.mvp.config.PrefsUtils;
import com.wh2007.open.handler.BaseHandler;
import com.wh2007.open.util.AppInfoUtils;
import com.wh2007.open.util.LogUtil;
import com.yanzhenjie.permission.Action;
import com.yanzhenjie.permission.AndPermission;
import com.yanzhenjie.permission.Rationale;
import com.yanzhenjie.permission.RequestExecutor;

import app.config.RoomInfo;
import app.config.UserInfo;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

public class HallPage extends MeetingBasePresenter<HallListView> implements HallListPresenter, BaseRvAdapter.OnItemClickListener{
    /**
     * Created in bindActivity, not at construction, so every method that posts or polls needs
     * bindActivity to have run.
     */
    private HallHandler handler;
    private HallListRvAdapter roomAdapter;
    private String searchKeyword;
    /**
     * -1 means no room chosen yet; joinRoomWithPassword does nothing until a tap or a
     * password-required result sets it.
     */
    private int selectedRoomId = -1;
    /**
     * Toggled by result -5488: the first such result after a join attempt shows the empty hall and
     * the next shows the error. Each join attempt sets it back to true.
     */
    private boolean joinPending = true;
    /**
     * True between onResume and onPause; list results and poll ticks are ignored while it is
     * false.
     */
    private boolean resumed = false;
    /**
     * Blocks a second permission request until the current one is granted or denied.
     */
    private boolean permissionRequesting = false;
    /**
     * Lets the one-room auto-join happen only once for this presenter.
     */
    private boolean autoJoinPending = true;
    /**
     * Set on the first fatal connection error, after which later connection errors are ignored.
     */
    private boolean disconnected = false;
    /**
     * Set to true only when a join starts from the permission-granted path.
     */
    public boolean joining;
    private List<RoomInfo> roomList = new ArrayList<>();
    /**
     * Held by searchRooms while filterRooms reads roomList.
     */
    private ReentrantLock roomLock = new ReentrantLock();

    @Override
    protected void bindActivity() {
        super.bindActivity();
        handler = new HallHandler(this);

    }

    @Override
    protected void unbindActivity() {
        super.unbindActivity();
        handler.quit();
    }

    @Override
    protected void initViews() {
        roomAdapter = new HallListRvAdapter(viewProxy.getContext(), 2);
        roomAdapter.setOnItemClickListener(this);
        viewProxy.setHallAdapter(roomAdapter);
    }

    /**
     * Sets result 2 on the host activity and hides the loading view; the activity itself is not
     * finished here.
     */
    private void finishActivity() {
        ((Activity) viewProxy.getContext()).setResult(2);
        viewProxy.hideLoading();
    }

    public void cancelJoin() {
        viewProxy.showLoading(getString2(R.string.pt_login_cancel_loading_text));
        // The dialog is dismissed only when ConfManager reports a nonzero count; otherwise only
        // the cancel loading is shown.
        if (ConfManager.getInstance().getCount() != 0) {
            viewProxy.dismissDialog();
        }
    }

    private void closeRoomPage() {
        viewProxy.dismissDialog();
    }

    public void requestRoomList() {
        // Starts the poll chain: message 6 reschedules itself every 5000 ms for as long as resumed
        // is true when it fires.
        ConfManager.getInstance().syncNow();
        handler.sendEmptyMessageDelayed(6, 5000L);//后台轮训获列表
    }

    /**
     * Returns a new list holding all rooms for a null or empty keyword, or else the rooms whose
     * name contains the keyword, ignoring case. For example, "ab" matches "Lab 1", since "LAB 1"
     * contains "AB".
     */
    private LinkedList<RoomInfo> filterRooms(String keyword) {
        LinkedList<RoomInfo> list = new LinkedList<>();
        if (TextUtils.isEmpty(keyword)) {
            list.addAll(roomList);
        } else {
            for (int i = 0; i < roomList.size(); i++) {
                RoomInfo roomInfo = roomList.get(i);
                String listStr = roomInfo.getURoomName().toUpperCase();
                keyword = keyword.toUpperCase();
                if (listStr.contains(keyword)) {
                    list.add(roomInfo);
                }
            }
        }
        return list;
    }

    /**
     * Codes -4533 and -4331 (server connect error) and -4528 (network disconnection) each toast,
     * mark the page disconnected, drop the activity from AppActivityManager, restore the hall
     * state from an empty Bundle and call finishActivity. -4529 only toasts the reconnecting
     * message, and any other code is ignored.
     */
    private void handleConnectError(short resultCode) {
        if (disconnected) {
            return;
        }
        if (resultCode == -4533 || resultCode == -4331) {
            viewProxy.showToast(getString2(R.string.netniopoint_server_connect_error));
            Bundle data = new Bundle();
            disconnected = true;
            AppActivityManager.getInstance().removeActivity((Activity) viewProxy.getContext());
            viewProxy.restoreHallState(data);
            finishActivity();
        } else if (resultCode == -4529) {
            viewProxy.showToast(getString2(R.string.wherror_network_reconnection));
        } else if (resultCode == -4528) {
            viewProxy.showToast(getString2(R.string.wherror_network_disconnection));
            Bundle state = new Bundle();
            disconnected = true;
            AppActivityManager.getInstance().removeActivity((Activity) viewProxy.getContext());
            viewProxy.restoreHallState(state);
            finishActivity();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (handler.isIntercept()) {
            handler.setIntercept(false);//停止拦截消息
        }
        // Set before requestRoomList so the poll ticks and list results that follow are accepted.
        resumed = true;
        // Any exception from the sync or the filter is only logged, so the resume still completes.
        try {
            requestRoomList();
            viewProxy.filterHalls(ConfManager.getInstance().getNickName());
        } catch (Exception e) {
            LogUtil.error("IllegalStateException", e.getMessage());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Ends the poll chain at its next tick and makes later list results be dropped.
        resumed = false;
    }

    @Override
    public void onLeaveRequest() {
        super.onLeaveRequest();
        Bundle data = handler.obtainBundle();
        // Message 65 only dismisses the dialog.
        postMessage(65, data);
    }

    /**
     * Stores the keyword so later list results re-apply it, then shows the filtered rooms. With no
     * rooms loaded it returns before storing, so a keyword typed then is not kept.
     */
    public void searchRooms(String input) {
        if(roomList == null || roomList.size() == 0){
            return;
        }
        searchKeyword = input;
        LinkedList<RoomInfo> filteredRooms;
        roomLock.lock();
        try {
            filteredRooms = filterRooms(input);
        } finally {
            roomLock.unlock();
        }

        if (filteredRooms != null) {
            roomAdapter.setItems(filteredRooms);
        }
    }

    /**
     * Shared by the count-deleted, password-changed and banned notices, each posted as message 36
     * with its own text.
     */
    private void showErrorAndClose(String errorMessage) {
        viewProxy.showToast(errorMessage);
        // the session's end stopped the engine: a new one for the next login, as the room's way back does
        ConfManager.getInstance().start();
        finishActivity();
    }

    public void joinRoomWithPassword(String password) {
        // The empty check runs before trim(), so a password made only of spaces is sent as an
        // empty string.
        if (TextUtils.isEmpty(password)) {
            viewProxy.showError(getString2(R.string.pt_login_pwd_is_null));
        } else {
            if (selectedRoomId != -1) {
                // The room comes from the last tap or from a -5472 result; the hall is then
                // cleared and the join loading shown.
                ConfManager.getInstance().setStringAt(selectedRoomId, password.trim());
                viewProxy.clearHalls();
                viewProxy.showLoading(getString2(R.string.pt_login_join_loading_text));
            }
        }
    }

    private void onRoomListResult(short resultCode, int listRoomCnt, ArrayList<RoomInfo> listAttendRoom) {
        // Results that arrive while paused are dropped, so the list only changes on a resumed
        // page.
        if (!resumed) {
            return;
        }
        // A nonzero code leaves the current list untouched.
        if (resultCode == 0) {
            roomList.clear();
            roomList.addAll(listAttendRoom);
            if (TextUtils.isEmpty(searchKeyword)) {
                // The adapter is given roomList itself rather than a copy.
                roomAdapter.setItems(roomList);
                // Auto-join fires when exactly one room is listed, the auto_join_room preference
                // check passes and it has not fired before. The flag is cleared even if
                // onItemClick returns early, so it is tried only once.
                if (roomAdapter.getItems().size() == 1 && PrefsUtils.getBooleanOrTrue("auto_join_room") && autoJoinPending) {
                    onItemClick(null, 0);
                    autoJoinPending = false;
                }
            } else {
                // With a keyword set, the new list is shown through the same filter.
                searchRooms(searchKeyword);
            }
        }
    }

    @Override
    public void onItemClick(BaseRvAdapter.BaseRvHolder holder, int position) {
        // holder is never read, which lets onRoomListResult call this method with null.
        if(viewProxy.isQuickClick()){
            return;
        }
        // Taps outside the current items are ignored.
        if (position >= 0 && position < roomAdapter.getItems().size()) {
            // Without RECORD_AUDIO the join waits on the permission request, whose granted
            // callback repeats the steps below.
            if (viewProxy.getContext().getPackageManager().checkPermission(Manifest.permission.RECORD_AUDIO, AppInfoUtils.getPackageName(viewProxy.getContext())) != PackageManager.PERMISSION_GRANTED) {
                requestMicPermission(com.yanzhenjie.permission.Permission.Group.MICROPHONE, position);
            } else {
                RoomInfo roomInfo = roomAdapter.getItems().get(position);
                // Rooms whose end time, compared directly with System.currentTimeMillis(), has
                // passed are ignored without a message.
                if (System.currentTimeMillis() < roomInfo.getRoomEndTime()) {
                    selectedRoomId = roomInfo.getRoomID();
                    // An empty password is sent first; a room that needs one answers -5472, and
                    // joinRoomWithPassword then sends the typed one.
                    ConfManager.getInstance().setStringAt(selectedRoomId, "");
                    joinPending = true;
                    viewProxy.showLoading(getString2(R.string.pt_login_join_loading_text));
                }
            }

        }
    }

    public void onJoinResult(short resultCode, int roomID, long userID, UserInfo userInfo) {
        // Results for other users are skipped; userID 0 and the local user's ID are both handled.
        if (userID != 0 && userID != ConfManager.getInstance().getLocalUserId()) {
            return;
        }
        switch (resultCode) {
            case 0:
                Bundle arg = new Bundle();
                // On success the hall state is saved and the handler is set to intercept, which
                // onResume undoes.
                viewProxy.saveHallState(arg);
                handler.setIntercept(true);
                break;
            case -5469:
                viewProxy.showLoading(getString2(R.string.pt_login_join_loading_text));
                viewProxy.clearHalls();
                viewProxy.showError(ErrorMessages.getErrorMessage(resultCode));
                break;
            // -5470 closes the dialog and clears the hall without an error message.
            case -5470:
                viewProxy.dismissDialog();
                viewProxy.clearHalls();
                break;
            case -5472:
                // the room needs a password
                selectedRoomId = roomID;
                // The chosen room is kept so joinRoomWithPassword can resend with the typed
                // password.
                viewProxy.dismissDialog();
                viewProxy.refreshHalls();
                break;
            case -5488:
                viewProxy.dismissDialog();
                if (joinPending) {
                    joinPending = false;
                    viewProxy.showHallEmpty();
                } else {
                    joinPending = true;
                    viewProxy.showError(ErrorMessages.getErrorMessage(resultCode));
                }
                break;
            // Any other code closes the dialog, clears the hall and shows that code's error text.
            default:
                viewProxy.dismissDialog();
                viewProxy.clearHalls();
                viewProxy.showError(ErrorMessages.getErrorMessage(resultCode));
                break;
        }
    }

    /**
     * Asks for the microphone group one request at a time; position is captured and looked up
     * again in the adapter's items when the grant arrives.
     */
    private void requestMicPermission(final String[] strings, final int position) {
        if (permissionRequesting) return;
        permissionRequesting = true;
        AndPermission.with(WHApp.getInstance()).runtime().permission(strings).rationale(new Rationale<List<String>>() {
            @Override
            public void showRationale(Context context, List<String> deniedLists, RequestExecutor executor) {
                // The rationale step continues the request at once without showing anything.
                executor.execute();
            }
        }).onGranted(new Action<List<String>>() {
            @Override
            public void onAction(List<String> strings) {
                // The guard is cleared before joining so a later tap can ask again.
                permissionRequesting = false;
                RoomInfo roomInfo = roomAdapter.getItems().get(position);
                if (System.currentTimeMillis() < roomInfo.getRoomEndTime()) {
                    selectedRoomId = roomInfo.getRoomID();
                    ConfManager.getInstance().setStringAt(selectedRoomId, "");
                    joinPending = true;
                    // Unlike the direct path in onItemClick, this path also sets joining.
                    joining = true;
                    viewProxy.showLoading(getString2(R.string.pt_login_join_loading_text));
                }
            }
        }).onDenied(new Action<List<String>>() {
            @Override
            public void onAction(List<String> strings) {
                permissionRequesting = false;
                // A denial only shows an error; no join is attempted.
                viewProxy.showError(getString2(R.string.pt_hall_request_microphone_fail));
            }
        }).start();

    }

    @Override
    public void onRoomListUpdate(short resultCode, int listRoomCnt, ArrayList<RoomInfo> listAttendRoom) {
        super.onRoomListUpdate(resultCode, listRoomCnt, listAttendRoom);
        Bundle data = handler.obtainBundle();
        data.putShort("resultCode", resultCode);
        data.putInt("listSize", listRoomCnt);
        data.putSerializable("listAttr", listAttendRoom);
        // The list travels as a Serializable under listAttr and is handled as message 7.
        postMessage(7, data);
    }

    @Override
    public void onUserJoinedRoom(short reason, int roomID, long userID, UserInfo joinedInfo) {
        super.onUserJoinedRoom(reason, roomID, userID, joinedInfo);
        Bundle data = handler.obtainBundle();
        data.putShort("resultCode", reason);
        data.putInt("mRoomID", roomID);
        data.putLong("userID", userID);
        if (joinedInfo != null) {
            data.putSerializable("info", joinedInfo);
        }
        // Delivered after 100 ms instead of at once; when joinedInfo is null the info key is
        // absent and the handler casts null.
        postMessageDelayed(5, data, 100L);
    }

    @Override
    public void onCountDeleted(short reason, long roomId) {
        super.onCountDeleted(reason, roomId);
        Bundle data = handler.obtainBundle();
        data.putString("reason", WHApp.getInstance().getString(R.string.notice_count_has_been_delete));
        // Each forced-logout notice posts its own text as reason under code 36.
        postMessage(36, data);
    }

    @Override
    public void onPasswordChanged(short reason) {
        super.onPasswordChanged(reason);
        Bundle data = handler.obtainBundle();
        data.putString("reason", WHApp.getInstance().getString(R.string.notice_you_password_update));
        postMessage(36, data);
    }

    @Override
    public void onConnectionChanged(short nErrType, short nNetStatus, short nConnectionIndex) {
        super.onConnectionChanged(nErrType, nNetStatus, nConnectionIndex);
        Bundle data = handler.obtainBundle();
        data.putShort("resultCode", nErrType);
        data.putShort("connType", nNetStatus);
        data.putShort("connIndex", nConnectionIndex);
        // The handler reads only resultCode; connType and connIndex are carried but not read
        // there.
        postMessage(3, data);
    }

    @Override
    public void onBanned(short blockType) {
        super.onBanned(blockType);
        Bundle data = handler.obtainBundle();
        data.putString("reason", WHApp.getInstance().getString(R.string.notice_you_are_banned));
        postMessage(36, data);
    }

    /**
     * Queues the message on the handler with the code in msg.what; data is attached only when
     * non-null.
     */
    private void postMessage(int what, Bundle data) {
        Message msg = handler.obtainMessage();
        msg.what = what;
        if (data != null) {
            msg.setData(data);
        }
        handler.sendMessage(msg);
    }

    /**
     * Same as postMessage, but delivered after the given number of milliseconds.
     */
    private void postMessageDelayed(int what, Bundle data, long delayed) {
        Message msg = handler.obtainMessage();
        msg.what = what;
        if (data != null) {
            msg.setData(data);
        }
        handler.sendMessageDelayed(msg, delayed);
    }

    static class HallHandler extends BaseHandler<HallPage> {

        HallHandler(HallPage activity) {
            super(activity);
        }

        @Override
        protected void handleMessage(HallPage context, Message msg, Bundle data) {
            switch (msg.what) {
                case 3:
                    // connection state changed
                    if(data != null) {
                        context.handleConnectError(data.getShort("resultCode"));
                    }
                    break;
                case 65:
                    context.closeRoomPage();
                    break;
                case 5:
                    // join result
                    if(data != null) {
                        context.onJoinResult(
                                data.getShort("resultCode"),
                                data.getInt("mRoomID"),
                                data.getLong("userID"),
                                (UserInfo) data.getSerializable("info"));
                    }
                    break;
                case 36:
                    // forced logout with a reason
                    if(data != null) {
                        context.showErrorAndClose(data.getString("reason"));
                    }
                    break;
                case 7:
                    // room list result
                    if(data != null) {
                        context.onRoomListResult(
                                data.getShort("resultCode"),
                                data.getInt("listSize"),
                                (ArrayList<RoomInfo>) data.getSerializable("listAttr"));
                    }
                    break;
                case 6:
                    // poll the room list while the page is resumed
                    if(context.resumed){
                        ConfManager.getInstance().syncNow();
                        sendEmptyMessageDelayed(6, 5000L);
                    }
                    break;
                default: break;
            }
        }

        @Override
        protected void beforeQuitLooper(HallPage context) {

        }
    }

}
