/*
 * Lists users waiting to join the room. Each row shows a name and agree and reject buttons, and a
 * click is forwarded to the base adapter's customClickListener. The list is untyped, and its items
 * are cast to WaitJoinUser when a row is bound.
 */
package com.wh2007.meeting.ui.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.wh2007.cloudworld.R;
import com.wh2007.common.ui.BaseListAdapter;
import com.wh2007.meeting.model.WaitJoinUser;

import java.util.List;

/**
 * 等待审核消息适配器
 */

public class WaitJoinRoomAdapter extends BaseListAdapter {

    public WaitJoinRoomAdapter(Context context, List data) {
        super(context, data);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        WaitJoinViewHolder holder;
        if (convertView == null) {
            holder = new WaitJoinViewHolder();

            convertView = inflater.inflate(R.layout.item_more_wait_join_room_lv, null);
            holder.nameText = convertView.findViewById(R.id.tv_name);
            holder.agreeText = convertView.findViewById(R.id.tv_agree);
            holder.rejectText = convertView.findViewById(R.id.tv_reject);
            convertView.setTag(holder);
        } else {
            holder = (WaitJoinViewHolder) convertView.getTag();
        }

        // Every item in the list must be a WaitJoinUser, or this cast throws.
        final WaitJoinUser user = (WaitJoinUser) data.get(position);

        holder.nameText.setText(user.getName());

        // New click listeners are set on every bind, so a recycled row acts on its current user.
        // The user is put in the clicked view's tag for the receiver, which can tell agree from
        // reject by the view it gets. customClickListener is called with no null check, so it has
        // to be set before a row is tapped.
        holder.agreeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setTag(user);
                customClickListener.onCustomClick(v, position);
            }
        });

        holder.rejectText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setTag(user);
                customClickListener.onCustomClick(v, position);
            }
        });
        return convertView;
    }

    /**
     * Caches the name, agree and reject views of one row in the row's tag.
     */
    private static class WaitJoinViewHolder {
        TextView nameText;
        TextView agreeText;
        TextView rejectText;
    }
}
