/*
 * Shows the room's audio settings as a RecyclerView list whose adapter the presenter builds and
 * passes in through setMoreAdapter. To pick the audio route, the presenter calls showMoreItems,
 * which builds one bottom dialog with a wheel picker on first use and reuses it afterwards.
 * Confirming closes the dialog and passes the wheel's index to presenter.selectAudioMode.
 */
package com.wh2007.meeting.ui.activities;

import android.app.Dialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;

import butterknife.BindView;
import butterknife.OnClick;

import com.wh2007.cloudworld.R;
import com.wh2007.meeting.fileshare.view.MoreListView;
import com.wh2007.meeting.model.ModeItem;
import com.wh2007.meeting.presenter.MorePresenter2;
import com.wh2007.meeting.ui.adapters.MoreListRvAdapter;
import com.wh2007.meeting.ui.base.BaseMobileActivity;
import com.wh2007.meeting.ui.widgets.placeview.lib.WheelView;
import com.wh2007.meeting.ui.widgets.wheel.adapter.WheelAdapter;

import java.util.ArrayList;

/**
 * Audio settings of the room (extra bundle_key_audio_mode): the audio route, the mic and speaker
 * switches and the echo-cancellation level, driven by MorePresenter2.
 */
public class UpdateAudioActivity extends BaseMobileActivity<MorePresenter2> implements MoreListView {

    @BindView(R.id.rv_more)
    RecyclerView mRvMore;

    /**
     * Built on the first showMoreItems call and reused; pickerWheelView is set in the same step,
     * so the two are either both null or both set.
     */
    private Dialog pickerDialog;
    private WheelView pickerWheelView;

    public UpdateAudioActivity() {
        super(R.layout.activity_update_audio, R.color.common_base_color_dark, true);
    }

    @OnClick(R.id.rl_title_left)
    public void onClick(View v) {
        finish();
    }

    @Override
    protected void injectDependencies() {
        getComponent().inject(this);
    }

    @Override
    protected void initViews() {
        super.initViews();
        titleView.setText(getString(R.string.xml_more_audio_set));
        mRvMore.setLayoutManager(new LinearLayoutManager(this));
    }

    @Override
    public void setMoreAdapter(MoreListRvAdapter adapter) {
        mRvMore.setAdapter(adapter);
    }

    /**
     * Route picker. The presenter refills the route list on every call, so the wheel is given the
     * current list each time.
     */
    @Override
    public void showMoreItems(ArrayList<ModeItem> routes, int selectIndex) {
        if (pickerDialog == null) {
            pickerDialog = new Dialog(this, R.style.MoreDialogPopup);
            LinearLayout linearLayout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.dialog_more_picker, null);
            Window window = pickerDialog.getWindow();
            // Without a window the dialog cannot be placed, so it is dropped, nothing is shown
            // this time, and the next call tries to build it again.
            if (window == null) {
                pickerDialog = null;
                return;
            }
            window.setGravity(Gravity.BOTTOM);
            WindowManager.LayoutParams wmlp = window.getAttributes();
            // With bottom gravity, y counts upward from the bottom edge, so -20 shifts the dialog
            // 20 pixels down; it takes effect through setAttributes below.
            wmlp.y = -20;
            window.setWindowAnimations(R.style.MoreDialog);
            pickerWheelView = linearLayout.findViewById(R.id.wv_picker);
            Button confirmButton = linearLayout.findViewById(R.id.btn_enter);
            Button cancelButton = linearLayout.findViewById(R.id.btn_cancel);
            confirmButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The index is read before dismissing, from the wheel as filled by the latest
                    // showMoreItems call.
                    int index = pickerWheelView.getCurrentItem();
                    // Closed first: a route that could not be set reopens the picker.
                    pickerDialog.dismiss();
                    presenter.selectAudioMode(index);
                }
            });
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pickerDialog.dismiss();
                }
            });
            // The wheel is not cyclic, so scrolling stops at the first and the last route.
            pickerWheelView.setCyclic(false);
            pickerWheelView.setHide(false);
            window.setAttributes(wmlp);
            // Only the buttons close the dialog; outside taps are ignored, while the back key
            // still cancels it.
            pickerDialog.setCanceledOnTouchOutside(false);
            pickerDialog.setContentView(linearLayout);
        }
        // A new adapter is set on each call, and selectIndex places the wheel; for example, 1 with
        // three routes starts on the second route.
        pickerWheelView.setAdapter(new WheelAdapter<>(routes));
        pickerWheelView.setCurrentItem(selectIndex);
        pickerDialog.show();
    }
}
