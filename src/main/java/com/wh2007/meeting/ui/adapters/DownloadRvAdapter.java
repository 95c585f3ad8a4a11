/*
 * Shows file downloads as one list of two groups, each led by a divider row whose label carries a
 * count. updateLists rebuilds the whole list from the two source lists. getItemViewType marks rows
 * with state -1 as dividers and all others as file rows, and getLayoutRes maps those types to
 * layouts. bindViewHolder fills file rows with name, uploader, size, progress and state icon, and
 * routes taps on the state and delete icons to ChildClickHandler.
 */
package com.wh2007.meeting.ui.adapters;

import android.content.Context;
import android.view.View;
import android.widget.ProgressBar;

import com.wh2007.cloudworld.R;
import com.wh2007.common.audio.FileFormatter;
import com.wh2007.common.ui.BaseRvAdapter;
import com.wh2007.meeting.model.FileShareViewItem;

import java.util.ArrayList;
import java.util.List;

/**
 * 下载文件适配器
 */

public class DownloadRvAdapter extends BaseRvAdapter<FileShareViewItem> {

    public DownloadRvAdapter(Context context, int emptyPlaceholderMode) {
        super(context, emptyPlaceholderMode);
    }

    @Override
    public int getLayoutRes(int position) {
        // -1, 1 and 3 are the values getItemViewType returns. For -1 the placeholder layout is
        // used when it is set; when it is 0 the code falls through to the file row layout.
        if (position == -1) {
            if (emptyPlaceholderMode != 0) {
                return emptyPlaceholderMode;
            }
        } else if (position == 1) {
            return R.layout.item_file_share_rv;
        } else if (position == 3) {
            return R.layout.item_divider_rv;
        }
        return R.layout.item_file_share_rv;
    }

    @Override
    public void bindViewHolder(BaseRvHolder viewHolder, final int position) {
        FileShareViewItem item = getItems().get(position);
        if (item == null) {
            return;
        }
        // Only -1 and 5 to 8 are drawn; any other state leaves the recycled row as it was.
        switch (item.getDownloadState()) {
            case -1:
                // 分组标签
                viewHolder.setText2(R.id.tv_divider, item.dividerText);
                break;
            case 5:
            case 6:
            case 7:
            case 8:
                viewHolder.setText2(R.id.tv_file_name, item.getRealName());
                viewHolder.setText2(R.id.tv_nickname, context.getString(R.string.xml_act_file_share_uploader) + item.getNickName());
                ProgressBar pb = viewHolder.findViewById(R.id.pb);

                String percentStr = "";
                double d;
                long downloadedSize = item.getDownloadSize();
                long fileSize = item.getFileSize();
                // fileSize * 1.0 makes the division floating point, so a zero size gives NaN or
                // Infinity instead of throwing. Both fail the range check below, which sets
                // progress to 0. Example: 250 of 1000 bytes gives d = 0.25, a percent suffix and
                // progress 25. A d of exactly 0 or 1 shows no suffix.
                d = (double) downloadedSize / (fileSize * 1.0);
                if (0 < d && d < 1.0) {
                    percentStr = "-(" + FileFormatter.formatPercent(downloadedSize, fileSize) + "%)";
                    pb.setProgress((int) ((double) downloadedSize / fileSize * 100));
                } else {
                    pb.setProgress(0);
                }
                // Gray is set on each bind because the failed branch below paints the same view
                // red, and a recycled row would otherwise keep that color.
                viewHolder.getTextView(R.id.tv_file_size).setTextColor(context.getResources().getColor(R.color.common_base_gray));
                viewHolder.setText2(R.id.tv_file_size, FileFormatter.formatFileSize(item.getFileSize(), true) + percentStr);
                // 8 hides the state icon and removes its click. 6 shows a pause icon and 7 a start
                // icon, both clickable. 5 falls to the last branch, which shows the failure text
                // in red.
                if (item.getDownloadState() == 8) {
                    viewHolder.getImageView(R.id.iv_state).setVisibility(View.INVISIBLE);
                    viewHolder.getImageView(R.id.iv_state).setOnClickListener(null);
                } else if (item.getDownloadState() == 6 || item.getDownloadState() == 7) {
                    viewHolder.getImageView(R.id.iv_state).setVisibility(View.VISIBLE);
                    viewHolder.getImageView(R.id.iv_state).setOnClickListener(new ChildClickHandler(item, position));
                    switch (item.getDownloadState()) {
                        case 6:
                            viewHolder.getImageView(R.id.iv_state).setImageResource(R.drawable.ic_file_pause);
                            break;
                        case 7:
                            viewHolder.getImageView(R.id.iv_state).setImageResource(R.drawable.ic_file_start);
                            break;
                        default:
                            break;
                    }
                } else {
                    viewHolder.getTextView(R.id.tv_file_size).setTextColor(context.getResources().getColor(R.color.common_base_red));
                    viewHolder.setText2(R.id.tv_file_size, context.getString(R.string.xml_act_file_share_download_failed));
                    viewHolder.getImageView(R.id.iv_state).setVisibility(View.INVISIBLE);
                    viewHolder.getImageView(R.id.iv_state).setOnClickListener(null);
                }
                // The delete icon is shown and clickable for every state from 5 to 8.
                viewHolder.getImageView(R.id.iv_delete).setVisibility(View.VISIBLE);
                viewHolder.getImageView(R.id.iv_delete).setOnClickListener(new ChildClickHandler(item, position));
                break;
            default:
                break;
        }
    }

    @Override
    public final int getItemViewType(int position) {
        // An empty list yields -1, which getLayoutRes maps to the placeholder layout.
        if (getItems().size() == 0) {
            return -1;
        }
        int state = getItems().get(position).getDownloadState();
        int viewType;
        if (state == -1) {
            //标签
            viewType = 3;
        } else {
            //下载条目
            viewType = 1;
        }
        return viewType;
    }

    public void updateLists(List<FileShareViewItem> dataNormal, List<FileShareViewItem> dataDown) {
        //重新组合List
        List<FileShareViewItem> newList = new ArrayList<>();
        // A null or empty group gets no header. Example: three items in dataNormal and none in
        // dataDown give four rows: a header whose label ends in "(3)", then the three items.
        if (null != dataNormal && !dataNormal.isEmpty()) {
            newList.add(new FileShareViewItem(-1, context.getString(R.string.act_file_share_donload_downloading) + "(" + dataNormal.size() + ")", false));
            //加进列表
            newList.addAll(dataNormal);
        }
        if (null != dataDown && !dataDown.isEmpty()) {
            newList.add(new FileShareViewItem(-1, context.getString(R.string.act_file_share_download_downloaded) + "(" + dataDown.size() + ")", false));
            newList.addAll(dataDown);
        }
        //更新列表
        clearItems();
        addItems(newList);
    }


}
