/*
 * Lets the user set the server address and port, pick a saved server from a popup list, and choose
 * between the old and new login flow. Confirming sends the trimmed address and port to the
 * presenter's validateAndConnect. The select icon asks the presenter to offer the saved list, and
 * setSpinnerItems then shows it as a popup anchored under the address field. Picking an entry
 * splits it into host and port and fills both fields. The icon's selected state tracks whether the
 * popup is open.
 */
package com.wh2007.meeting.ui.activities;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListPopupWindow;
import android.widget.PopupWindow;

import butterknife.BindView;
import butterknife.OnClick;

import com.wh2007.cloudworld.R;
import com.wh2007.meeting.presenter.IpConfigPresenter;
import com.wh2007.meeting.fileshare.view.SpinnerView;
import com.wh2007.meeting.ui.base.BaseMobileActivity;
import com.wh2007.mvp.config.PrefsUtils;
import com.wh2007.open.util.AndroidVersion;

import java.util.List;

public class IPConfigActivity extends BaseMobileActivity<IpConfigPresenter> implements SpinnerView {

    @BindView(R.id.et_service_address)
    EditText mEtServiceAddress;
    @BindView(R.id.et_port)
    EditText mEtPort;
    @BindView(R.id.iv_select)
    ImageView mIvSelect;
    @BindView(R.id.use_old)
    CheckBox mCbUseOld;

    /**
     * Created on the first setSpinnerItems call and reused afterwards.
     */
    private ListPopupWindow popupWindow;

    public IPConfigActivity() {
        super(R.layout.activity_ip_config, R.color.common_base_color_dark, true);
    }

    @Override
    protected void injectDependencies() {
        getComponent().inject(IPConfigActivity.this);
    }

    @Override
    protected void initViews() {
        super.initViews();

        mEtServiceAddress.requestFocus();
        // Moves the caret to the end of any pre-filled address so typing appends.
        mEtServiceAddress.setSelection(mEtServiceAddress.getText().toString().length());

        titleView.setText(getString(R.string.xml_ip_switch_login));

        Drawable drawable = getResources().getDrawable(R.drawable.selector_chat_emotion_checkbox);
        // setCompoundDrawables draws a drawable at its own bounds, so the bounds are set to 40 by
        // 40 pixels first.
        drawable.setBounds(0, 0, 40, 40);
        mCbUseOld.setCompoundDrawables(drawable, null, null, null);
        // The box shows the opposite of the stored flag. If "is_new_login" is true, the box starts
        // unchecked, and ticking it stores false.
        mCbUseOld.setChecked(!PrefsUtils.getBoolean("is_new_login"));
        mCbUseOld.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PrefsUtils.putBoolean("is_new_login", !isChecked);
            }
        });
    }

    @Override
    public void setSpinnerSelection(String port, String address) {
        mEtServiceAddress.setText(address);
        mEtServiceAddress.setSelection(mEtServiceAddress.getText().toString().length());
        mEtPort.setText(port);
    }

    @OnClick({R.id.iv_title_left, R.id.btn_ip_sure, R.id.iv_select})
    public void onClick(View view) {
        if (isQuickClick()) {
            return;
        }
        switch (view.getId()) {
            case R.id.iv_title_left:
                finish();
                break;
            case R.id.btn_ip_sure:
                String serviceAddr = mEtServiceAddress.getText().toString().trim();
                String servicePort = mEtPort.getText().toString().trim();
                presenter.validateAndConnect(serviceAddr, servicePort);
                break;
            case R.id.iv_select:
                mEtServiceAddress.requestFocus();
                // Second tap on an open list: deselect and close it. Closing also fires the
                // dismiss listener, which deselects again.
                if (mIvSelect.isSelected()) {
                    mIvSelect.setSelected(false);
                    if (popupWindow != null) {
                        popupWindow.dismiss();
                    }
                } else {
                    // The icon is marked selected only when the presenter reports that it showed
                    // the list.
                    boolean isShow = presenter.showServiceList();
                    if (isShow) {
                        mIvSelect.setSelected(true);
                    } else {
                        mIvSelect.setSelected(false);
                    }
                }
                break;
        }
    }

    @Override
    public void setSpinnerItems(ArrayAdapter adapters, final List<String> items) {
        // Only the first call's adapter and items are kept; later calls just hide the keyboard and show
        // the same popup again.
        if (popupWindow == null) {
            popupWindow = new ListPopupWindow(IPConfigActivity.this);
            popupWindow.setAdapter(adapters);
            popupWindow.setAnchorView(mEtServiceAddress);
            popupWindow.setModal(true);
            popupWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    String item = items.get(position);
                    String[] strings = item.split(":");
                    String port = strings[strings.length - 1];
                    String ipAddr = item.substring(0, item.length() - port.length() - 1);
                    mEtServiceAddress.setText(ipAddr);
                    mEtPort.setText(port);
                    if (popupWindow != null) {
                        popupWindow.dismiss();
                    }
                }
            });
            // Resets the icon however the popup closes, including a touch outside the modal list,
            // so the next tap opens it again.
            popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    mIvSelect.setSelected(false);
                }
            });
        }
        // The keyboard is hidden first so it does not cover the list.
        hideSoftInput();
        popupWindow.show();
    }


    @Override
    public void hideLoading() {
        // Hides the keyboard from the address field before the base class hides the loading
        // indicator.
        AndroidVersion.hideKeyboard(this, mEtServiceAddress);
        super.hideLoading();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public Context getContext() {
        return this;
    }

}
