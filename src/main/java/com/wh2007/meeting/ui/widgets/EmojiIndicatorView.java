/*
 * Shows a row of small dots that marks a page position. setCount rebuilds one fixed-size View per
 * page and styles the first as selected; updateSelection then swaps the selected and normal
 * backgrounds between two indices. Dot size and gap are converted from dp to pixels once, in the
 * constructor. setCount must run before updateSelection, because it creates the dot list that
 * updateSelection reads.
 */
package com.wh2007.meeting.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.wh2007.cloudworld.R;
import com.wh2007.open.util.DensityUtils;

import java.util.ArrayList;

/**
 * <p>desc  ：点点显示
 */
public class EmojiIndicatorView extends LinearLayout {
    /**
     * Dot diameter and spacing in dp; the three-argument constructor converts them to pixels and
     * stores them in dotSize and dotMargin.
     */
    private int dotSizeDp = 6;// dp
    private int dotMarginDp = 15;
    private int dotSize;
    private int dotMargin;
    private Context context;
    private ArrayList<View> dotViews;

    public EmojiIndicatorView(Context context) {
        this(context, null);
    }

    public void setCount(int count) {
        // Replaces both the list and all children, so a second call with a new count discards the
        // old dots; a count of zero leaves the row empty.
        dotViews = new ArrayList<>();
        removeAllViews();

        for (int i = 0; i < count; i++) {
            View dotView = new View(context);

            LayoutParams params = new LayoutParams(dotSize, dotSize);
            // Only dots after the first get a left margin, so the gaps sit between dots rather
            // than before the row.
            if (i != 0) {
                params.leftMargin = dotMargin;
            }
            dotView.setLayoutParams(params);

            if (i == 0) {
                dotView.setBackgroundResource(R.drawable.shape_chat_point_select);
            } else {
                dotView.setBackgroundResource(R.drawable.shape_chat_point_nomal);
            }

            dotViews.add(dotView);
            addView(dotView);
        }
    }

    public EmojiIndicatorView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EmojiIndicatorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        dotSize = DensityUtils.dpToPx(context, dotSizeDp);
        dotMargin = DensityUtils.dpToPx(context, dotMarginDp);
    }

    /**
     * 更新选中项
     */
    public void updateSelection(int oldSelected, int newSelected) {
        // A negative index, or two equal ones, resets both to 0, so the two lookups below use the
        // first dot; an index past the last dot still throws from the list.
        if (oldSelected < 0 || newSelected < 0 || newSelected == oldSelected) {
            oldSelected = 0;
            newSelected = 0;
        }

        View oldSelectedView = dotViews.get(oldSelected);
        View newSelectedView = dotViews.get(newSelected);

        newSelectedView.setBackgroundResource(R.drawable.shape_chat_point_select);
        oldSelectedView.setBackgroundResource(R.drawable.shape_chat_point_nomal);
    }
}
