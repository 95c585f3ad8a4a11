/*
 * Shows meeting rooms from RoomInfo items as grid cards. bindViewHolder fills each card with the
 * room name, speaker/attendee ratio, lock state, expiry marker, end time and room mode. The date
 * formatter and the layout mode are fixed when the adapter is built.
 */
package com.wh2007.meeting.ui.adapters;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.wh2007.cloudworld.R;
import com.wh2007.common.ui.BaseRvAdapter;
import com.wh2007.meeting.app.WHApp;

import app.config.RoomInfo;

import com.wh2007.open.AppContext;

import java.text.SimpleDateFormat;

/**
 * 会议大厅列表适配器
 */
public class HallListRvAdapter extends BaseRvAdapter<RoomInfo> {

    private int layoutMode;

    private SimpleDateFormat dateFormat;


    public HallListRvAdapter(Context context, int layoutMode) {
        super(context);
        this.layoutMode = layoutMode;
        // Built once per adapter with the default locale and reused for every row.
        dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    }

    @Override
    public int getLayoutRes(int position) {
        int layout = 0;
        // Position is ignored, and modes 1 and 2 share one grid layout.
        switch (layoutMode) {
            case 1:
            case 2:
                layout = R.layout.item_hall_list_grid_black;
                break;
        }
        return layout;
    }

    @Override
    public void bindViewHolder(BaseRvHolder viewHolder, int position) {
        RoomInfo roomInfo = getItems().get(position);

        TextView tvName = viewHolder.findViewById(R.id.tv_name);
        TextView tvSize = viewHolder.findViewById(R.id.tv_size);
        TextView tvDate = viewHolder.findViewById(R.id.tv_date);
        TextView tvMode = viewHolder.findViewById(R.id.tv_metting_mode);
        TextView overdue = viewHolder.findViewById(R.id.tv_is_over_due);
        ImageView ivKey = viewHolder.findViewById(R.id.iv_key);

        tvName.setText(roomInfo.getURoomName());

        // Reset first because the view may be recycled; it is turned on below only when there are
        // more than 0 speakers.
        tvSize.setSelected(false);

        int speaks = roomInfo.getRoomMaxSpeakers();
        String ratio = speaks + "/" + roomInfo.getRoomMaxAttenders();

        // 文本过长时只显示speakers的值
        if (ratio.length() > 7) {
            tvSize.setText(String.valueOf(speaks));
        } else {
            tvSize.setText(ratio);
        }

        if (speaks > 0) {
            tvSize.setSelected(true);
        }

        // A lock value of 1 leaves the key unselected; any other value selects it.
        if (roomInfo.getRoomIsLocked() == 1) {
            ivKey.setSelected(false);
        } else {
            ivKey.setSelected(true);
        }

        long endTime = roomInfo.getRoomEndTime();

        if (roomInfo.getWbdPrivilege() == 1) {
            overdue.setVisibility(View.VISIBLE);
        } else {
            overdue.setVisibility(View.GONE);
        }

        // Times below RoomInfo.MAX_END_DATA are formatted as millisecond timestamps; larger ones
        // show the unlimited text.
        if (endTime < RoomInfo.MAX_END_DATA) {
            tvDate.setText(dateFormat.format(endTime));
        } else {
            tvDate.setText(WHApp.getInstance().getString(R.string.pt_hall_item_unlimited));
        }

        // Types 0 and 1 have their own labels; every other type shows the report label.
        if (roomInfo.getRoomType() == 0) {
            tvMode.setText(AppContext.getString(R.string.pt_hall_item_talk_free));
        } else if (roomInfo.getRoomType() == 1) {
            tvMode.setText(AppContext.getString(R.string.pt_hall_item_cen_manager));
        } else {
            tvMode.setText(AppContext.getString(R.string.pt_hall_item_cen_report));
        }

        viewHolder.findViewById(R.id.v_bottom);
    }
}
