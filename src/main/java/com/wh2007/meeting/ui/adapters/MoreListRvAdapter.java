/*
 * Binds settings rows for a RecyclerView, all from one layout, where the row type picks the
 * control shown on the right. Type 1 shows a switch, type 3 shows a seek bar with a value label,
 * and any other type shows a value text. The switch never changes its own state: a toggle is
 * undone at once and passed to the OnItemCheckListener, so the data decides what is shown. Seek
 * bar changes are reported only when the user lets go, through the OnSeekBarStopListener.
 */
package com.wh2007.meeting.ui.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.wh2007.cloudworld.R;
import com.wh2007.common.ui.BaseRvAdapter;
import com.wh2007.meeting.model.MoreItem;

/**
 * MoreItem适配器
 */

public class MoreListRvAdapter extends BaseRvAdapter<MoreItem> {

    /**
     * Set through setOnItemCheckListener; told when a type 1 row's switch is toggled.
     */
    private OnItemCheckListener checkedListener;
    /**
     * Told when the user lets go of a type 3 row's seek bar; it gets the value with the 30 offset
     * added back.
     */
    private OnSeekBarStopListener seekListener;

    public MoreListRvAdapter(Context context) {
        super(context);
    }

    @Override
    public int getLayoutRes(int viewType) {
        return R.layout.item_more_rv;
    }

    @Override
    public void bindViewHolder(final BaseRvHolder holder, final int position) {
        View rlAdministrators = holder.findViewById(R.id.rl_administrators);
        ImageView ivIcon = holder.findViewById(R.id.iv_icon);
        TextView tvKey = holder.findViewById(R.id.tv_key);
        TextView tvValue = holder.findViewById(R.id.tv_value);
        ImageView ivRightIcon = holder.findViewById(R.id.iv_right_icon);
        final Switch sw = holder.findViewById(R.id.sw);
        View vTopLien = holder.findViewById(R.id.v_topline);
        View vBaseLien = holder.findViewById(R.id.v_baseline);
        ProgressBar progressBar = holder.findViewById(R.id.progress_bar);

        final SeekBar sb = holder.findViewById(R.id.sb_voice);
        final TextView tvSbContent = holder.findViewById(R.id.tv_sb_content);

        final MoreItem item = getItems().get(position);

        sb.getThumb().setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_ATOP);
        sb.getProgressDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);


        // An icon id of 0 hides the icon as INVISIBLE, so the key text stays in the same place in
        // every row.
        if (item.getIconId() != 0) {
            ivIcon.setVisibility(View.VISIBLE);
            ivIcon.setImageResource(item.getIconId());
        } else {
            ivIcon.setVisibility(View.INVISIBLE);
        }

        // Right icon rule: a positive id shows it, 0 leaves its space empty (INVISIBLE), and a
        // negative id removes it from the layout (GONE).
        if (item.getRightIconId() > 0) {
            ivRightIcon.setVisibility(View.VISIBLE);
            ivRightIcon.setImageResource(item.getRightIconId());
        } else if (item.getRightIconId() == 0) {
            ivRightIcon.setVisibility(View.INVISIBLE);
        } else {
            ivRightIcon.setVisibility(View.GONE);
        }

        // A progress of -1 hides the progress bar; any other value is shown as is.
        if (item.getProgress() != -1) {
            progressBar.setVisibility(View.VISIBLE);
            progressBar.setProgress(item.getProgress());
        } else {
            progressBar.setVisibility(View.GONE);
        }


        tvKey.setText(item.getKey());

        if (item.getTextColorID() != 0) {
            tvValue.setTextColor(context.getResources().getColor(item.getTextColorID()));
        }

        tvValue.setText(item.getValue());

        // The item supplies View visibility constants, which are passed to the top and bottom
        // divider lines unchanged.
        vTopLien.setVisibility(item.getNeedMarginTop());
        vBaseLien.setVisibility(item.getNeedButtonLine());
        switch (item.getType()) {
            case 1:
                sw.setVisibility(View.VISIBLE);
                sb.setVisibility(View.GONE);
                tvSbContent.setVisibility(View.GONE);
                ivRightIcon.setVisibility(View.GONE);
                tvValue.setVisibility(View.GONE);
                // The old listener is removed before setChecked, so loading the stored state does
                // not fire a listener left from the row's last binding.
                sw.setOnCheckedChangeListener(null);
                sw.setChecked(item.isIsOpen());
                rlAdministrators.setBackgroundResource(R.drawable.shape_item_black_bg_no);
                break;
            case 3:
                // 进度条的值比实际数值少30
                sb.setProgress(Integer.parseInt(item.getValue()) - 30);
                tvSbContent.setText(item.getValue() + "/100");

                sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        tvSbContent.setText(progress + 30 + "/100");
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        if (seekListener != null) {
                            seekListener.onSeekBarStopped(holder, position, seekBar.getProgress() + 30);
                        }
                    }
                });
                sb.setVisibility(View.VISIBLE);
                tvSbContent.setVisibility(View.VISIBLE);
                sw.setVisibility(View.GONE);
                ivRightIcon.setVisibility(View.GONE);
                tvValue.setVisibility(View.GONE);
                break;
            default:
                rlAdministrators.setBackgroundResource(R.drawable.selector_more_item_bg);
                tvValue.setVisibility(View.VISIBLE);
                sw.setVisibility(View.GONE);
                sb.setVisibility(View.GONE);
                tvSbContent.setVisibility(View.GONE);
                break;
        }

        // When the user flips the switch, the listener sets it back to the stored state. That
        // setChecked calls the listener again, but the states now match, so the early return ends
        // the second call and the listener is told only once.
        sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (sw.isChecked() == item.isIsOpen()) {
                    return;
                }
                // 开关状态由数据决定，恢复原状态后交给监听器处理
                sw.setChecked(item.isIsOpen());
                if (checkedListener != null) {
                    checkedListener.onItemChecked(holder, position);
                }

            }
        });

        // The bottom spacer is shown only under the last row.
        holder.findViewById(R.id.v_bottom).setVisibility(position != getItems().size() - 1 ? View.GONE : View.VISIBLE);
    }

    public void setOnItemCheckListener(OnItemCheckListener listener) {
        this.checkedListener = listener;
    }

    public void setOnSeekBarStopListener(OnSeekBarStopListener listener) {
        this.seekListener = listener;
    }

    public interface OnItemCheckListener {
        void onItemChecked(BaseRvHolder holder, int position);
    }

    public interface OnSeekBarStopListener {
        void onSeekBarStopped(BaseRvHolder holder, int position, int progress);
    }
}
