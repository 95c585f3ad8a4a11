/*
 * Binds each ChatVideoItem's name into the tv_name view of its row.
 */
package com.wh2007.meeting.ui.adapters;

import android.widget.TextView;

import com.wh2007.cloudworld.R;
import com.wh2007.common.ui.BaseRvAdapter;
import com.wh2007.meeting.model.ChatVideoItem;

/**
 * 聊天视频图标适配器
 */

public class ChatVideoRvAdapter extends BaseRvAdapter<ChatVideoItem> {

    @Override
    public int getLayoutRes(int position) {
        return R.layout.item_chat_emotion_viceo_rv;
    }

    @Override
    public void bindViewHolder(BaseRvHolder viewHolder, int position) {
        TextView tvName = viewHolder.findViewById(R.id.tv_name);
        ChatVideoItem videoItem = getItems().get(position);
        tvName.setText(videoItem.getName());
    }

    /**
     * Protected, so only subclasses and this package can create one; it hands the base adapter a
     * null context.
     */
    protected ChatVideoRvAdapter() {
        super(null);
    }
}
