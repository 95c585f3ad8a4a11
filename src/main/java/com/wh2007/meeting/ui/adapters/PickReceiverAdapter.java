/*
 * Lists users to choose as the receiver of a message, and gives the row whose ID equals selectedId
 * a highlighted background. updateData swaps in a new list and selection together and redraws the
 * list.
 */
package com.wh2007.meeting.ui.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.wh2007.cloudworld.R;
import com.wh2007.common.ui.BaseListAdapter;
import app.config.UserInfo;

import java.util.List;

/**
 * 选择消息接收者
 */

public class PickReceiverAdapter extends BaseListAdapter<UserInfo> {

    /**
     * ID of the highlighted user; -1 is the starting value, and no row is highlighted unless a
     * user's ID equals it.
     */
    private long selectedId = -1;

    public PickReceiverAdapter(Context context, List<UserInfo> data, long selectedId) {
        super(context, data);
        this.selectedId = selectedId;
    }

    /**
     * The list is replaced as given, not copied, before the views are told the data changed.
     */
    public void updateData(List<UserInfo> data, long selectedId){
        this.data=data;
        this.selectedId = selectedId;
        notifyDataSetChanged();
    }

    public long getSelectedId() {
        return selectedId;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        PickReceiverViewHolder holder;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_pick_receiver_lv, parent, false);

            holder = new PickReceiverViewHolder();
            holder.nameText = convertView.findViewById(R.id.tv_content);
            convertView.setTag(holder);
        } else {
            holder = (PickReceiverViewHolder) convertView.getTag();
        }

        UserInfo item= data.get(position);
        // Both backgrounds are set on every bind, so a recycled row never keeps the highlight of a
        // user it showed before.
        if (selectedId==item.getID()){
            holder.nameText.setBackgroundResource(R.drawable.shape_more_select_true);
        } else{
            holder.nameText.setBackgroundResource(R.drawable.shape_more_select_false);
        }
        holder.nameText.setText(((UserInfo) getItem(position)).getNickName());

        return convertView;
    }

    private class PickReceiverViewHolder {
        TextView nameText;
    }
}
