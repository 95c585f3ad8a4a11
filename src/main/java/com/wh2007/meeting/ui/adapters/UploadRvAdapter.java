/*
 * Shows the shared-file list, split into an "uploading" and an "uploaded" section, each with its
 * own divider row. refreshData builds the flat list, where each divider is a FileShareViewItem
 * with upload state -1, and replaces the adapter's items with it. getItemViewType maps each row to
 * a layout: -1 for an empty list, 3 for a divider, and 1 for a file. bindViewHolder fills file
 * rows from the upload state, the sizes and whether the file is your own.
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
 * 文件上传Adapter
 */

public class UploadRvAdapter extends BaseRvAdapter<FileShareViewItem> {
    public UploadRvAdapter(Context context, int type) {
        super(context, type);
    }

    @Override
    public int getLayoutRes(int viewType) {
        switch (viewType) {
            case -1:
                // View type -1 is the empty-list case: a nonzero emptyPlaceholderMode is used as
                // the layout resource, and 0 falls back to the normal file row.
                return 0 == emptyPlaceholderMode ? R.layout.item_file_share_rv : emptyPlaceholderMode;
            case 1:
                return R.layout.item_file_share_rv;
            case 3:
                return R.layout.item_divider_rv;
            default:
                return R.layout.item_file_share_rv;
        }
    }

    @Override
    public void bindViewHolder(BaseRvHolder holder, int position) {

        FileShareViewItem item = getItems().get(position);
        if (item == null) {
            return;
        }

        // Upload states 0 to 3 are file rows and -1 is a divider; any other value leaves the row
        // unbound.
        switch (item.getUploadState()) {
            case 0:
            case 1:
            case 2:
            case 3:
                holder.setText2(R.id.tv_file_name, item.getRealName());
                holder.setText2(R.id.tv_nickname, context.getString(R.string.xml_act_file_share_uploader) + item.getNickName());
                ProgressBar pb = holder.findViewById(R.id.pb);
                long uploadSize = item.getUploadSize();
                long fileSize = item.getFileSize();

                String fileTip = "";
                // The percent and the bar are shown only while the ratio is strictly between 0 and
                // 1. Example: 25 of 100 bytes gives 0.25, so the bar shows 25. A file size of 0
                // makes the double division Infinity or NaN, both fail the check, and the bar is
                // set to 0.
                if (0 < uploadSize * 1.0 / fileSize && uploadSize * 1.0 / fileSize < 1) {
                    String percent = FileFormatter.formatPercent(uploadSize, fileSize);
                    fileTip = "-(" + percent + "%)";
                    pb.setProgress((int) (uploadSize * 1.0 / fileSize * 100));
                } else {
                    pb.setProgress(0);
                }
                // The size text is set back to gray on every bind, because a recycled row may
                // still be red from a failed upload.
                holder.getTextView(R.id.tv_file_size).setTextColor(
                        context.getResources().getColor(R.color.common_base_gray));
                holder.setText2(R.id.tv_file_size,
                        FileFormatter.formatFileSize(item.getFileSize(), true) + fileTip);
                // For your own files, state 3 hides the state icon; state 1 shows a pause icon and
                // state 2 a start icon, both clickable; state 0 shows the failed text in red. The
                // delete icon is shown for every one of your own files.
                if (item.isSelfFile()) {
                    if (item.getUploadState() == 3) {
                        holder.getImageView(R.id.iv_state).setVisibility(View.INVISIBLE);
                        holder.getImageView(R.id.iv_state).setOnClickListener(null);
                    } else {
                        if (item.getUploadState() == 1 ||
                                item.getUploadState() == 2) {
                            holder.getImageView(R.id.iv_state).setVisibility(View.VISIBLE);
                            holder.getImageView(R.id.iv_state).setOnClickListener(
                                    new ChildClickHandler(item, position));
                            switch (item.getUploadState()) {
                                case 1:
                                    holder.getImageView(R.id.iv_state).setImageResource(R.drawable.ic_file_pause);
                                    break;
                                case 2:
                                    holder.getImageView(R.id.iv_state).setImageResource(R.drawable.ic_file_start);
                                    break;
                            }
                        } else {
                            holder.getTextView(R.id.tv_file_size).setTextColor(
                                    context.getResources().getColor(R.color.common_base_red));
                            holder.setText2(R.id.tv_file_size,
                                    context.getString(R.string.xml_act_file_share_upload_failed));
                            holder.getImageView(R.id.iv_state).setVisibility(View.INVISIBLE);
                            holder.getImageView(R.id.iv_state).setOnClickListener(null);
                        }
                    }
                    holder.getImageView(R.id.iv_delete).setVisibility(View.VISIBLE);
                    holder.getImageView(R.id.iv_delete).setOnClickListener(
                            new ChildClickHandler(item, position));
                } else {
                    holder.getImageView(R.id.iv_state).setVisibility(View.INVISIBLE);
                    holder.getImageView(R.id.iv_state).setOnClickListener(null);
                    holder.getImageView(R.id.iv_delete).setVisibility(View.INVISIBLE);
                    holder.getImageView(R.id.iv_delete).setOnClickListener(null);
                }
                break;
            case -1:
                holder.setText2(R.id.tv_divider, item.dividerText);
                break;
            default:
                break;
        }
    }

    @Override
    public final int getItemViewType(int position) {
        // An empty list reports -1 so getLayoutRes can pick the placeholder; dividers (state -1)
        // report 3 and file rows report 1.
        if (getItems().size() == 0) {
            return -1;
        } else if (getItems().get(position).getUploadState() == -1) {
            return 3;
        } else
            return 1;
    }

    public void refreshData(List<FileShareViewItem> uploadingData,
                            List<FileShareViewItem> uploadedData) {
        ArrayList<FileShareViewItem> list = new ArrayList<>();
        // A section, with its header showing how many items it has, is added only when its list is
        // non-null and non-empty, so the result can be empty.
        if (uploadingData != null && !uploadingData.isEmpty()) {
            list.add(new FileShareViewItem(-1,
                    context.getString(R.string.act_file_share_upload_uploading) + "(" + uploadingData.size() + ")", true));
            list.addAll(uploadingData);
        }
        if (uploadedData != null && !uploadedData.isEmpty()) {
            list.add(new FileShareViewItem(-1,
                    context.getString(R.string.act_file_share_upload_uploaded) + "(" + uploadedData.size() + ")", true));
            list.addAll(uploadedData);
        }

        // The whole item list is replaced, not merged.
        clearItems();
        addItems(list);
    }

}
