/*
 * Item decoration that only reserves space and draws nothing. On a grid, every cell gets spacing
 * below it, and every cell outside the first column also gets rightSpacing on its right; any other
 * layout gets spacing below every item except the last. A cell's row and column are worked out
 * from its adapter position and the span count.
 */
package com.wh2007.meeting.ui.widgets;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;

/**
 * <p>desc  ：网格布局的分割线
 */
public class RecycleGridNormalDivider extends RecyclerView.ItemDecoration {
    private int spacing;
    //非第一列时的右边距
    private int rightSpacing;

    public RecycleGridNormalDivider(int spacing, int rightSpacing) {
        this.spacing = spacing;
        this.rightSpacing = rightSpacing;
    }

    /**
     * Returns -1 for layout managers that are not grids. The grid branch of getItemOffsets runs
     * only for GridLayoutManager, so -1 is never used there as a divisor.
     */
    private int getSpanCount2(RecyclerView parent) {
        // 列数
        int spanCount = -1;
        RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();
        if (layoutManager instanceof GridLayoutManager) {
            spanCount = ((GridLayoutManager) layoutManager).getSpanCount();
        } else if (layoutManager instanceof StaggeredGridLayoutManager) {
            spanCount = ((StaggeredGridLayoutManager) layoutManager)
                    .getSpanCount();
        }
        return spanCount;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);

        int pos = parent.getChildAdapterPosition(view);
        int spanCount = getSpanCount2(parent);  // 每行有多少个item
        // The total comes from the adapter rather than from the laid-out children, so the position
        // checks cover the whole list.
        int childCount = parent.getAdapter().getItemCount();  // item总数

        if (parent.getLayoutManager() instanceof GridLayoutManager) {
            if (isLastRow(parent, pos, spanCount, childCount)) {
                if (isFirstColumn(parent, pos, spanCount)) {
                    outRect.set(0, 0, 0, spacing);
                } else {
                    outRect.set(0, 0, rightSpacing, spacing);
                }
            } else if (isFirstColumn(parent, pos, spanCount)) {
                outRect.set(0, 0, 0, spacing);
            } else {
                outRect.set(0, 0, rightSpacing, spacing);
            }
        } else {
            // For linear or staggered layouts, the last adapter position gets no bottom gap.
            if (pos == childCount - 1) {
                outRect.set(0, 0, 0, 0);
            } else {
                outRect.set(0, 0, 0, spacing);
            }
        }
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();
        if (!(layoutManager instanceof GridLayoutManager)) {
            return;
        }
        int spanCount = ((GridLayoutManager) layoutManager).getSpanCount();
    }

    /**
     * Rounds the count down to full rows; positions past that lie in a partial last row. Example:
     * 10 items in 3 columns gives 9, so only position 9 counts; with 9 items none does.
     */
    private boolean isLastRow(RecyclerView parent, int pos, int spanCount, int childCount) {
        //根据itemPosition判断是否是属于最后一行
        if (parent.getLayoutManager() instanceof GridLayoutManager) {
            childCount = childCount - childCount % spanCount;
            if ((pos + 1) > childCount) {
                return true;
            }
        }
        return false;
    }

    /**
     * Positions 0, spanCount, 2*spanCount and so on are first-column cells.
     */
    private boolean isFirstColumn(RecyclerView parent, int pos, int spanCount) {
        //根据itemPosition判断是否是属于第一列
        if (parent.getLayoutManager() instanceof GridLayoutManager) {
            if ((pos) % spanCount == 0) {
                return true;
            }
        }
        return false;
    }
}
