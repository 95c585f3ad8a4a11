/*
 * Shows the meeting's attendees as UserInfo rows and keeps that list in step with incoming
 * updates. Callers feed changes through updateAttendee, removeAttendee and clearAttendees, which
 * edit the base adapter's item list in place. bindViewHolder then turns each user's identity,
 * audio, share and video codes into a type label and icons through setIconState. Taps on the chat,
 * voice, share and camera icons all go to one OnAttendeeClickListener, which tells them apart by
 * the view it receives.
 */
package com.wh2007.meeting.ui.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.wh2007.cloudworld.R;
import com.wh2007.common.ui.BaseRvAdapter;
import com.wh2007.meeting.app.WHApp;

import app.config.UserInfo;

import java.util.List;

/**
 * 与会人员适配器
 */

public class AttendeeRvAdapter extends BaseRvAdapter<UserInfo> {

    /**
     * May stay null. Every click handler checks it before calling, so with a null listener the
     * icons do nothing when tapped.
     */
    private OnAttendeeClickListener listener = null;

    public AttendeeRvAdapter(Context context, OnAttendeeClickListener listener) {
        super(context);
        this.listener = listener;
    }

    /**
     * 清空列表
     *
     * @return 是否成功
     */
    public boolean clearAttendees() {
        // Returns false only when the base list is null; otherwise the list object is emptied in
        // place and kept.
        if (getItems() != null) {
            getItems().clear();
            return true;
        }

        return false;
    }

    @Override
    public int getLayoutRes(int position) {
        return R.layout.item_attendee_list;
    }

    @Override
    public void bindViewHolder(final BaseRvHolder viewHolder, final int position) {
        viewHolder.findViewById(R.id.ll_attend_item);
        ImageView ivPortrait = viewHolder.findViewById(R.id.im_portrait);
        TextView tvName = viewHolder.findViewById(R.id.tv_attendeename);
        TextView tvType = viewHolder.findViewById(R.id.tv_attendeetype);
        ImageView ivVoice = viewHolder.findViewById(R.id.im_voice);
        ImageView ivChat = viewHolder.findViewById(R.id.im_chat);
        ImageView ivShare = viewHolder.findViewById(R.id.im_share);
        ImageView ivCamera = viewHolder.findViewById(R.id.im_camera);

        // The early return below comes after the view lookups, so a null item leaves every view
        // showing what it had before.
        UserInfo userInfo = getItems().get(position);

        if (userInfo == null) {
            return;
        }

        short iconIdentity = userInfo.getIconIdentity();

        // Codes 1 to 4 pick the type label; any other code leaves the label's previous text.
        switch (iconIdentity) {
            case 1:
                tvType.setText(WHApp.getInstance().getString(R.string.pt_chat_details_system_admin));
                break;
            case 2:
                tvType.setText(WHApp.getInstance().getString(R.string.pt_chat_details_admin));
                break;
            case 3:
                tvType.setText(WHApp.getInstance().getString(R.string.pt_chat_details_temporary_admin));
                break;
            case 4:
                tvType.setText(WHApp.getInstance().getString(R.string.pt_chat_details_participant));
                break;
            default:
                break;
        }

        // The portrait reuses the identity code, so codes 1–4 give it the admin icons from
        // setIconState.
        setIconState(ivPortrait, userInfo.getIconIdentity(), -1, null);
        setNameText(tvName, userInfo.getNickName());
        // 207 falls to the default branch of setIconState, so the chat icon keeps whatever image
        // it already has.
        setIconState(ivChat, (short) 207, -1, null);

        // 说话动画
        AlphaAnimation animation = new AlphaAnimation(1.0f, 0.0f);
        // A fresh animation is made for each bind, so one row's blink never touches another. It
        // is the same 500 ms reversing, endless blink.
        animation.setDuration(500);
        animation.setInterpolator(new LinearInterpolator());
        animation.setRepeatCount(Animation.INFINITE);
        animation.setRepeatMode(Animation.REVERSE);

        // Only the voice icon gets an animation, and it is started only when the audio code is
        // 205. The 510 passed as av is not read.
        setIconState(ivVoice, userInfo.getIconAudio(), 510, animation);

        setIconState(ivShare, userInfo.getIconShare(), -1, null);

        // A video code of zero or below sets the gray camera directly. Positive codes go through
        // setIconState, where only 102 and 104 change the image.
        if (userInfo.getIconVideo() > 0) {
            setIconState(ivCamera, userInfo.getIconVideo(), -1, null);
        } else {
            ivCamera.setImageResource(R.drawable.ic_video_gray);
        }

        // Each listener captures the position of this bind and passes the tapped view, so the
        // receiver can tell which icon was hit.
        ivChat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onAttendeeClick(v, position);
                }
            }
        });

        ivVoice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onAttendeeClick(v, position);
                }
            }
        });

        ivShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onAttendeeClick(v, position);
                }
            }
        });

        ivCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onAttendeeClick(v, position);
                }
            }
        });
    }

    @Override
    public BaseRvHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        BaseRvHolder viewHolder = super.onCreateViewHolder(viewGroup, i);
        return viewHolder;
    }

    /**
     * Uses the position as the id, so ids follow rows, not attendees.
     */
    @Override
    public long getItemId(int i) {
        return i;
    }

    /**
     * 更新与会人员
     *
     * @param userInfo 用户信息
     * @param isLocal  为 true 时新条目插入列表头部
     */
    public boolean updateAttendee(UserInfo userInfo, boolean isLocal) {
        // Example: with IDs [1, 2], an update for ID 2 replaces index 1 in place. A new ID 3 gives
        // [3, 1, 2] when isLocal is true and [1, 2, 3] otherwise. Only the first matching entry is
        // replaced. userInfo must not be null, since getID is called on it.
        List<UserInfo> attendees = items;
        if (null != attendees) {
            int i = 0;
            boolean found = false;
            // 判断是否已存在
            for (; i < attendees.size(); i++) {
                if (attendees.get(i).getID() == userInfo.getID()) {
                    // 已存在，更新
                    attendees.set(i, userInfo);
                    found = true;
                    break;
                }
            }

            if (!found) {
                if (isLocal) {
                    attendees.add(0, userInfo);
                } else {
                    attendees.add(userInfo);
                }
            }
            // True means the list existed, whether the user was replaced or added.
            return true;
        }
        return false;
    }

    /**
     * 移除与会人员
     *
     * @param id 人员ID
     */
    public boolean removeAttendee(long id) {
        List<UserInfo> attendee = items;

        int i = 0;
        if (null != attendee) {
            // 从列表中移除该人员
            for (; i < getItems().size(); i++) {
                if (getItems().get(i).getID() == id) {
                    getItems().remove(i);
                    break;
                }
            }
            // Returns true whenever the list exists, even if no entry had the ID; it returns false
            // only when the list is null.
            return true;
        }

        return false;
    }

    /**
     * 设置名字
     *
     * @param nameView 名字控件
     * @param nickName 昵称
     */
    private void setNameText(TextView nameView, String nickName) {
        if (nameView == null) {
            return;
        }

        // A null or empty nickname leaves the view's current text unchanged.
        if ((null != nickName) && !nickName.isEmpty()) {
            nameView.setText(nickName);
        }
    }

    /**
     * 设置图标状态
     *
     * @param v         图标控件
     * @param state     图标状态
     * @param av        未使用
     * @param animation 动画，可为空
     */
    private void setIconState(ImageView v, short state, int av, AlphaAnimation animation) {
        if (v == null) {
            return;
        }
        // The video, share and 208 cases only set the image. The microphone cases 201–205 also
        // manage selection and the blink: 202 and 204 clear the selected flag, 203 and 205 set it,
        // and 201 leaves it alone.
        switch (state) {
            case 1:
                v.setImageResource(R.drawable.ic_admin_red);
                break;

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
            case 102:
                v.setImageResource(R.drawable.ic_videono_gray);
                break;

            case 104:
                v.setImageResource(R.drawable.ic_video_gray);
                break;

            // 开麦状态
            case 201:
                // Cases 201–204 stop any blink left from an earlier 205 before setting the new
                // image.
                v.clearAnimation();
                v.setImageResource(R.drawable.ic_voice_newred);
                break;

            case 202:
                v.setSelected(false);
                v.clearAnimation();
                v.setImageResource(R.drawable.ic_avoice_gray_no);
                break;

            case 203:
                v.setSelected(true);
                v.clearAnimation();
                v.setImageResource(R.drawable.ic_voice_blue);
                break;

            case 204:
                v.setSelected(false);
                v.clearAnimation();
                v.setImageResource(R.drawable.ic_avoice_gray);
                break;

            // 205 is the only case that starts an animation.
            case 205:
                v.setSelected(true);
                v.setImageResource(R.drawable.ic_voice_wait);

                // Without a caller-supplied animation, a new blink with the same 500 ms reversing,
                // endless settings is built here.
                if (animation == null) {
                    // 说话动画
                    AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
                    anim.setDuration(500);
                    anim.setInterpolator(new LinearInterpolator());
                    anim.setRepeatCount(Animation.INFINITE);
                    anim.setRepeatMode(Animation.REVERSE);
                    v.startAnimation(anim);
                } else {
                    v.startAnimation(animation);
                }

                break;

            case 208:
                v.setImageResource(R.drawable.ic_talk_disable);
                break;

            // 共享状态
            case 304:
                v.setImageResource(R.drawable.ic_share_gray);
                break;

            case 305:
                v.setImageResource(R.drawable.ic_share_red);
                break;

            default:
                // 101、103、207 等状态不改变图标
                break;
        }
    }

    /**
     * 与会人员适配器监听器
     */
    public interface OnAttendeeClickListener {
        void onAttendeeClick(View v, int position);
    }
}
