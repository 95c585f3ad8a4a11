/*
 * Shows a hall's rooms in a two-column grid, with a search box and the two dialogs used while
 * joining a room. It acts as the view for a presenter. Each change to the search text is trimmed
 * and passed to the presenter's searchRooms. The HallListView methods set the grid adapter, show
 * the welcome line, open the password or wait dialog, dismiss both dialogs, and open the login or
 * room screen. The room screen is started for a result, and its result code decides whether the
 * dialogs close, the grid redraws and the wait dialog reappears. Each dialog is built on first
 * use, kept in a field and shown again later.
 */
package com.wh2007.meeting.ui.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.wh2007.cloudworld.R;
import com.wh2007.common.audio.EditTextLengthLimiter;
import com.wh2007.meeting.presenter.HallPage;
import com.wh2007.meeting.fileshare.view.HallListView;
import com.wh2007.meeting.ui.adapters.HallListRvAdapter;
import com.wh2007.meeting.ui.base.BaseMobileActivity;
import com.wh2007.meeting.ui.widgets.RecycleGridDivider;
import com.wh2007.mvp.config.PrefsUtils;
import com.wh2007.open.util.DensityUtils;

public class HallActivity extends BaseMobileActivity<HallPage> implements HallListView {

    @BindView(R.id.rv_hall)
    RecyclerView mRvHall;
    @BindView(R.id.et_search)
    EditText mEtSearchRoom;

    /**
     * Built the first time showHallEmpty runs, then reused; null until then, which is why
     * clearHalls checks it.
     */
    private AlertDialog passwordDialog;
    /**
     * Built the first time refreshHalls runs, then reused; null until then.
     */
    private AlertDialog waitDialog;

    /**
     * Kept in a field so the commit handler and later re-shows use the same input as the first
     * build.
     */
    private EditText passwordEdit;//密码输入框


    public HallActivity() {
        super(R.layout.activity_hall, R.color.common_base_color_dark, true);
    }

    @Override
    protected void injectDependencies() {
        getComponent().inject(HallActivity.this);
    }

    @Override
    protected void initViews() {
        super.initViews();
        titleView.setText(getString(R.string.xml_act_assembled_welcome));
        mEtSearchRoom.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Empty text becomes null rather than "", so the presenter gets null for a cleared
                // box. Text of only spaces is not empty before trimming, so "   " reaches the
                // presenter as "", and "  abc " arrives as "abc".
                String content = null;
                if (!TextUtils.isEmpty(s)) {
                    content = s.toString();
                }
                if (!TextUtils.isEmpty(content)) {
                    content = content.trim();
                }
                presenter.searchRooms(content);
            }
        });
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 2);
        // Ten dp is converted to pixels here, so the gap between cells keeps the same physical
        // size on every screen density.
        RecycleGridDivider divider = new RecycleGridDivider(DensityUtils.dpToPx(HallActivity.this, 10.0F)
                , ContextCompat.getColor(HallActivity.this, R.color.common_base_main_bg), true, false);
        mRvHall.addItemDecoration(divider);
        mRvHall.setLayoutManager(gridLayoutManager);
    }

    @Override
    public void setHallAdapter(HallListRvAdapter hallListAdapter) {
        mRvHall.setAdapter(hallListAdapter);
    }

    @Override
    public void filterHalls(String name) {
        // A null or empty name leaves the welcome label untouched: it is neither hidden nor
        // cleared.
        if (!TextUtils.isEmpty(name)) {
            welcomeView.setVisibility(View.VISIBLE);
            welcomeView.setText(getString(R.string.xml_hall_welcome) + name);
        }
    }

    @Override
    public void showHallEmpty() {
        if (passwordDialog == null) {
            LayoutInflater inflater = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE));
            // Returning here leaves passwordDialog null, so the next call tries to build the
            // dialog again.
            if (null == inflater) return;
            LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.dialog_edit_password, null);
            passwordDialog = new AlertDialog.Builder(HallActivity.this).create();
            // Touches outside do not close it. The cancel button dismisses it, and the commit
            // button leaves it open.
            passwordDialog.setCanceledOnTouchOutside(false);
            passwordDialog.setView(layout);


            passwordDialog.show();

            TextView tvTitle = layout.findViewById(R.id.tv_edit_title);
            Button btCommit = layout.findViewById(R.id.btn_room_dialog_commit);
            Button btCancel = layout.findViewById(R.id.btn_room_dialog_cancel);

            passwordEdit = layout.findViewById(R.id.et_roompassword);
            TextView mTvHint = layout.findViewById(R.id.tv_hint);
            TextView mTvTitle = layout.findViewById(R.id.tv_title);
            passwordEdit.setHint(getString(R.string.xml_hall_dialog_password_input_title));
            // The entered password is capped at 64 characters.
            EditTextLengthLimiter.limitLength(passwordEdit, 64);
            // The layout's own title and hint rows are hidden, and the heading goes into
            // tv_edit_title instead.
            mTvTitle.setVisibility(View.GONE);
            mTvHint.setVisibility(View.GONE);
            tvTitle.setText(getString(R.string.xml_hall_dialog_password_title));
            btCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    passwordDialog.dismiss();

                }
            });
            btCommit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Surrounding spaces are stripped before the presenter gets the password. The
                    // dialog stays up after commit, and clearHalls dismisses it.
                    String pwd = passwordEdit.getText().toString().trim();
                    //通知presenter加入会议
                    presenter.joinRoomWithPassword(pwd);


                }
            });
        } else {
            // Only composing state is cleared, so any password typed before is still in the box
            // when the dialog reappears.
            passwordEdit.clearComposingText();
            passwordDialog.show();
        }
    }

    @Override
    public void refreshHalls() {
        if (waitDialog == null) {
            LayoutInflater inflater = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE));
            if (null == inflater) return;
            // Reuses the password dialog layout, then hides its password row and commit button to
            // turn it into a plain waiting message.
            LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.dialog_edit_password, null);
            waitDialog = new AlertDialog.Builder(HallActivity.this).create();
            waitDialog.setCanceledOnTouchOutside(false);
            waitDialog.setView(layout);
            waitDialog.show();

            TextView tvTitle = layout.findViewById(R.id.tv_edit_title);
            LinearLayout llPassword = layout.findViewById(R.id.ll_password);
            TextView tvMsg = layout.findViewById(R.id.tv_message);
            Button btCommit = layout.findViewById(R.id.btn_room_dialog_commit);
            Button btCancel = layout.findViewById(R.id.btn_room_dialog_cancel);

            tvTitle.setText(getString(R.string.xml_hall_dialog_wait_join));
            llPassword.setVisibility(View.GONE);
            tvMsg.setText(getString(R.string.xml_hall_dialog_wait_join_messge));
            btCommit.setVisibility(View.GONE);

            btCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Dismisses first and then tells the presenter to stop joining, so the dialog
                    // is gone whatever cancelJoin does.
                    waitDialog.dismiss();
                    presenter.cancelJoin();
                }
            });
            //进入房间等待时禁止返回事件
            waitDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    // Returning true consumes the back and search keys, so the cancel button is
                    // the only way out. All other keys go on to default handling.
                    if (keyCode == KeyEvent.KEYCODE_SEARCH || keyCode == KeyEvent.KEYCODE_BACK) {
                        return true;
                    } else {
                        return false;
                    }
                }
            });

        }
        // Runs on both the first-build path and the reuse path, so every call ends with the wait
        // dialog on screen.
        waitDialog.show();
    }

    @Override
    public void clearHalls() {
        // Either dialog may never have been built, so each is dismissed only if it exists.
        if (waitDialog != null) {
            waitDialog.dismiss();
        }
        if (passwordDialog != null) {
            passwordDialog.dismiss();
        }

    }

    @Override
    public void restoreHallState(Bundle bundle) {
        // Copies six stored strings into the caller's bundle under the same keys and then opens
        // the login screen with it. The passed bundle is modified, not copied.
        bundle.putString("type", PrefsUtils.getString("type"));
        bundle.putString("addr", PrefsUtils.getString("addr"));
        bundle.putString("username", PrefsUtils.getString("username"));
        bundle.putString("password", PrefsUtils.getString("password"));
        bundle.putString("nickname", PrefsUtils.getString("nickname"));
        bundle.putString("inviteCode", PrefsUtils.getString("inviteCode"));
        openActivity(LoginActivity.class, bundle);
    }

    @Override
    public void saveHallState(Bundle bundle) {
        // Closes the wait and joining dialogs before the room opens, so they are not still up
        // when this screen returns.
        if (waitDialog != null && waitDialog.isShowing()) {
            waitDialog.dismiss();
        }
        dismissDialog();
        // Request code 2 ties the room screen to onActivityResult below.
        openActivityForResult(RoomActivity.class, bundle, 2);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The branch depends only on the result code. Code 3 resets joining, closes both dialogs
        // and redraws the grid. Code 4 does the same and then shows the wait dialog again. Any
        // other code changes nothing.
        if (resultCode == 3) {
            presenter.joining = false;
            clearHalls();
            refreshView();
        } else if (resultCode == 4) {
            presenter.joining = false;
            clearHalls();
            refreshView();
            refreshHalls();
        }
    }


    /**
     * Redraws the room grid; the list itself is requested again when the page resumes.
     */
    private void refreshView() {
        // Needs setHallAdapter to have run first, because the adapter is used without a null
        // check.
        mRvHall.getAdapter().notifyDataSetChanged();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        // The result is set before super.onBackPressed finishes the activity, so the caller
        // receives code 2.
        setResult(2);
        super.onBackPressed();
    }

    @OnClick({R.id.rl_title_left})
    public void onClick(View view) {
        // A click that isQuickClick reports as too soon is dropped.
        if (isQuickClick()) {
            return;
        }
        switch (view.getId()) {
            case R.id.rl_title_left:
                // Same result code as the back key, so the caller sees the same outcome from
                // either way out.
                setResult(2);
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    public Context getContext() {
        // The activity itself is the Context handed out through the view interface.
        return this;
    }

}
