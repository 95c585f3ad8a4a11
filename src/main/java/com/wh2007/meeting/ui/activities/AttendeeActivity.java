/*
 * Shows the meeting's attendee list in a RecyclerView whose adapter the presenter supplies,
 * filters that list as the user types in the search field, and offers a "more" drop-down from the
 * title bar. The presenter drives navigation through the view-interface callbacks, and each
 * callback opens another activity with the Bundle the presenter built. Results for request code
 * 2007 are forwarded to ConfManager and, on success, also raise a notification and a toast. The
 * popup menu is built on the first tap of the title's right area and reused after that.
 */
package com.wh2007.meeting.ui.activities;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import butterknife.BindView;
import butterknife.OnClick;

import com.wh2007.cloudworld.R;
import com.wh2007.common.audio.ScreenShareNotifier;
import com.wh2007.conf.manager.ConfManager;
import com.wh2007.meeting.app.WHApp;
import com.wh2007.meeting.presenter.AttendeeListPresenter;
import com.wh2007.meeting.fileshare.view.AttendeeListView;
import com.wh2007.meeting.ui.adapters.AttendeeRvAdapter;
import com.wh2007.meeting.ui.base.BaseMobileActivity;

public class AttendeeActivity extends BaseMobileActivity<AttendeeListPresenter> implements AttendeeListView {

    @BindView(R.id.attendee_list)
    RecyclerView mAttendeeRv;
    @BindView(R.id.et_search)
    EditText mEtSearchAttender;
    @BindView(R.id.rl_title_right)
    RelativeLayout mTitleRight;
    @BindView(R.id.v_line)
    View mVLine;
    /**
     * Stays null until the first right-title tap, then holds the one popup reused for every later
     * tap.
     */
    private PopupWindow morePopup;
    public AttendeeActivity() {
        // Layout, status-bar colour and a base-class flag are fixed here, so the base activity
        // inflates activity_attendee before view binding runs.
        super(R.layout.activity_attendee, R.color.common_base_color_dark, true);
    }

    @Override
    public void setAttendeeAdapter(AttendeeRvAdapter adapter) {
        mAttendeeRv.setAdapter(adapter);
    }

    public void openChat(Bundle args) {
        // Also used by the popup's talk item, which passes an empty Bundle.
        openActivity(ChatActivity.class, args);
    }

    @Override
    public void restoreAttendeeState(Bundle args) {
        // Goes to MultipleVideoPlayActivity, passing the presenter's Bundle unchanged.
        openActivity(MultipleVideoPlayActivity.class, args);
    }

    @Override
    public void saveAttendeeState(Bundle args) {
        // Goes to AttendeeDetailsActivity with the presenter's Bundle.
        openActivity(AttendeeDetailsActivity.class, args);
    }

    @Override
    public void setSearchKeyword(String keyword) {
        // The keyword is appended straight after the base title with no separator, so keyword "Li"
        // shows as the title text followed by "Li".
        titleView.setText(getString(R.string.xml_attendee_center_chry) + keyword);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 2007 is handled here; any other code goes only to the superclass.
        if (2007 == requestCode) {
            if (RESULT_OK == resultCode) {
                //显示一个通知栏提示
                ScreenShareNotifier.showNotification(WHApp.getInstance(), false, false);
                showToast(getString(R.string.pt_room_share_start));
            }
            // Called whatever the result code, so ConfManager also sees a cancelled capture.
            ConfManager.getInstance().onCaptureResult(resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @OnClick({R.id.rl_title_left, R.id.rl_title_right})
    public void onClick(View v) {
        // Rapid repeat taps are dropped before the switch runs.
        if (isQuickClick()){
            return;
        }
        switch (v.getId()) {
            case R.id.rl_title_right:
                if (morePopup == null) {
                    initMorePopup();
                }
                // The keyboard from the search field is closed first so it does not stay over the
                // menu.
                hideSoftInput();
                // The popup is anchored under the right title area and shifted 100 pixels to the
                // left.
                morePopup.showAsDropDown(mTitleRight,-100,0);
                break;
            case R.id.rl_title_left:
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    protected void injectDependencies() {
        getComponent().inject(this);
    }

    @Override
    protected void initViews() {
        super.initViews();
        mVLine.setVisibility(View.GONE);
        // The right title text is set but hidden; the "more" icon below takes its place.
        mTvTitleRight.setVisibility(View.GONE);
        mTvTitleRight.setText(getString(R.string.xml_attendee_right_splx));
        titleView.setText(getString(R.string.xml_attendee_center_chry));
        mIvTitleRight.setVisibility(View.VISIBLE);
        mIvTitleRight.setImageResource(R.drawable.ic_more_while);
        mAttendeeRv.setLayoutManager(new LinearLayoutManager(this));
        mEtSearchAttender.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // A null or empty Editable becomes null, so a cleared field reaches the presenter
                // as null.
                final String input = (s == null || TextUtils.isEmpty(s)) ? null : s.toString();
                // Non-empty input is trimmed: "  Li " becomes "Li", while "   " becomes an empty
                // string rather than null.
                final String keyword = (input != null && !TextUtils.isEmpty(input)) ? input.trim() : input;
                presenter.filterAttendees(keyword);
            }
        });
    }

    private void initMorePopup() {
        morePopup = new PopupWindow();
        View popupWindowView = LayoutInflater.from(this).inflate(R.layout.popupwindow_attendee_more, null);
        View tv_round = popupWindowView.findViewById(R.id.tv_round);
        View tv_talk = popupWindowView.findViewById(R.id.tv_talk);
        tv_round.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The popup is dismissed after the presenter call so the menu closes once an item
                // is picked.
                presenter.openAttendeeInfo();
                morePopup.dismiss();
            }
        });

        tv_talk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle args = new Bundle();
                openChat(args);
                morePopup.dismiss();
            }
        });
        morePopup.setContentView(popupWindowView);
        morePopup.setWidth(RadioGroup.LayoutParams.WRAP_CONTENT);
        morePopup.setHeight(RadioGroup.LayoutParams.WRAP_CONTENT);

        // A background drawable is set so touches outside the popup can dismiss it; a fully
        // transparent colour keeps the layout's own look.
        morePopup.setBackgroundDrawable(new ColorDrawable(0x00000000));// 背景透明

        morePopup.setAnimationStyle(R.style.MoreDialogPopup);
        // Focusable lets the popup take key events, so Back closes the popup before it reaches the
        // activity.
        morePopup.setFocusable(true);

        morePopup.setTouchable(true);
        morePopup.setOutsideTouchable(true);

    }
}
