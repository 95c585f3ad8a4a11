/*
 * Attaches LoginActivity's fields and handlers to the views of a layout: each field is looked up
 * by id in source and cast to its type, the login button, type switch and server icon get
 * DebouncingOnClickListener instances that call onClick, and the code field gets a TextWatcher
 * that forwards only onTextChanged to onEtCodeTextChanged. The views that carry listeners are also
 * kept here so unbind can detach them. unbind nulls the activity's fields and removes those
 * listeners, and may run only once; a second call throws IllegalStateException.
 */
package com.wh2007.meeting.ui.activities;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.wh2007.cloudworld.R;

public class LoginActivity_ViewBinding implements Unbinder {

    /**
     * Activity being bound; unbind sets it to null, which is how a repeated unbind is detected.
     */
    private LoginActivity target;

    /**
     * Views that received a listener, plus the code field's watcher, kept so unbind removes
     * exactly what was added.
     */
    private View viewEtCode;
    private View viewTvType;
    private View viewBtnLogin;
    private View viewIvServer;
    private TextWatcher viewEtCodeTextWatcher;

    @UiThread
    public LoginActivity_ViewBinding(final LoginActivity target, View source) {
        this.target = target;

        View view;
        target.mIvLogo = Utils.findRequiredViewAsType(source, R.id.iv_logo, "field 'mIvLogo'", ImageView.class);
        target.mRlAccount = Utils.findRequiredViewAsType(source, R.id.rl_account, "field 'mRlAccount'", RelativeLayout.class);
        target.mRlInvite = Utils.findRequiredViewAsType(source, R.id.rl_invite, "field 'mRlInvite'", RelativeLayout.class);
        target.mEtAccount = Utils.findRequiredViewAsType(source, R.id.et_account, "field 'mEtAccount'", EditText.class);
        target.mEtPassword = Utils.findRequiredViewAsType(source, R.id.et_password, "field 'mEtPassword'", EditText.class);
        // The code field is both a bound field and a listener target, so it is found once, cast
        // for the field and reused for the watcher.
        view = Utils.findRequiredView(source, R.id.et_code, "field 'mEtCode' and method 'onEtCodeTextChanged'");
        target.mEtCode = Utils.castView(view, R.id.et_code, "field 'mEtCode'", EditText.class);
        viewEtCode = view;
        // Only onTextChanged is forwarded, matching the TEXT_CHANGED callback requested on
        // onEtCodeTextChanged; the other two methods do nothing.
        viewEtCodeTextWatcher = new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                target.onEtCodeTextChanged(s, start, before, count);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };
        ((TextView) view).addTextChangedListener(viewEtCodeTextWatcher);
        target.mEtNickName = Utils.findRequiredViewAsType(source, R.id.et_nickname, "field 'mEtNickName'", EditText.class);
        view = Utils.findRequiredView(source, R.id.btn_login, "field 'mBtnLogin' and method 'onClick'");
        target.mBtnLogin = Utils.castView(view, R.id.btn_login, "field 'mBtnLogin'", Button.class);
        viewBtnLogin = view;
        // DebouncingOnClickListener ignores further clicks until a runnable it posts to the main
        // thread re-enables them, so a double tap reaches onClick once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClick(v);
            }
        });
        target.mPbLogin = Utils.findRequiredViewAsType(source, R.id.pb_login, "field 'mPbLogin'", ProgressBar.class);
        view = Utils.findRequiredView(source, R.id.tv_type, "field 'mTvType' and method 'onClick'");
        target.mTvType = Utils.castView(view, R.id.tv_type, "field 'mTvType'", TextView.class);
        viewTvType = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClick(v);
            }
        });
        target.mTvVersion = Utils.findRequiredViewAsType(source, R.id.tv_version, "field 'mTvVersion'", TextView.class);
        view = Utils.findRequiredView(source, R.id.iv_server, "field 'mIvServer' and method 'onClick'");
        target.mIvServer = Utils.castView(view, R.id.iv_server, "field 'mIvServer'", ImageView.class);
        viewIvServer = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClick(v);
            }
        });
        target.mTvName = Utils.findRequiredViewAsType(source, R.id.tv_app_name, "field 'mTvName'", TextView.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        LoginActivity target = this.target;
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.target = null;

        target.mIvLogo = null;
        target.mRlAccount = null;
        target.mRlInvite = null;
        target.mEtAccount = null;
        target.mEtPassword = null;
        target.mEtCode = null;
        target.mEtNickName = null;
        target.mBtnLogin = null;
        target.mPbLogin = null;
        target.mTvType = null;
        target.mTvVersion = null;
        target.mIvServer = null;
        target.mTvName = null;

        ((TextView) viewEtCode).removeTextChangedListener(viewEtCodeTextWatcher);
        viewEtCodeTextWatcher = null;
        viewEtCode = null;
        viewBtnLogin.setOnClickListener(null);
        viewBtnLogin = null;
        viewTvType.setOnClickListener(null);
        viewTvType = null;
        viewIvServer.setOnClickListener(null);
        viewIvServer = null;
    }
}
