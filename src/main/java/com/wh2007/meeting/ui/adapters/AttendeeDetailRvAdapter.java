/*
 * Binds each AttendeeDetail row to an icon and a text line. bindViewHolder first stops any running
 * animation on the icon. It handles states 7 and 8 itself and passes every other item's sub-state
 * to updateAttendeeState, which picks the icon and may replace the name with a fixed message. A
 * single blinking AlphaAnimation, built in the constructor and owned by the adapter, is the only
 * animation any row starts.
 */
package com.wh2007.meeting.ui.adapters;

import android.content.Context;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.wh2007.cloudworld.R;
import com.wh2007.common.ui.BaseRvAdapter;
import com.wh2007.meeting.contract.AttendeeDetailContract;
import com.wh2007.meeting.model.AttendeeDetail;
import com.wh2007.open.AppContext;

/**
 * 与会人员详情适配器
 */

public class AttendeeDetailRvAdapter extends BaseRvAdapter<AttendeeDetail> implements AttendeeDetailContract {

    /**
     * One instance is shared by all rows, and every row that needs the blink is started with this
     * same object.
     */
    private AlphaAnimation blinkAnimation;

    public AttendeeDetailRvAdapter(Context context) {
        super(context);

        // Fades from fully opaque to fully clear in 500 ms. With REVERSE and INFINITE repeats it
        // fades back again, so one out-and-in cycle takes 1000 ms and never ends on its own.
        blinkAnimation = new AlphaAnimation(1.0f, 0.0f);
        blinkAnimation.setDuration(500);
        blinkAnimation.setInterpolator(new LinearInterpolator());
        blinkAnimation.setRepeatCount(Animation.INFINITE);
        blinkAnimation.setRepeatMode(Animation.REVERSE);
    }

    @Override
    public int getLayoutRes(int position) {
        return R.layout.item_attendee_details_rv;
    }

    @Override
    public void bindViewHolder(BaseRvHolder viewHolder, int position) {
        ImageView ivImg = viewHolder.findViewById(R.id.iv_img);
        TextView tvName = viewHolder.findViewById(R.id.tv_name);

        // The name is written before the state checks so that the later branches can overwrite it
        // with a status message.
        AttendeeDetail attendeeDetail = getItems().get(position);
        tvName.setText(attendeeDetail.getName());
        // Cleared on every bind because a recycled view may still be blinking from the row it
        // showed before; only sub-state 205 starts it again.
        ivImg.clearAnimation();

        // State 7 only swaps the icon and keeps the name.
        if (attendeeDetail.getState() == 7) {
            ivImg.setImageResource(R.drawable.ic_pick_out);
        } else if (attendeeDetail.getState() == 8) {
            // In state 8 the name is replaced by a mute message. Muted gives the gray voice icon
            // and not muted gives the red one.
            if (attendeeDetail.isMuted()) {
                ivImg.setImageResource(R.drawable.ic_voice_gray);
                tvName.setText(AppContext.getString(R.string.pt_chat_details_mute_up));

            } else {
                ivImg.setImageResource(R.drawable.ic_voice_red);
                tvName.setText(AppContext.getString(R.string.pt_chat_details_mute_cancel));
            }
        } else {
            // Here the item's sub-state, not its state, drives the icon; the state and the
            // sub-value are passed but not read.
            updateAttendeeState(attendeeDetail.getState(), ivImg, attendeeDetail.isTalking(), attendeeDetail.getSubState(), attendeeDetail.getSubValue(), blinkAnimation, tvName);
        }
    }

    /**
     * 更新与会人员状态
     * @param iconIdentity 条目状态(未使用)
     * @param v 控件
     * @param isTalking 为 true 时显示本人文案，否则显示他人文案
     * @param micBehavior 图标状态(身份、视频、开麦、共享)
     * @param openSpeakerState 附加值(未使用)
     * @param animation 动画对象
     * @param nameView 名字控件
     */
    private void updateAttendeeState(int iconIdentity, ImageView v, boolean isTalking, short micBehavior, int openSpeakerState, AlphaAnimation animation, TextView nameView) {
        if (v == null) {
            return;
        }

        // Codes fall in groups of hundreds: 1–4 identity, 1xx video, 2xx microphone and 3xx
        // sharing. Any code not listed, such as 206, leaves both the icon and the text as they
        // are.
        switch (micBehavior) {
            case 1:
            case 2:
                v.setImageResource(R.drawable.ic_admin_red);
                break;
            case 3:
                v.setImageResource(R.drawable.ic_admin_wait_blue);
                break;
            case 4:
                v.setImageResource(R.drawable.ic_admin_blue);
                break;
            // 视频状态
            case 101:
            case 102:
                v.setImageResource(R.drawable.ic_videono_gray);
                break;
            case 103:
            case 104:
                v.setImageResource(R.drawable.ic_video_gray);
                break;

            // 开麦状态
            case 201:
            case 203:
                v.setImageResource(R.drawable.ic_voice_gray);
                if (isTalking) {
                    nameView.setText(AppContext.getString(R.string.pt_chat_details_mac_dowm));
                } else {
                    nameView.setText(AppContext.getString(R.string.pt_chat_details_mac_dowm_other));
                }
                break;
            case 202:
            case 204:
                v.setImageResource(R.drawable.ic_voice_red);
                if (isTalking) {
                    nameView.setText(AppContext.getString(R.string.pt_chat_details_mac_up));
                } else {
                    nameView.setText(AppContext.getString(R.string.pt_chat_details_mac_up_other));
                }
                break;
            // 205 is the only sub-state that starts the blink. It stops again when the row is
            // bound again with any other state.
            case 205:
                if (isTalking) {
                    nameView.setText(AppContext.getString(R.string.pt_chat_details_mac_cancel));
                } else {
                    nameView.setText(AppContext.getString(R.string.pt_chat_details_mac_cancel_other));
                }
                v.setImageResource(R.drawable.ic_wait_speak);
                v.startAnimation(animation);
                break;

            // 207 and 208 only swap the icon, so the name text stays as bound.
            case 207:
            case 208:
                v.setImageResource(R.drawable.ic_talk_disable);
                break;

            // 共享状态
            case 303:
            case 304:
                v.setImageResource(R.drawable.ic_share_red);
                if (isTalking) {
                    nameView.setText(AppContext.getString(R.string.pt_chat_details_share));
                } else {
                    nameView.setText(AppContext.getString(R.string.pt_chat_details_share_other));
                }
                break;
            case 305:
            case 306:
                v.setImageResource(R.drawable.ic_share_gray);
                // 305 and 306 use one message whoever the row belongs to, unlike the other sharing
                // and microphone codes, which choose wording by isTalking.
                nameView.setText(AppContext.getString(R.string.pt_chat_details_share_stop));
                break;

            default:
                break;
        }

    }
}
