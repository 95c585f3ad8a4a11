/*
 * Binds the room's toolbar buttons, each with an icon, a name and an unread count badge. Type -1
 * items hide the icon and name. A type 1 item whose select value is 2 makes its icon blink, using
 * one AlphaAnimation shared by the whole adapter. Any nonzero select value puts the icon and name
 * in the selected state.
 */
package com.wh2007.meeting.ui.adapters;

import android.content.Context;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.wh2007.cloudworld.R;
import com.wh2007.common.ui.BaseRvAdapter;
import com.wh2007.meeting.listener.OnRoomButtonClickListener;
import com.wh2007.meeting.model.RoomButtonItem;

/**
 * 房间按钮Item
 */

public class RoomButtonRvAdapter extends BaseRvAdapter<RoomButtonItem> implements OnRoomButtonClickListener {


    /**
     * A single animation object, created the first time it is needed and reused for all rows, so
     * it is cancelled and reset before each type 1 bind.
     */
    private Animation animation = null;

    public RoomButtonRvAdapter(Context context) {
        super(context);
    }

    @Override
    public int getLayoutRes(int viewType) {
        return R.layout.item_room_button_rv;
    }

    @Override
    public void bindViewHolder(BaseRvHolder holder, int position) {
        RoomButtonItem item = getItems().get(position);
        TextView tvName = holder.findViewById(R.id.tv_name);
        TextView tvMsgCount = holder.findViewById(R.id.tv_msg_count);
        ImageView ivIcon = holder.findViewById(R.id.iv_icon);

        ivIcon.setBackgroundResource(item.getIconBg());
        ivIcon.setImageResource(item.getIconId());

        tvName.setText(item.getName());
        if (item.getType() == -1) {
            ivIcon.setVisibility(View.GONE);
            tvName.setVisibility(View.GONE);
        } else {
            ivIcon.setVisibility(View.VISIBLE);
            tvName.setVisibility(View.VISIBLE);
        }

        // Any animation left on a recycled icon is cleared before the item decides whether to
        // blink.
        ivIcon.clearAnimation();
        if (item.getType() == 1) {
            cancelAnimation();
            if (item.getSelect() == 2) {
                if (animation == null) {
                    // The icon fades from fully shown to hidden over 500 ms and back again, and
                    // this repeats for as long as the row is bound, so one full blink takes a
                    // second.
                    animation = new AlphaAnimation(1, 0);// Change alpha from fully visible to invisible
                    animation.setDuration(500); // duration - half a second
                    animation.setInterpolator(new LinearInterpolator()); // do not alter animation rate
                    animation.setRepeatCount(Animation.INFINITE); // Repeat animation infinitely
                    animation.setRepeatMode(Animation.REVERSE); // Reverse animation at the end so the button will fade back in
                }

                ivIcon.startAnimation(animation);
            }
        }

        if (item.getMsgCount() != 0) {
            tvMsgCount.setVisibility(View.VISIBLE);
            // A count from 1 to 99 is shown as the number, 100 or more shows "99+", and 0 hides
            // the badge.
            if (item.getMsgCount() < 100) {
                tvMsgCount.setText(item.getMsgCount() + "");
            } else {
                tvMsgCount.setText("99+");
            }
        } else {
            tvMsgCount.setVisibility(View.GONE);
        }

        if (item.getSelect() != 0) {
            tvName.setSelected(true);
            ivIcon.setSelected(true);
        } else {
            tvName.setSelected(false);
            ivIcon.setSelected(false);
        }

    }


    /**
     * Does nothing if the animation was never made or has already ended.
     */
    private void cancelAnimation() {
        if (animation != null && !animation.hasEnded()) {
            animation.cancel();
            animation.reset();
        }
    }
}
