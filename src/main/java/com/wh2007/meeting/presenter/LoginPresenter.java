/*
 * Drives the login screen: it reads the launch extras, validates an account or an invite code,
 * picks a server address and connects through ConfManager, then joins a room once microphone
 * permission is held. Address resolution runs as IpConnectTask on TaskRunner. Results and
 * ConfManager callbacks are posted as Messages to LoginHandler, which calls back into the
 * presenter, so view updates happen from the handler rather than from the caller. An app-server
 * address first goes through ServerListFetcher and ServiceAddressCallback, which choose a
 * conference-server list and call connectIp. connectIp and resetLoginState share the ip* fields to
 * walk that list when an attempt fails.
 */
package com.wh2007.meeting.presenter;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;

import com.wh2007.base.executor.TaskRunner;
import com.wh2007.cloudworld.R;
import com.wh2007.common.audio.EditTextLengthLimiter;
import com.wh2007.common.audio.ServerListFetcher;
import com.wh2007.common.error.ErrorMessages;
import com.wh2007.common.resolution.AppServerInfo;
import com.wh2007.conf.manager.ConfManager;
import com.wh2007.meeting.app.WHApp;
import com.wh2007.meeting.base.MeetingBasePresenter;
import com.wh2007.meeting.fileshare.view.MeetingControlPresenter;
import com.wh2007.meeting.fileshare.view.MeetingControlView;
import com.wh2007.mvp.config.PrefsUtils;
import com.wh2007.oem.OemConfig;
import com.wh2007.open.handler.BaseHandler;
import com.wh2007.open.util.AppInfoUtils;
import com.wh2007.open.util.LogUtil;
import com.yanzhenjie.permission.AndPermission;
import app.config.UserInfo;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Random;

public class LoginPresenter extends MeetingBasePresenter<MeetingControlView> implements MeetingControlPresenter{
    private static final String TAG = "LoginPresenter";

    /**
     * Message codes for LoginHandler; each what value selects one branch of handleMessage, and
     * MSG_TYPE_LOGIN_FAILED is the common end of most failure paths.
     */
    static final int MSG_TYPE_LOGIN_FAILED = 0x0009;
    static final int MSG_TYPE_RESULT_CALLBACK = 0x0001;
    static final int MSG_TYPE_RESULT = 0x0002;
    static final int MSG_TYPE_PROCESS = 0x0004;
    static final int MSG_TYPE_JOIN_ROOM = 0x0005;
    static final int MSG_TYPE_DISMISS_VIEW = 0x0041;
    static final int MSG_TYPE_CONNECT_IP = 0x0008;

    /**
     * Bundle keys shared between the ConfManager callbacks that post results and the handler
     * branches that read them back.
     */
    static final String KEY_ERR_CODE = "bundle_key_result_code";
    static final String KEY_ROOM_REG_ID = "bundle_key_room_id";
    static final String KEY_ROOM_REG_USER_ID = "bundle_key_user_id";
    static final String KEY_ROOM_REG_NICKNAME = "bundle_key_nickname";

    /**
     * Values of the launch extra "type". validateInput and IpConnectTask only check whether the
     * text contains "account" or "invite", so the app_ and net_ variants used in the switches
     * below follow the same input rules.
     */
    static final String TYPE_ACCOUNT = "account";
    static final String TYPE_INVITE_CODE = "invite";
    static final String TYPE_CLIP_ACCOUNT = "clip_account";
    static final String TYPE_CLIP_INVITE_CODE = "clip_invite";


    /**
     * Switches compare this by exact string, so a value not listed in a switch falls to that
     * switch's default branch.
     */
    private String loginType = TYPE_ACCOUNT;
    /**
     * Optional "host:port" from the launch Intent; when it is non-empty, login uses it instead of
     * the saved service_address list.
     */
    private String address = "";
    /**
     * "1" routes the launch address through the app-server lookup; any other value connects to it
     * directly as a conference server.
     */
    private String addressType = "";
    private String nickname = "";
    private String username = "";
    private String password = "";
    /**
     * presetRoomId comes from the launch extras and roomId is the room actually joined; both go
     * through Integer.parseInt before a join, so they must hold an int in decimal text.
     */
    private String presetRoomId = "";
    private String roomId = "";
    private String roomPassword = "";
    private String inviteCode = "";


    /**
     * Every message in this class, including those posted by IpConnectTask, goes through this one
     * handler.
     */
    private LoginHandler handler = new LoginHandler(this);

    @Override
    protected void bindActivity() {
        super.bindActivity();
    }

    @Override
    protected void unbindActivity() {
        super.unbindActivity();
        handler.quit();
    }

    /**
     * Set before each join request so that the next -5488 room event only closes the loading view
     * and enables controls; that event clears it again.
     */
    private boolean isJoinRequired = true;
    /**
     * Keeps requestPermissions from starting a second request; it is reset only when permission is
     * denied.
     */
    private boolean isPermission = false;


    /**
     * Reads the login parameters from the launch Intent and decides whether to log in at once;
     * with no Intent or no extras the fields keep their empty defaults.
     */
    @Override
    protected void initViews() {
        Intent intent = viewProxy.getLaunchIntent();
        if (null == intent) return;
        Bundle bundle = intent.getExtras();
        if (null == bundle) return;
        password = bundle.getString("password");
        int type_login_start = bundle.getInt("type_login_start");

        // A start type of 1 starts ConfManager and discards both the passed and the saved
        // password, so the automatic account login below is skipped.
        if (type_login_start == 1) {
            ConfManager.getInstance().start();
            PrefsUtils.putString("password", "");
            password = "";
        }

        loginType = bundle.getString("type");
        if(TextUtils.isEmpty(loginType)) {
            loginType = TYPE_ACCOUNT;
        }
        address = bundle.getString("addr");
        addressType = bundle.getString("addrtype");
        username = bundle.getString("username");
        nickname = bundle.getString("nickname");
        inviteCode = bundle.getString("inviteCode");
        roomPassword = bundle.getString("roompassword");
        presetRoomId = bundle.getString("roomID");

        // Bundle.getString returns null for missing keys; this turns them into empty strings so
        // the isEmpty calls below cannot throw.
        normalizeFields();

        // The two manual types auto-login only when this saved list is non-empty, while the other
        // types log in regardless and let login report an empty list.
        List<String> list = PrefsUtils.getStringList("service_address");
        // Example: "app_account" fills the account fields and logs in with the panel still
        // visible, "clip_account" logs in and hides the panel, and an unrecognised type shows the
        // account form without logging in.
        switch (loginType) {
            case TYPE_ACCOUNT:
                viewProxy.applyControl(username, password, false, true);
                if (!username.isEmpty() && !password.isEmpty() && list.size() > 0) {
                    login(username, password, inviteCode, nickname);
                    viewProxy.hideControlPanel();
                }
                break;
            case TYPE_INVITE_CODE:
                viewProxy.updateControl(inviteCode, nickname, false, true);
                if (!inviteCode.isEmpty() && !nickname.isEmpty() && list.size() > 0) {
                    login(username, password, inviteCode, nickname);
                    viewProxy.hideControlPanel();
                }
                break;
            case TYPE_CLIP_ACCOUNT:
                viewProxy.applyControl(username, password, false, true);
                login(username, password, inviteCode, nickname);
                viewProxy.hideControlPanel();
                break;
            case TYPE_CLIP_INVITE_CODE:
                viewProxy.updateControl(inviteCode, nickname, false, true);
                login(username, password, inviteCode, nickname);
                viewProxy.hideControlPanel();
                break;
            case "app_account":
            case "net_account":
                viewProxy.applyControl(username, password, false, true);
                login(username, password, inviteCode, nickname);
                break;
            case "app_invite":
            case "net_invite":
                viewProxy.updateControl(inviteCode, nickname, false, true);
                login(username, password, inviteCode, nickname);
                break;
            default:
                loginType = TYPE_ACCOUNT;
                viewProxy.applyControl(username, password, false, true);
                break;
        }
    }

    /**
     * Exits the whole app only for the types other than the two manual ones.
     */
    public void finishApp() {
        if ((!loginType.equals(TYPE_ACCOUNT) && !loginType.equals(TYPE_INVITE_CODE))) {
            WHApp.getInstance().exitApp();
        }
    }


    /**
     * Routes the failure through the handler so that showLoginFailure runs from handleMessage.
     */
    public void notifyFailure() {
        sendMessage(MSG_TYPE_LOGIN_FAILED, new Bundle());
    }

    /**
     * Shows the cancel loading text, then posts the same failure message as notifyFailure.
     */
    public void cancelLogin() {
        viewProxy.showLoading(getString(R.string.pt_login_cancel_loading_text));
        ConfManager.getInstance().getCount();
        sendMessage(MSG_TYPE_LOGIN_FAILED, new Bundle());
    }

    /**
     * Toggles only between the two manual types; any other type is left as it is and the form is
     * not redrawn.
     */
    public void switchLoginType() {
        if (TYPE_ACCOUNT.equals(loginType)) {
            loginType = TYPE_INVITE_CODE;
            viewProxy.updateControl(inviteCode, nickname, false, true);
        } else if (TYPE_INVITE_CODE.equals(loginType)) {
            loginType = TYPE_ACCOUNT;
            viewProxy.applyControl(username, password, false, true);
        }
    }

    /**
     * Account-style types get the username and password form, invite-style types get the invite
     * code and nickname form, and unknown types fall back to the account form.
     */
    public void restoreInputView() {
        switch (loginType) {
            case TYPE_ACCOUNT:
            case TYPE_CLIP_ACCOUNT:
            case "net_account":
            case "app_account":
                viewProxy.applyControl(username, password, false, true);
                break;
            case TYPE_INVITE_CODE:
            case "app_invite":
            case TYPE_CLIP_INVITE_CODE:
            case "net_invite":
                viewProxy.updateControl(inviteCode, nickname, false, true);
                break;
            default:
                viewProxy.applyControl(username, password, false, true);
                break;
        }
    }

    private void dismissView() {
        viewProxy.dismissDialog();
    }

    /**
     * Handles a login result posted as MSG_TYPE_RESULT. Zero is success: the address-walk state is
     * cleared and the next step depends on the type. The two codes below keep the walk going, and
     * any other code ends it.
     */
    private void handleLoginResult(short errorCode) {

        if (errorCode == 0) {
            resetLoginState(false, "", false);
            switch (loginType) {
                case TYPE_ACCOUNT:
                    // Only the manual account type saves its credentials here; it then falls
                    // through into the shared account handling.
                    PrefsUtils.putString("username", username);
                    PrefsUtils.putString("password", password);
                    PrefsUtils.putString("type", loginType);
                case TYPE_CLIP_ACCOUNT:
                case "net_account":
                case "app_account":
                    // With a preset room the join starts at once, or after the microphone grant;
                    // without one the dialog is closed and the form is reset so the user can
                    // continue.
                    if (!presetRoomId.isEmpty()) {
                        roomId = presetRoomId;
                        viewProxy.applyControl(username, password, false, true);
                        if (PackageManager.PERMISSION_GRANTED == viewProxy.getContext().getPackageManager().checkPermission("android.permission.RECORD_AUDIO", AppInfoUtils.getPackageName(viewProxy.getContext()))) {
                            // Joining needs RECORD_AUDIO; Integer.parseInt throws if roomId is not
                            // an int.
                            ConfManager.getInstance().setStringAt(Integer.parseInt(roomId), roomPassword);
                            isJoinRequired = true;
                            viewProxy.showLoading(getString(R.string.pt_login_join_loading_text));
                        } else {
                            requestPermissions(com.yanzhenjie.permission.Permission.Group.MICROPHONE);
                        }
                    } else {
                        viewProxy.dismissDialog();
                        // The intercept flag set here is cleared again by onResume.
                        handler.setIntercept(true);
                        viewProxy.resetControls();
                        viewProxy.applyControl(username, password, false, true);
                    }
                    break;
                case TYPE_INVITE_CODE:
                    // Only the manual invite type saves its inputs before falling through to the
                    // shared invite handling.
                    PrefsUtils.putString("nickname", nickname);
                    PrefsUtils.putString("inviteCode", inviteCode);
                    PrefsUtils.putString("roomID", roomId);
                    PrefsUtils.putString("type", loginType);
                case "app_invite":
                case TYPE_CLIP_INVITE_CODE:
                case "net_invite":
                    // After an invite login the room number comes from ConfManager rather than
                    // from the extras.
                    roomId = "" + ConfManager.getInstance().getConfId();
                    if (roomId.isEmpty()) {
                        sendMessage(MSG_TYPE_LOGIN_FAILED, new Bundle());
                    } else {
                        viewProxy.updateControl(inviteCode, nickname, false, true);
                        if (PackageManager.PERMISSION_GRANTED == viewProxy.getContext().getPackageManager().checkPermission("android.permission.RECORD_AUDIO", AppInfoUtils.getPackageName(viewProxy.getContext()))) {
                            ConfManager.getInstance().setStringAt(Integer.parseInt(roomId), roomPassword);
                            isJoinRequired = true;
                            viewProxy.showLoading(getString(R.string.pt_login_join_loading_text));
                        } else {
                            requestPermissions(com.yanzhenjie.permission.Permission.Group.MICROPHONE);
                        }
                    }
                    break;
                // A successful result for an unknown type is still treated as a failure.
                default:
                    sendMessage(MSG_TYPE_LOGIN_FAILED, new Bundle());
                    viewProxy.dismissDialog();
                    viewProxy.applyControl(username, password, false, true);
                    break;
            }
        } else if (errorCode == -4533
                || errorCode == -4522) {
            // 这两种错误时仍尝试下一个服务器地址
            resetLoginState(true, ErrorMessages.getErrorMessage(errorCode), false);
        } else {
            // disconnect=true makes resetLoginState skip any remaining addresses and show this
            // error straight away.
            resetLoginState(true, ErrorMessages.getErrorMessage(errorCode), true);
        }

        // Refreshes the form after every result; only the manual invite type gets the invite
        // fields, and every other type gets the account fields.
        switch (loginType) {
            case TYPE_INVITE_CODE:
                viewProxy.updateControl(inviteCode, nickname, false, true);
                break;
            default:
                viewProxy.applyControl(username, password, false, true);
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clears the intercept flag that handleLoginResult sets when login succeeded without a
        // room.
        if (handler.isIntercept()) {
            handler.setIntercept(false);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Posts a dismiss so that any open dialog is closed through the handler when the screen
        // stops.
        sendMessage(MSG_TYPE_DISMISS_VIEW, handler.obtainBundle());
    }

    @Override
    public void onLoginResult(short errorCode) {
        super.onLoginResult(errorCode);

        // The code is posted rather than handled here, so handleLoginResult runs on the handler's
        // looper and not in the callback.
        Bundle bundle = handler.obtainBundle();
        bundle.putShort(KEY_ERR_CODE, errorCode);
        sendMessage(MSG_TYPE_RESULT, bundle);
    }

    /**
     * Checks the inputs for the current type and copies each accepted value into its field as it
     * passes, so a later failure still leaves the earlier fields updated. Length limits are
     * counted in bytes by EditTextLengthLimiter, at most 64. Any type that contains neither
     * "account" nor "invite" is rejected.
     */
    private boolean validateInput(String username, String password, String inviteCode, String nickname) {
        if (loginType.contains("account")) {
            if (TextUtils.isEmpty(username)) {
                viewProxy.showError(getString(R.string.pt_login_username_is_null));
                return false;
            }
            if (EditTextLengthLimiter.getByteLength(username) > 64) {
                viewProxy.showError(getString(R.string.pt_login_account) + getString(R.string.pt_login_lenght_check) + 64);
                return false;
            } else {
                this.username = username;
            }

            if (TextUtils.isEmpty(password)) {
                viewProxy.showError(getString(R.string.pt_login_pwd_is_null));
                return false;
            }
            if (EditTextLengthLimiter.getByteLength(password) > 64) {
                viewProxy.showError(getString(R.string.pt_login_pwd) + getString(R.string.pt_login_lenght_check) + 64);
                return false;
            } else {
                this.password = password;
            }
        } else if (loginType.contains("invite")) {
            if (TextUtils.isEmpty(inviteCode)) {
                viewProxy.showError(getString(R.string.pt_login_invite_code_is_null));
                return false;
            } else {
                this.inviteCode = inviteCode;
            }

            // The code is stored before this check, so a code of the wrong length still replaces
            // the field; exactly 9 characters are required.
            if (inviteCode.length() != 9) {
                viewProxy.showError(getString(R.string.pt_login_invite_code_is_invalid));
                return false;
            }

            if (TextUtils.isEmpty(nickname)) {
                viewProxy.showError(getString(R.string.pt_login_nickname_is_null));
                return false;
            }
            if (EditTextLengthLimiter.getByteLength(nickname) > 64) {
                viewProxy.showError(getString(R.string.pt_login_invite_code) + getString(R.string.pt_login_lenght_check) + 64);
                return false;
            } else {
                this.nickname = nickname;
            }
        } else {
            viewProxy.showError(getString(R.string.pt_login_type_error));
            return false;
        }
        return true;
    }

    /**
     * Validates the inputs, chooses an address and starts connecting, returning true once an
     * attempt has been dispatched. The outcome arrives later through onLoginResult or
     * MSG_TYPE_RESULT_CALLBACK, and a launch address takes priority over the saved list.
     */
    public boolean login(String username, String password, String inviteCode, String nickname) {
        if (!validateInput(username, password, inviteCode, nickname)) {
            sendMessage(MSG_TYPE_LOGIN_FAILED, new Bundle());
            return false;
        }
        if (!address.isEmpty()) {
            // Only the host and port are kept, so anything after a second colon is dropped; for
            // example "h:7000:x" becomes "h:7000".
            String[] hosts = address.split(":");
            if (hosts.length < 2)
            {
                sendMessage(MSG_TYPE_LOGIN_FAILED, new Bundle());
                return false;
            }
            // Type "1" hands the address to IpConnectTask as an app server, which leads to the
            // server-list lookup; otherwise the address is used directly as a conference list of
            // one entry.
            if (addressType.equals("1")) {
                TaskRunner.execute(new IpConnectTask(IpConnectTask.TYPE_APP_IP, loginType, hosts[0] + ":" + hosts[1], username, nickname, password, inviteCode));
            } else {
                // The trailing semicolon makes a list of one, so connectIp records ipCount as 1,
                // and after a failure no other address is left to try.
                connectIp(hosts[0] + ":" + hosts[1] + ";", hosts[0] + ":" + hosts[1], username, nickname, password, inviteCode);
            }
        } else {
            List<String> list = PrefsUtils.getStringList("service_address");
            if (list.size() == 0) {
                viewProxy.showError(getString(R.string.pt_login_no_service_ip));
                restoreInputView();
                sendMessage(MSG_TYPE_LOGIN_FAILED, new Bundle());
                return false;
            }
            // Only the first saved entry is used.
            String s = list.get(0);
            String[] hosts = s.split(":");
            if (hosts.length < 2)
            {
                return false;
            }
            // Port 6501 goes straight to connectIp as a conference server and any other port is
            // treated as an app server; for example "h:6501" becomes connectIp("h:6501;",
            // "h:6501", …).
            if(hosts[1].equals("6501")){
                connectIp(hosts[0] + ":" + hosts[1] + ";", hosts[0] + ":" + hosts[1], username, nickname, password, inviteCode);
            }else {
                TaskRunner.execute(new IpConnectTask(IpConnectTask.TYPE_APP_IP, loginType, s, username, nickname, password, inviteCode));
            }

        }

        // Shown once the attempt is dispatched; the result and error handlers dismiss it.
        viewProxy.showLoading(getString(R.string.pt_login_loading_text));

        return true;
    }

    /**
     * Walk state shared by connectIp and resetLoginState. ipCount -1 means no walk is in progress
     * and ipIndex -1 means no failure has moved it on yet; the *2 fields keep the first attempt's
     * credentials so that retries reuse them.
     */
    private int ipCount = -1;
    private int ipIndex = -1;
    private String ipList;
    private String firstIp;
    private String username2;
    private String nickname2;
    private String password2;
    private String inviteCode2;

    /**
     * Starts or continues a walk through a semicolon-separated list of conference addresses. The
     * first call records the list and credentials and connects to ip. Later calls come from
     * resetLoginState after it increments ipIndex, and they connect to addrlist[ipIndex]. A call
     * made while a walk is recorded but ipIndex is still -1 does nothing.
     */
    final void connectIp(String ipList, String ip, String username, String nickname, String password, String inviteCode) {

        LogUtil.error(TAG, "everyloginIp" + ipList + ip);
        // split drops trailing empty strings, so "a;b;" gives two entries.
        String[] addrlist = ipList.split(";");
        if (ipCount == -1) {
            this.ipList = ipList;
            this.firstIp = ip;
            this.username2 = username;
            this.nickname2 = nickname;
            this.password2 = password;
            this.inviteCode2 = inviteCode;
            ipCount = addrlist.length;
            LogUtil.error(TAG, "firstloginIp" + ip);
            TaskRunner.execute(new IpConnectTask(IpConnectTask.TYPE_CONFSRV_IP, loginType, ip, username, nickname, password, inviteCode));
            return;
        }

        // An empty entry, or one equal to the first address, is skipped through resetLoginState.
        // Example: for list "a;b;c" with first ip "b", failure 1 tries "a", failure 2 reaches "b",
        // skips it and tries "c", and failure 3 finds ipCount at 0 and reports the error.
        if (ipIndex != -1) {
            String nextip = addrlist[ipIndex];
            if (nextip.isEmpty() || ip.equals(nextip)) {
                resetLoginState(true, getString(R.string.netniopoint_server_connect_failed), false);
                return;
            }

            LogUtil.error(TAG, "nextIp" + ipIndex + "---:" + nextip + ip);
            TaskRunner.execute(new IpConnectTask(IpConnectTask.TYPE_CONFSRV_IP, loginType, nextip, username, nickname, password, inviteCode));
        }
    }

    /**
     * Either moves the walk on or ends it. While isFailed is true, disconnect is false and ipCount
     * is above zero, it uses up one count, advances ipIndex and retries through connectIp, so a
     * list of n addresses gets n attempts in all. Otherwise it reports the failure when isFailed
     * is true and resets the walk to -1 and empty strings.
     */
    private void resetLoginState(boolean isFailed, String errorMessage, boolean disconnect) {

        if (isFailed && ipCount > 0 && ipList != null && !disconnect) {
            --ipCount;
            ++ipIndex;
            connectIp(ipList, firstIp, username2, nickname2, password2, inviteCode2);
            return;
        }

        if (isFailed) {
            viewProxy.dismissDialog();
            viewProxy.showError(errorMessage);
            sendMessage(MSG_TYPE_LOGIN_FAILED, new Bundle());
        }
        ipCount = -1;
        ipIndex = -1;
        ipList = "";
        firstIp = "";
        username2 = "";
        nickname2 = "";
        password2 = "";
        inviteCode2 = "";
    }

    /**
     * Handles errors posted by IpConnectTask.sendError, where arg2 carries the task's ip type. An
     * app-server error ends the attempt and shows the message for the code, while a
     * conference-server error counts as one failed address and moves the walk on.
     */
    private void handleServiceError(short errorCode, int arg2, String loginType) {
        if (arg2 == IpConnectTask.TYPE_APP_IP) {
            viewProxy.dismissDialog();
            viewProxy.showError(ErrorMessages.getErrorMessage(errorCode));
            sendMessage(MSG_TYPE_LOGIN_FAILED, new Bundle());
            restoreInputView();
        } else {
            resetLoginState(true, getString(R.string.netniopoint_server_connect_failed), false);
        }
    }

    /**
     * Requests the given runtime permissions through AndPermission, and the rationale step
     * continues at once. A grant starts the room join the same way handleLoginResult does. A
     * denial clears isPermission so that a later attempt can ask again, then posts a login
     * failure. After a grant isPermission stays true, so later calls return at once.
     */
    @SuppressWarnings("SameParameterValue")
    private void requestPermissions(String permissions[]) {
        if (isPermission) {
            return;
        }
        isPermission = true;
        AndPermission.with(WHApp.getInstance()).runtime().permission(permissions).rationale((context, data, executor) -> {
            executor.execute();
        }).onGranted(grantedPermissions -> {
            isJoinRequired = true;
            ConfManager.getInstance().setStringAt(Integer.parseInt(roomId), roomPassword);
            viewProxy.showLoading(getString(R.string.pt_login_join_loading_text));
        }).onDenied(deniedPermissions -> {
            isPermission = false;
            viewProxy.showError(getString(R.string.pt_hall_request_microphone_fail));
            sendMessage(MSG_TYPE_LOGIN_FAILED, new Bundle());
        }).start();
    }

    private void resolveServer(String type, String address, String username, String nickname, String password, String inviteCode) {
        // ServiceAddressCallback receives the app-server list and either continues with connectIp
        // or reports the error.
        ServerListFetcher.fetchAppServers(address, new ServiceAddressCallback(this, address, username, nickname, password, inviteCode));
    }

    /**
     * Handles join results posted by onUserJoinedRoom. Events for another user are dropped; a user
     * id of 0 passes this filter, but case 0 acts only when userId equals the local id.
     */
    public void onRoomEvent(short status, int roomId, long userId, String nickname) {
        if (userId != 0) {
            if (userId != ConfManager.getInstance().getLocalUserId())
                return;
        }

        switch (status) {
            case -5469:
                viewProxy.showLoading(getString(R.string.pt_login_join_loading_text));
                viewProxy.disableControls();
                viewProxy.showError(ErrorMessages.getErrorMessage(status));
                break;
            case 0:
                if (userId == ConfManager.getInstance().getLocalUserId()) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("start_type", 1);
                    viewProxy.restoreControlState(bundle);
                }
                break;
            case -5470:
                viewProxy.dismissDialog();
                viewProxy.disableControls();
                sendMessage(MSG_TYPE_LOGIN_FAILED, new Bundle());
                break;
            case -5472:
                viewProxy.dismissDialog();
                viewProxy.showControlPanel();
                break;
            case -5488:
                viewProxy.dismissDialog();
                // The first such status after a join request only closes the loading view and
                // enables controls. Later ones show a toast, and the external types also get a
                // retry hint and re-enabled controls.
                if (isJoinRequired) {
                    isJoinRequired = false;
                    viewProxy.enableControls();
                } else if (loginType.equals(TYPE_ACCOUNT) || loginType.equals(TYPE_INVITE_CODE)) {
                    viewProxy.showToast(ErrorMessages.getErrorMessage(status));
                } else {
                    viewProxy.showToast(ErrorMessages.getErrorMessage(status) + "请重试");
                    viewProxy.enableControls();
                }
                break;
            // Any other status is treated as a failed join.
            default:
                viewProxy.dismissDialog();
                viewProxy.disableControls();
                viewProxy.showError(ErrorMessages.getErrorMessage(status));
                sendMessage(MSG_TYPE_LOGIN_FAILED, new Bundle());
                break;
        }
    }

    /**
     * Stores under login_address the address of the entry whose id parses to 12. A non-zero code,
     * a null list or no match stores an empty string, and a non-numeric id makes parseInt throw.
     */
    private void saveLoginAddress(short errorCode, AppServerInfo bean) {
        if (errorCode == 0) {
            List<AppServerInfo.AppServerEntry> appsrv = bean.getAppSrv();
            if (appsrv != null) {
                for (int i = 0; i < appsrv.size(); i++) {
                    String id = appsrv.get(i).getId();
                    if (Integer.parseInt(id) == 12) {
                        PrefsUtils.putString("login_address", appsrv.get(i).getAppSrvAddress());
                        return;
                    }
                }
            }
        }
        PrefsUtils.putString("login_address", "");
    }

    /**
     * Retries the room join with a password the user typed, trimmed before use; nothing happens
     * while no room id is known.
     */
    public void joinWithPassword(String password) {
        if (TextUtils.isEmpty(password)) {
            viewProxy.showError(getString(R.string.pt_login_pwd_is_null));
            return;
        }
        if (TextUtils.isEmpty(roomId)) return;
        ConfManager.getInstance().setStringAt(Integer.parseInt(roomId), password.trim());
        viewProxy.disableControls();
        viewProxy.showLoading(getString(R.string.pt_login_join_loading_text));
    }

    /**
     * Dispatches the presenter's messages; each branch reads what was sent and calls one presenter
     * method. Branches that need data skip the call when no bundle arrives.
     */
    static class LoginHandler extends BaseHandler<LoginPresenter> {

        LoginHandler(LoginPresenter presenter) {
            super(presenter);
        }

        @Override
        protected void handleMessage(LoginPresenter p, Message msg, Bundle bundle) {
            switch (msg.what) {
                // Errors from IpConnectTask.sendError travel in arg1, arg2 and obj rather than in
                // the bundle.
                case MSG_TYPE_RESULT_CALLBACK:
                    if (bundle != null) {
                        p.handleServiceError((short) msg.arg1, msg.arg2, (String) msg.obj);
                    }
                    break;
                case MSG_TYPE_PROCESS:
                    if (bundle != null) {
                        p.saveLoginAddress((short) bundle.getInt("errcode"), (AppServerInfo) bundle.getSerializable("ipserviceBean"));
                    }
                    break;
                case MSG_TYPE_RESULT:
                    if (bundle != null) {
                        short errCode = bundle.getShort(KEY_ERR_CODE);
                        p.handleLoginResult(errCode);
                    }
                    break;
                case MSG_TYPE_JOIN_ROOM:
                    if (bundle != null) {
                        short status = bundle.getShort(KEY_ERR_CODE);
                        int roomId = bundle.getInt(KEY_ROOM_REG_ID);
                        long user = bundle.getLong(KEY_ROOM_REG_USER_ID);
                        // A missing nickname becomes an empty string.
                        String nickname = (null == bundle.getString(KEY_ROOM_REG_NICKNAME)) ? "" : bundle.getString(KEY_ROOM_REG_NICKNAME);
                        p.onRoomEvent(status, roomId, user, nickname);
                    }
                    break;
                case MSG_TYPE_DISMISS_VIEW:
                    p.dismissView();
                    break;
                case MSG_TYPE_LOGIN_FAILED:
                    p.showLoginFailure();
                    break;
                // Posted by an app-server IpConnectTask; starts the server-list lookup for the
                // checked host and port, passing the presenter's current loginType.
                case MSG_TYPE_CONNECT_IP:
                    String address = bundle.getString("address");
                    String loginType = bundle.getString("type");
                    String username, nickname, password, inviteCode;
                    username = bundle.getString("username");
                    nickname = bundle.getString("nickname");
                    password = bundle.getString("password");
                    inviteCode = bundle.getString("inviteCode");
                    p.resolveServer(p.loginType, address, username, nickname, password, inviteCode);
                    break;
                default:
                    break;
            }
        }

        @Override
        protected void beforeQuitLooper(LoginPresenter presenter) {
        }
    }

    /**
     * Also covers roomId, which initViews never sets from the extras.
     */
    private void normalizeFields() {
        if (TextUtils.isEmpty(loginType)) loginType = TYPE_ACCOUNT;
        if (address == null) address = "";
        if (presetRoomId == null) presetRoomId = "";
        if (addressType == null) addressType = "";
        if (username == null) username = "";
        if (password == null) password = "";
        if (nickname == null) nickname = "";
        if (inviteCode == null) inviteCode = "";
        if (roomId == null) roomId = "";
        if (roomPassword == null) roomPassword = "";
    }

    /**
     * Shows a prompt specific to the type for the external types only; the two manual types and
     * unknown types show nothing here.
     */
    private void showLoginFailure() {
        switch (loginType) {
            case "net_account":
                viewProxy.showControlPrompt(this.getString(R.string.pt_login_fail_net_account_title),
                        this.getString(R.string.pt_login_fail_net_account_content), 3);
                break;
            case "net_invite":
                viewProxy.showControlPrompt(this.getString(R.string.pt_login_fail_net_invite_title),
                        this.getString(R.string.pt_login_fail_net_invite_content), 3);
                break;
            case "app_account":
                viewProxy.showControlPrompt(this.getString(R.string.pt_login_fail_app_account_title),
                        this.getString(R.string.pt_login_fail_app_account_content), 3);
                break;
            case "app_invite":
                viewProxy.showControlPrompt(this.getString(R.string.pt_login_fail_app_invite_title),
                        this.getString(R.string.pt_login_fail_app_invite_content), 3);
                break;
            case TYPE_CLIP_ACCOUNT:
                viewProxy.showControlPrompt(this.getString(R.string.pt_login_fail_clip_account_title),
                        this.getString(R.string.pt_login_fail_clip_account_content), 3);
                break;
            case TYPE_CLIP_INVITE_CODE:
                viewProxy.showControlPrompt(this.getString(R.string.pt_login_fail_clip_invite_title),
                        this.getString(R.string.pt_login_fail_clip_invite_content), 3);
                break;
            case TYPE_ACCOUNT:
            case TYPE_INVITE_CODE:
            default:
                break;
        }
    }

    /**
     * Packs the join result into a bundle and posts it 100 ms later as MSG_TYPE_JOIN_ROOM. The
     * nickname key is absent when userInfo is null, and the handler then passes an empty string.
     */
    @Override
    public void onUserJoinedRoom(short errCode, int regId, long user, UserInfo userInfo) {
        super.onUserJoinedRoom(errCode, regId, user, userInfo);

        Bundle bundle = handler.obtainBundle();
        bundle.putShort(KEY_ERR_CODE, errCode);
        bundle.putInt(KEY_ROOM_REG_ID, regId);
        bundle.putLong(KEY_ROOM_REG_USER_ID, user);
        if (userInfo != null) {
            bundle.putString(KEY_ROOM_REG_NICKNAME, userInfo.getNickName());
        }
        sendMessageDelayed(MSG_TYPE_JOIN_ROOM, bundle, 100);
    }

    /**
     * Takes a Message from the handler's pool and attaches data only when a bundle is given.
     */
    private void sendMessage(int what, Bundle bundle) {
        Message message = handler.obtainMessage();
        message.what = what;
        if (bundle != null) {
            message.setData(bundle);
        }

        handler.sendMessage(message);
    }

    private void sendMessageDelayed(int what, Bundle bundle, long delayMillis) {
        Message message = handler.obtainMessage();
        message.what = what;
        if (bundle != null) {
            message.setData(bundle);
        }
        handler.sendMessageDelayed(message, delayMillis);
    }

    /**
     * Resolves one address, then either hands it to the app-server lookup or connects to the
     * conference server. As an inner class it posts through the presenter's handler and reads the
     * presenter's loginType.
     */
    class IpConnectTask implements Runnable {

        static final int TYPE_APP_IP = 0x1;
        static final int TYPE_CONFSRV_IP = 0x0;

        int ipType;
        String environment;
        String loginType;
        String username;
        String nickname;
        String password;
        String inviteCode;

        IpConnectTask(int ipType, String type, String environment, String username, String nickname, String password, String inviteCode) {
            this.ipType = ipType;
            this.environment = environment;
            this.loginType = type;
            this.username = username;
            this.nickname = nickname;
            this.password = password;
            this.inviteCode = inviteCode;
        }

        /**
         * Returns the textual IP for host, or an empty string when host is empty or the DNS lookup
         * fails; run turns an empty result into an error.
         */
        private String getHostIp(String host) {
            if (TextUtils.isEmpty(host)) return "";
            String res = "";
            try {
                InetAddress address = InetAddress.getByName(host);
                if (null != address) res = address.getHostAddress();
            } catch (UnknownHostException e) {
                e.printStackTrace();
            }
            return res;
        }

        @Override
        public void run() {
            if (TextUtils.isEmpty(environment)) {
                // With no address given, the OEM default server list is used.
                environment = OemConfig.getDefaultServers();
            }

            if (TextUtils.isEmpty(environment)) {
                sendError(ipType, (short) -15535);
                return;
            }
            String[] list = environment.split(";");
            if (list.length < 1) {
                sendError(ipType, (short) -15535);
                return;
            }
            // Picks one entry of the semicolon-separated list at random.
            String address = list[new Random().nextInt(list.length)];
            String[] host_port = address.split(":");
            if (host_port.length < 1) {
                sendError(ipType, (short) -15535);
                return;
            }
            address = getHostIp(host_port[0]);
            if (TextUtils.isEmpty(address)) {
                sendError(ipType, (short) -15534);
                return;
            }
            // The port falls back to 6501 when it is missing, empty, outside 0..65535 or not a
            // number. For example "h" or "h:" gives 6501, "h:70000" gives 6501, and "h:7000" gives
            // 7000.
            String port = "6501";
            if (host_port.length >= 2) {
                if (!TextUtils.isEmpty(host_port[1])) {
                    port = host_port[1];
                }
            }
            int intPort = 6501;
            try {
                intPort = Integer.parseInt(port);
                if (intPort < 0 || intPort > 65535) {
                    intPort = 6501;
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }

            // The app-server path sends the original host name with the checked port, not the
            // resolved IP.
            if (ipType == TYPE_APP_IP) {
                environment = host_port[0] + ":" + intPort;
                Bundle bundle = new Bundle();
                bundle.putInt("ipType", ipType);
                bundle.putString("address", environment);
                bundle.putString("type", loginType);
                bundle.putString("username", username);
                bundle.putString("nickname", nickname);
                bundle.putString("password", password);
                bundle.putString("inviteCode", inviteCode);
                bundle.putString("address", environment);
                sendMessage(MSG_TYPE_CONNECT_IP, bundle);
                return;
            }

            // The conference path branches on the presenter's current loginType and connects with
            // the resolved IP; for invites the code must parse as an int, otherwise an error is
            // posted.
            if (LoginPresenter.this.loginType.contains("account")) {
                ConfManager.getInstance().connectAccount(username, password, address, intPort);
            } else if (LoginPresenter.this.loginType.contains("invite")) {
                try {
                    int invite = Integer.parseInt(inviteCode);
                    ConfManager.getInstance().connect(nickname, invite, address, intPort);
                } catch (NumberFormatException e) {
                    sendError(ipType, (short) -15532);
                    return;
                }
            } else {
                sendError(ipType, (short) -15533);
            }
        }

        /**
         * Posts MSG_TYPE_RESULT_CALLBACK with the error code in arg1, the ip type in arg2 and the
         * task's login type in obj; arg2 decides whether handleServiceError ends the attempt or
         * tries the next address.
         */
        private void sendError(int type, short errorCode) {
            Message msg = handler.obtainMessage();
            msg.what = MSG_TYPE_RESULT_CALLBACK;
            msg.arg1 = errorCode;
            msg.arg2 = type;
            msg.obj = this.loginType;
            handler.sendMessage(msg);
        }

        private void sendMessage(int what, Bundle bundle) {
            Message message = handler.obtainMessage();
            message.what = what;
            if (bundle != null) {
                message.setData(bundle);
            }

            handler.sendMessage(message);
        }
    }
}
