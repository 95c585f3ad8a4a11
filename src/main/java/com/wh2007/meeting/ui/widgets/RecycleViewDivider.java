/*
 * Linear-list item decoration that reserves dividerHeight after each item and paints a line into
 * that gap for every laid-out child. A vertical list gets full-width lines under its items and a
 * horizontal list gets full-height lines to the right of its items, both shortened by inset at
 * each end. The line comes from the theme's listDivider drawable; when the five-argument
 * constructor is used, a filled Paint in dividerColor is also drawn over the same bounds.
 */
package com.wh2007.meeting.ui.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * <p>desc  ：线性布局的分割线
 */
public class RecycleViewDivider extends RecyclerView.ItemDecoration {

    /**
     * Theme attribute that the constructor reads to get the platform's list divider drawable.
     */
    private static final int[] ATTRS = {
            android.R.attr.listDivider
    };

    /**
     * Either LinearLayoutManager.VERTICAL or HORIZONTAL; the constructor rejects any other value.
     */
    private int orientation;

    private Drawable divider;//image
    private Paint dividerPaint;//color
    /**
     * Thickness in pixels of both the reserved gap and the painted line, in either orientation.
     */
    private int dividerHeight = 2;//分隔线高度
    private int dividerColor = Color.parseColor("#c4c3c3");
    /**
     * Pixels trimmed from each end of a line: from left and right for horizontal lines, from top
     * and bottom for vertical ones.
     */
    private int inset = 0;

    /**
     * 默认分割线
     *
     * @param orientation 列表方向
     */
    public RecycleViewDivider(Context context, int orientation) {

        if (orientation != LinearLayoutManager.VERTICAL && orientation != LinearLayoutManager.HORIZONTAL) {
            throw new IllegalArgumentException("请输入正确的参数！");
        }
        this.orientation = orientation;
        final TypedArray typedArray = context.obtainStyledAttributes(ATTRS);
        // Null when the theme does not define the attribute; the draw methods then skip the
        // drawable.
        divider = typedArray.getDrawable(0);
        // The TypedArray must be recycled after use so the framework can reuse it.
        typedArray.recycle();
    }

    /**
     * 自定义分割线
     *
     * @param orientation   列表方向
     * @param dividerHeight 分割线高度
     * @param dividerColor  分割线颜色
     * @param inset         分割线间距
     */
    public RecycleViewDivider(Context context, int orientation, int dividerHeight, int dividerColor, int inset) {
        this(context, orientation);
        this.dividerHeight = dividerHeight;
        this.dividerColor = dividerColor;
        // Only this constructor creates the paint, so lines in dividerColor appear only when it is
        // used.
        this.dividerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.dividerPaint.setColor(this.dividerColor);
        this.dividerPaint.setStyle(Paint.Style.FILL);
        this.inset = inset;
    }

    /**
     * 绘制横向 item 分割线
     */
    private void drawHorizontal(Canvas canvas, RecyclerView parent) {
        final int left = parent.getPaddingLeft();
        final int right = parent.getMeasuredWidth() - parent.getPaddingRight();

        final int childCount = parent.getChildCount();
        //画横线
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);

            //获取view的位置信息
            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

            // The line starts just below the child's bottom margin, inside the gap that
            // getItemOffsets reserved. Example: child bottom 200, margin 0 and height 2 give a
            // line from 200 to 202.
            final int top = child.getBottom() + params.bottomMargin;
            final int bottom = top + dividerHeight;
            if (divider != null) {
                divider.setBounds(left + inset, top, right - inset, bottom);
                divider.draw(canvas);
            }
            // The paint is drawn after the drawable, so where both exist its colour covers the
            // drawable.
            if (dividerPaint != null) {
                canvas.drawRect(left + inset, top, right - inset, bottom, dividerPaint);
            }
        }
    }

    /**
     * 绘制纵向 item 分割线
     */
    private void drawVertical(Canvas canvas, RecyclerView parent) {
        final int top = parent.getPaddingTop();
        final int bottom = parent.getMeasuredHeight() - parent.getPaddingBottom();

        final int childCount = parent.getChildCount();
        //画竖线
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);

            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

            // Example: child right edge 150, right margin 4 and height 2 give a line from x 154 to
            // 156.
            final int left = child.getRight() + params.rightMargin;
            final int right = left + dividerHeight;
            if (divider != null) {
                divider.setBounds(left, top + inset, right, bottom - inset);
                divider.draw(canvas);
            }
            if (dividerPaint != null) {
                canvas.drawRect(left, top + inset, right, bottom - inset, dividerPaint);
            }

        }
    }

    /**
     * 设置item 偏移量
     */
    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        // Reserves dividerHeight below each row of a vertical list, or right of each item of a
        // horizontal one. The drawable's own size is never used.
        if (orientation == LinearLayoutManager.VERTICAL) {
            outRect.set(0, 0, 0, dividerHeight);
        } else {
            outRect.set(0, 0, dividerHeight, 0);
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        super.onDraw(c, parent, state);

        // A VERTICAL list draws lines under the children, a HORIZONTAL one lines beside them.
        if (orientation == LinearLayoutManager.VERTICAL) {
            drawHorizontal(c, parent);
        } else {
            drawVertical(c, parent);
        }
    }
}
