/*
 * Runs the login screen, which shows either an account-and-password form or an
 * invite-code-and-nickname form and passes what the user enters to LoginPresenter. The presenter
 * drives the screen back through the MeetingControlView methods: applyControl and updateControl
 * pick the form, showControlPanel, enableControls and showControlPrompt raise the wait,
 * room-password and message dialogs, and restoreControlState or resetControls open RoomActivity or
 * HallActivity with request code 1. Pressing login locks the inputs with disableInputs, and
 * hideControlPanel unlocks them, restoring the type switch from the Boolean kept in mTvType's tag.
 * Results from the opened activities return to onActivityResult, which either finishes the app or
 * shows the wait dialog again.
 */
package com.wh2007.meeting.ui.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;
import butterknife.OnTextChanged;

import com.wh2007.cloudworld.R;
import com.wh2007.common.audio.EditTextLengthLimiter;
import com.wh2007.meeting.presenter.LoginPresenter;
import com.wh2007.meeting.fileshare.view.MeetingControlView;
import com.wh2007.meeting.ui.base.BaseMobileActivity;
import com.wh2007.mvp.image.glide.ImageLoaderManager;
import com.wh2007.oem.OemConfig;
import com.wh2007.open.util.AndroidVersion;
import com.wh2007.open.util.AppInfoUtils;

/**
 * Description: 登录页面
 * <p>
 *
 */
public class LoginActivity extends BaseMobileActivity<LoginPresenter> implements MeetingControlView {

    @BindView(R.id.iv_logo)
    ImageView mIvLogo;

    /**
     * Container of the account and password fields; applyControl and updateControl toggle it
     * against mRlInvite so one form shows at a time, and onDestroy uses its visibility to pick the
     * field that hides the keyboard.
     */
    @BindView(R.id.rl_account)
    RelativeLayout mRlAccount;

    /**
     * Container of the invite code and nickname fields, visible only while mRlAccount is hidden.
     */
    @BindView(R.id.rl_invite)
    RelativeLayout mRlInvite;

    @BindView(R.id.et_account)
    EditText mEtAccount;

    @BindView(R.id.et_password)
    EditText mEtPassword;

    /**
     * Invite code field, rewritten on every change by onEtCodeTextChanged into groups of three
     * characters joined by dashes.
     */
    @BindView(R.id.et_code)
    EditText mEtCode;

    @BindView(R.id.et_nickname)
    EditText mEtNickName;

    @BindView(R.id.btn_login)
    Button mBtnLogin;

    @BindView(R.id.pb_login)
    ProgressBar mPbLogin;

    /**
     * Switches between the two forms; its tag holds a Boolean telling whether switching is
     * allowed, read back by hideControlPanel when inputs are unlocked.
     */
    @BindView(R.id.tv_type)
    TextView mTvType;

    @BindView(R.id.tv_version)
    TextView mTvVersion;

    @BindView(R.id.iv_server)
    ImageView mIvServer;

    @BindView(R.id.tv_app_name)
    TextView mTvName;

    /**
     * Wait dialog built once by showControlPanel and reused afterwards; restoreControlState and
     * disableControls dismiss it.
     */
    private AlertDialog waitDialog;

    /**
     * Room password dialog built once by enableControls and shown again on later calls.
     */
    private AlertDialog passwordDialog;

    /**
     * Message dialog replaced on each showControlPrompt call; only the most recent one is tracked.
     */
    private AlertDialog messageDialog;


    /**
     * Password field inside passwordDialog, assigned when that dialog is first built and read by
     * its commit button.
     */
    private EditText roomPasswordInput;

    public LoginActivity() {
        super(R.layout.activity_login, true, false);
    }

    @Override
    protected void injectDependencies() {
        getComponent().inject(this);
    }

    @Override
    protected void initViews() {

        super.initViews();

        // If any call here throws IllegalStateException, it is swallowed and the visibility
        // changes after the failing call are skipped.
        try {
            ImageLoaderManager.getInstance().display(mIvLogo, OemConfig.getLogoUrl());
            if (OemConfig.isAppNameLogo()) {
                mTvName.setText(getString(OemConfig.getAppNameResId()));
                mTvName.setVisibility(View.VISIBLE);
                mIvLogo.setVisibility(View.GONE);
            } else {
                mIvLogo.setVisibility(View.VISIBLE);
                mTvName.setVisibility(View.GONE);
            }
        }
        catch ( IllegalStateException ignored){}


        // The version label is the localized prefix followed by the app's version name in upper
        // case.
        final String versionText = getString(R.string.xml_login_version_code) + AppInfoUtils.getVersionName(this).toUpperCase();
        mTvVersion.setText(versionText);

        // Switching is allowed until applyControl or updateControl store the presenter's choice.
        mTvType.setTag(true);

        // Any edit of the account field, including setText from applyControl, empties the password
        // field.
        mEtAccount.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Clear the password whenever the account changes
                mEtPassword.setText("");
            }
        });

        // The same limit of 64 is applied to the room password field in enableControls.
        EditTextLengthLimiter.limitLength(mEtNickName, 64);
        EditTextLengthLimiter.limitLength(mEtAccount, 64);
        EditTextLengthLimiter.limitLength(mEtPassword, 64);
    }

    /**
     * Handles the login button, server icon and type switch; returns early when isQuickClick()
     * reports true, on top of the debouncing done by the view binding's listeners.
     */
    @OnClick({R.id.btn_login, R.id.iv_server, R.id.tv_type})
    void onClick(View v) {

        if (isQuickClick()) {
            return;
        }

        switch (v.getId()) {

            case R.id.btn_login:

                // Every field is trimmed, and the room code also loses the dashes that
                // onEtCodeTextChanged inserted, so "123-456-789" is sent as "123456789".
                String account = mEtAccount.getText().toString();
                account = account.trim();

                String password = mEtPassword.getText().toString();
                password = password.trim();

                String roomCode = mEtCode.getText().toString();
                roomCode=roomCode.trim();
                roomCode = roomCode.replace("-", "");

                String nickname = mEtNickName.getText().toString();
                nickname=nickname.trim();

                // Inputs are locked before calling the presenter; on a false return
                // hideControlPanel unlocks them at once, otherwise they stay locked until a later
                // callback such as applyControl, updateControl or hideControlPanel.
                disableInputs();

                if (!presenter.login(account, password, roomCode, nickname)) {
                    hideControlPanel();
                }

                break;

            case R.id.iv_server:

                openActivity(IPConfigActivity.class, null);
                break;

            case R.id.tv_type:

                presenter.switchLoginType();
                break;

            default:

                break;

        }
    }


    @Override
    protected void onDestroy() {

        // mRlAccount is null once the view binding has been unbound; otherwise the keyboard is
        // hidden from the account field or code field, whichever belongs to the visible form.
        if (null != mRlAccount) {

            AndroidVersion.hideKeyboard(this, mRlAccount.getVisibility() == View.VISIBLE ? mEtAccount : mEtCode);
        }

        super.onDestroy();
    }

    /**
     * Shows the invite-code form filled with code and nickname, unlocks the inputs, and stores
     * switchable in mTvType's tag so later unlocks keep the same enabled state.
     */
    @Override
    public void updateControl(final String code, final String nickname, final boolean lockHostBtn, boolean switchable) {

        hideControlPanel();

        mRlAccount.setVisibility(View.GONE);
        mRlInvite.setVisibility(View.VISIBLE);

        // When lockHostBtn is true the code is masked like a password; nothing here restores plain
        // text when it is false.
        if (lockHostBtn) {
            mEtCode.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }

        mEtCode.setText(code);
        mEtNickName.setText(nickname);

        mEtCode.setFocusable(true);
        mEtCode.requestFocus();
        // Places the cursor after the last character of the filled code.
        int pos = mEtCode.getText().length();
        mEtCode.setSelection(pos);


        mTvType.setTag(switchable);
        mTvType.setText(R.string.xml_login_password);
        mTvType.setEnabled(switchable);
        mTvType.setClickable(switchable);

    }

    /**
     * Shows the account form filled with account and password; the account must be set before the
     * password because the account watcher from initViews clears the password on every account
     * change.
     */
    @Override
    public void applyControl(String account, String password, boolean lock, boolean switchable) {

        hideControlPanel();

        mRlInvite.setVisibility(View.GONE);
        mRlAccount.setVisibility(View.VISIBLE);

        // When lock is true the account is masked like a password.
        if (lock) {
            mEtAccount.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }

        mEtAccount.setText(account);
        mEtPassword.setText(password);

        mEtAccount.setFocusable(true);
        mEtAccount.requestFocus();
        int pos = mEtAccount.getText().length();
        mEtAccount.setSelection(pos);

        mTvType.setTag(switchable);
        mTvType.setText(R.string.xml_login_invite);
        mTvType.setEnabled(switchable);
        mTvType.setClickable(switchable);

    }

    /**
     * Dismisses the wait dialog if it is showing and opens RoomActivity with the given arguments
     * under request code 1; its result arrives in onActivityResult.
     */
    @Override
    public void restoreControlState(Bundle arguments) {

        if (waitDialog != null && waitDialog.isShowing()) {
            waitDialog.dismiss();
        }

        openActivityForResult(RoomActivity.class, arguments, 1);
    }

    @Override
    public void resetControls() {

        // Opens HallActivity with an empty bundle under the same request code 1 used by
        // restoreControlState.
        openActivityForResult(HallActivity.class, new Bundle(), 1);

    }

    /**
     * Shows the room-password dialog, inflating and wiring it on the first call and only showing
     * it again on later calls; if the inflater service is missing it returns without showing
     * anything.
     */
    @Override
    public void enableControls() {

        if (passwordDialog == null) {

            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (null == inflater) {
                return;
            }

            LinearLayout roomDialogLayout = (LinearLayout) inflater.inflate(R.layout.dialog_edit_password, null);
            passwordDialog = new AlertDialog.Builder(this).create();
            passwordDialog.setCanceledOnTouchOutside(false);
            passwordDialog.setView(roomDialogLayout);
            passwordDialog.show();

            TextView dialogTitle = roomDialogLayout.findViewById(R.id.tv_edit_title);
            Button btnCommit = roomDialogLayout.findViewById(R.id.btn_room_dialog_commit);
            Button btnCancel = roomDialogLayout.findViewById(R.id.btn_room_dialog_cancel);
            roomPasswordInput = roomDialogLayout.findViewById(R.id.et_roompassword);
            TextView waitAlert = roomDialogLayout.findViewById(R.id.tv_hint);
            TextView roomPasswordAlert = roomDialogLayout.findViewById(R.id.tv_title);
            roomPasswordInput.setHint(getString(R.string.xml_hall_dialog_password_input_title));
            EditTextLengthLimiter.limitLength(roomPasswordInput, 64);
            // The dialog_edit_password layout is shared by all three dialogs; for password entry
            // its extra hint and title texts are hidden and the title set.
            roomPasswordAlert.setVisibility(View.GONE);
            waitAlert.setVisibility(View.GONE);
            dialogTitle.setText(getString(R.string.xml_hall_dialog_password_title));

            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Cancel closes the dialog and reports to presenter.notifyFailure.
                    passwordDialog.dismiss();
                    presenter.notifyFailure();
                }
            });

            btnCommit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Commit passes the typed password, untrimmed, to presenter.joinWithPassword
                    // and leaves the dialog open; it closes through disableControls or the cancel
                    // button.
                    String roomPassword = roomPasswordInput.getText().toString();
                    presenter.joinWithPassword(roomPassword);
                }
            });
        } else {
            // Only input-method composing state is cleared before reshowing, so text typed earlier
            // stays in the field.
            roomPasswordInput.clearComposingText();
            passwordDialog.show();
        }
    }

    @Override
    public void disableControls() {

        // Dismisses whichever of the wait and password dialogs has been built; messageDialog is
        // left as it is.
        if (null != waitDialog) {
            waitDialog.dismiss();
        }

        if (null != passwordDialog) {
            passwordDialog.dismiss();
        }

    }

    @Override
    public void showControlPanel() {

        // On the first call builds the wait dialog from the shared layout with the password row
        // and commit button hidden, leaving cancel as its only button; later calls just show it
        // again.
        if (waitDialog == null) {

            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (null == inflater) {
                return;
            }

            LinearLayout roomDialogLayout = (LinearLayout) inflater.inflate(R.layout.dialog_edit_password, null);
            waitDialog = new AlertDialog.Builder(this).create();
            waitDialog.setCanceledOnTouchOutside(false);
            waitDialog.setView(roomDialogLayout);
            waitDialog.show();

            TextView wait_dialog_title = roomDialogLayout.findViewById(R.id.tv_edit_title);
            LinearLayout wait_dialog_password_layout = roomDialogLayout.findViewById(R.id.ll_password);
            TextView wait_dialog_messge = roomDialogLayout.findViewById(R.id.tv_message);
            Button btn_commit = roomDialogLayout.findViewById(R.id.btn_room_dialog_commit);
            Button btn_cancel = roomDialogLayout.findViewById(R.id.btn_room_dialog_cancel);

            wait_dialog_title.setText(getString(R.string.xml_hall_dialog_wait_join));
            wait_dialog_password_layout.setVisibility(View.GONE);
            wait_dialog_messge.setText(getString(R.string.xml_hall_dialog_wait_join_messge));
            btn_commit.setVisibility(View.GONE);

            btn_cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Cancel closes the dialog and asks the presenter to stop the login through
                    // cancelLogin.
                    waitDialog.dismiss();
                    presenter.cancelLogin();
                }
            });
            // Returning true for the search and back keys consumes them, so together with
            // setCanceledOnTouchOutside(false) the dialog cannot be closed by back or outside
            // touches; other keys pass through.
            waitDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    return keyCode == KeyEvent.KEYCODE_SEARCH || keyCode == KeyEvent.KEYCODE_BACK;
                }
            });
        } else {
            waitDialog.show();
        }
    }

    @Override
    public void showControlPrompt(String title, String desc, int code) {

        // A new message dialog is built on every call, and one still showing is dismissed first so
        // they do not stack.
        if (null != this.messageDialog && this.messageDialog.isShowing()) {
            messageDialog.dismiss();
        }

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout roomDialogLayout = (LinearLayout) inflater.inflate(R.layout.dialog_edit_password, null);

        TextView wait_dialog_title = roomDialogLayout.findViewById(R.id.tv_edit_title);
        LinearLayout wait_dialog_password_layout = roomDialogLayout.findViewById(R.id.ll_password);
        TextView wait_dialog_messge = roomDialogLayout.findViewById(R.id.tv_message);
        Button btn_commit = roomDialogLayout.findViewById(R.id.btn_room_dialog_commit);
        Button btn_cancel = roomDialogLayout.findViewById(R.id.btn_room_dialog_cancel);

        wait_dialog_title.setText(title);
        wait_dialog_messge.setText(desc);
        wait_dialog_password_layout.setVisibility(View.GONE);
        btn_cancel.setVisibility(View.GONE);

        // Commit, the only button the dialog shows, cancels it and ends the app through
        // presenter.finishApp.
        btn_commit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                messageDialog.cancel();
                presenter.finishApp();
            }
        });
        messageDialog = new android.support.v7.app.AlertDialog.Builder(this).create();
        messageDialog.setCanceledOnTouchOutside(false);
        messageDialog.setView(roomDialogLayout);
        // Back and search keys are consumed here as in the wait dialog.
        messageDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                return keyCode == KeyEvent.KEYCODE_SEARCH || keyCode == KeyEvent.KEYCODE_BACK;
            }
        });
        messageDialog.show();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == 3 || resultCode == 2) {

            disableControls();
            dismissDialog();

            presenter.finishApp();

        } else if (resultCode == 4) {

            disableControls();
            dismissDialog();

            this.showControlPanel();
        }
    }

    /**
     * Locks every input and makes the type switch and server icon INVISIBLE, which keeps their
     * layout space so the form does not shift.
     */
    private void disableInputs() {

        mTvType.setVisibility(View.INVISIBLE);
        mIvServer.setVisibility(View.INVISIBLE);
        mEtAccount.setEnabled(false);
        mEtPassword.setEnabled(false);
        mEtCode.setEnabled(false);
        mEtNickName.setEnabled(false);
        mIvServer.setEnabled(false);
        mIvServer.setClickable(false);
        mTvType.setEnabled(false);
        mBtnLogin.setEnabled(false);
        mTvType.setClickable(false);

    }

    @Override
    public void hideControlPanel() {

        mPbLogin.setVisibility(View.GONE);
        mBtnLogin.setVisibility(View.VISIBLE);
        mTvType.setVisibility(View.VISIBLE);
        mIvServer.setVisibility(View.VISIBLE);
        mEtAccount.setEnabled(true);
        mEtPassword.setEnabled(true);
        mEtCode.setEnabled(true);
        mEtNickName.setEnabled(true);
        mIvServer.setEnabled(true);
        mBtnLogin.setEnabled(true);
        mIvServer.setClickable(true);

        Boolean enabled = (Boolean) mTvType.getTag();
        // A missing tag counts as switching allowed.
        if (null == enabled) {
            enabled = true;
        }

        mTvType.setEnabled(enabled);
        mTvType.setClickable(enabled);
    }

    @OnTextChanged(value = R.id.et_code,
            callback = OnTextChanged.Callback.TEXT_CHANGED)
    void onEtCodeTextChanged(CharSequence s, int start, int before, int count) {

        if (!TextUtils.isEmpty(s)) {

            // The setText below fires this callback again with the text just written; when it
            // equals lastFormattedCode the call returns, which stops the recursion.
            if (!(TextUtils.isEmpty(this.lastFormattedCode) || !(this.lastFormattedCode.equals(s.toString())))) {
                return;
            }

            int len = s.length();
            String iS = null;
            if (len > 11) {
                iS = (s.subSequence(0, 11)).toString();
            } else {
                iS = s.toString();
            }
            iS = iS.replace("-", "");
            len = iS.length();
            // Eleven input characters hold the nine kept characters plus their two dashes.
            len = len > 9 ? 9 : len;
            char[] chars = new char[len];
            iS.getChars(0, len, chars, 0);

            StringBuilder sb = new StringBuilder();
            int i = 0;
            while (i < len) {
                if (i != 0 && i % 3 == 0) {
                    sb.append("-");
                }
                sb.append(chars[i]);
                i++;
            }
            this.lastFormattedCode = sb.toString();
            mEtCode.setText(this.lastFormattedCode);
            // Moves the cursor to the end, since setText would otherwise leave it elsewhere.
            mEtCode.setSelection(this.lastFormattedCode.length());
        }

    }

    /**
     * Last text written by onEtCodeTextChanged, compared against each change so its own setText is
     * recognised and skipped.
     */
    private CharSequence lastFormattedCode = "";

    @Override
    public Context getContext() {
        // The activity itself serves as the view's context.
        return this;
    }

}
