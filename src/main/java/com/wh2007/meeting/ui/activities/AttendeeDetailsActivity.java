/*
 * Shows one attendee's name and role icon and a three-column grid whose adapter the presenter
 * supplies. The presenter pushes the attendee through showAttendeeInfo and navigates through the
 * state callbacks, each of which opens another activity with its Bundle. For request code 2007
 * with a successful result it shows a notification and a toast, marks the app as not in the
 * foreground and sends the user to the home screen. ConfManager receives the capture result in
 * every case for that code.
 */
package com.wh2007.meeting.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.wh2007.cloudworld.R;
import com.wh2007.common.audio.ScreenShareNotifier;
import com.wh2007.conf.manager.ConfManager;
import com.wh2007.meeting.app.WHApp;
import com.wh2007.meeting.presenter.AttendeeDetailPresenter;
import com.wh2007.meeting.fileshare.view.AttendeeDetailView;
import com.wh2007.meeting.ui.adapters.AttendeeDetailRvAdapter;
import com.wh2007.meeting.ui.base.BaseMobileActivity;
import com.wh2007.meeting.ui.widgets.RecycleGridDivider;
import com.wh2007.open.util.DensityUtils;
import com.wh2007.open.util.LogUtil;

import app.config.UserInfo;

public class AttendeeDetailsActivity extends BaseMobileActivity<AttendeeDetailPresenter> implements AttendeeDetailView {

    @BindView(R.id.im_portrait)
    ImageView mIvPortrait;
    @BindView(R.id.tv_attendeename)
    TextView mTvUsername;
    @BindView(R.id.tv_attendeetype)
    TextView mTvUserType;
    @BindView(R.id.im_voice)
    ImageView mIvVoice;
    @BindView(R.id.im_chat)
    ImageView mIvChat;
    @BindView(R.id.im_share)
    ImageView mIvShare;
    @BindView(R.id.im_camera)
    ImageView mIvVideo;
    @BindView(R.id.rv_attendee_details)
    RecyclerView mRvAttendeeDetails;
    public AttendeeDetailsActivity() {
        super(R.layout.activity_attendee_details, R.color.common_base_color_dark, true);
    }

    @Override
    public void setDetailAdapter(AttendeeDetailRvAdapter adapter) {
        mRvAttendeeDetails.setAdapter(adapter);
    }

    @Override
    public void restoreDetailState(Bundle args) {
        // Goes to ChatActivity with the presenter's Bundle.
        openActivity(ChatActivity.class, args);
    }

    @Override
    public void showAttendeeInfo(UserInfo userInfo) {
        mTvUsername.setText(userInfo.getNickName());
        short iconIdentity = userInfo.getIconIdentity();
        // Codes 1 and 2 share the red admin icon and differ only in label, 3 gets the waiting
        // icon, and 4 and any other value fall back to the participant label and icon.
        switch (iconIdentity) {
            case 1:
                mTvUserType.setText(getString(R.string.pt_chat_details_system_admin));
                mIvPortrait.setImageResource(R.drawable.ic_admin_red);
                break;
            case 2:
                mTvUserType.setText(getString(R.string.pt_chat_details_admin));
                mIvPortrait.setImageResource(R.drawable.ic_admin_red);
                break;
            case 3:
                mTvUserType.setText(getString(R.string.pt_chat_details_temporary_admin));
                mIvPortrait.setImageResource(R.drawable.ic_admin_wait_blue);
                break;
            case 4:
                mTvUserType.setText(getString(R.string.pt_chat_details_participant));
                mIvPortrait.setImageResource(R.drawable.ic_admin_blue);
                break;
            default:
                mTvUserType.setText(getString(R.string.pt_chat_details_participant));
                mIvPortrait.setImageResource(R.drawable.ic_admin_blue);
        }
    }

    @Override
    public void saveDetailState(Bundle args) {
        // Goes to SingleVideoPlayActivity with the presenter's Bundle.
        openActivity(SingleVideoPlayActivity.class, args);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (2007 == requestCode) {
            if (RESULT_OK == resultCode) {
                //显示一个通知栏提示
                ScreenShareNotifier.showNotification(WHApp.getInstance(), false, false);
                showToast(getString(R.string.pt_room_share_start));
                try {
                    // The foreground flag is cleared before leaving so the app treats itself as
                    // backgrounded once the home screen appears.
                    WHApp.getInstance().setInForeground(false);

                    //回到桌面
                    Intent intent = new Intent(Intent.ACTION_MAIN);
                    intent.addCategory(Intent.CATEGORY_HOME);
                    // Any failure while leaving is printed and logged, and execution still reaches
                    // onCaptureResult below.
                    this.startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                    LogUtil.error(className, e.getMessage());
                }
            }
            // Runs for every result code under 2007, including cancellation.
            ConfManager.getInstance().onCaptureResult(resultCode, data);
        }
    }

    @OnClick(R.id.rl_title_left)
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.rl_title_left:
                finish();
                break;
            // Only the left title area is bound, so this branch does nothing.
            default:
        }
    }

    @Override
    protected void injectDependencies() {
        getComponent().inject(this);
    }

    @Override
    protected void initViews() {
        super.initViews();
        // Three columns per row.
        mRvAttendeeDetails.setLayoutManager(new GridLayoutManager(this, 3));
        // Spacing is 5 dp converted to pixels for this screen's density, drawn in the main
        // background colour.
        mRvAttendeeDetails.addItemDecoration(new RecycleGridDivider(DensityUtils.dpToPx(this, 5.0F), ContextCompat.getColor(this, R.color.common_base_main_bg), true, false));
    }
}
