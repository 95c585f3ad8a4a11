/*
 * Grid item decoration that reserves spacing around each cell and paints divider bars into the
 * gaps with one filled Paint. getItemOffsets gives first-column cells no left inset, last-column
 * cells no right inset and all other cells half the spacing on each side, with spacing below every
 * cell and, when includeEdge is set, above the first row. onDraw then paints vertical bars between
 * columns and horizontal bars under the rows, placing the columns from the first visible child's
 * size. Both paths cast the layout manager to GridLayoutManager, so the RecyclerView must use one.
 */
package com.wh2007.meeting.ui.widgets;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * <p>desc  ：网格布局的分割线
 */
public class RecycleGridDivider extends RecyclerView.ItemDecoration {
    /**
     * Gap width in pixels, used both as the offset size and as the thickness of the painted bars.
     */
    private int spacing;
    private int color = Color.parseColor("#c4c3c3");
    /**
     * When true, the first row also gets spacing above it.
     */
    private boolean includeEdge;

    private Paint paint;

    public RecycleGridDivider(int spacing, int color, boolean includeEdge, boolean isHorizontal) {
        this.includeEdge = includeEdge;
        this.spacing = spacing;
        this.color = color;

        initPaint();
    }

    //初始化画笔
    private void initPaint() {
        // The bars are drawn with drawRect, so the fill style gives solid rectangles and the
        // stroke width has no effect on them.
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(spacing);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        GridLayoutManager layoutManager = (GridLayoutManager) parent.getLayoutManager();
        int childCount = parent.getChildCount();
        int columnCount = layoutManager.getSpanCount();

        //左右间距
        int leftRight = spacing / 2;
        // Every pass sets the same rectangle for the view being measured; the result depends only
        // on that view's adapter position.
        for (int i = 0; i < childCount; i++) {
            int itemPosition = parent.getChildAdapterPosition(view);
            //前columnCount个需要留出顶部空间
            if (itemPosition < columnCount && includeEdge) {
                int indexColumnCount = itemPosition % columnCount;
                if (indexColumnCount == 0) {//第一列
                    outRect.set(0, spacing, leftRight, spacing);
                } else if (indexColumnCount == columnCount - 1) {
                    outRect.set(leftRight, spacing, 0, spacing);
                } else {
                    outRect.set(leftRight, spacing, leftRight, spacing);
                }
            } else {
                int indexColumnCount = itemPosition % columnCount;
                if (indexColumnCount == 0) {//第一列
                    outRect.set(0, 0, leftRight, spacing);
                } else if (indexColumnCount == columnCount - 1) {
                    outRect.set(leftRight, 0, 0, spacing);
                } else {
                    outRect.set(leftRight, 0, leftRight, spacing);
                }
            }
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        super.onDraw(c, parent, state);

        GridLayoutManager layoutManager = (GridLayoutManager) parent.getLayoutManager();
        int spanCount = layoutManager.getSpanCount();

        //画竖线
        drawVerticalDividers(c, parent, spanCount);
        //画横线
        drawHorizontalDividers(c, parent, spanCount);

    }

    private void drawVerticalDividers(Canvas c, RecyclerView recyclerView, int spanCount) {
        int startY = recyclerView.getPaddingTop();
        int childCount = recyclerView.getChildCount();

        int top = recyclerView.getPaddingTop();
        int bottom = recyclerView.getMeasuredHeight() - recyclerView.getPaddingBottom();
        int doneBottom = bottom;
        // 画线
        if (childCount > 0) {
            View firstItem = recyclerView.getChildAt(0);
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) firstItem.getLayoutParams();

            // Number of rows shown, rounded up: 7 children in 3 columns give 3 rows.
            double hangNum = Math.ceil((childCount * 1.0) / spanCount);

            // Bars stop at the bottom of the last shown row, on the assumption that every row is
            // as tall as the first child, and are then clamped to the padded bottom. Example: top
            // padding 0, height 100, spacing 10 and 3 rows give 0 + 300 + 20 = 320.
            doneBottom = (int) (startY + firstItem.getHeight() * hangNum + spacing * (hangNum - 1));
            if (doneBottom > bottom) {
                doneBottom = bottom;
            }

            for (int i = 0; i < spanCount - 1; i++) {
                if (paint != null) {
                    // The bar after column i starts i+1 column widths in, where one width is the
                    // first child's right edge plus its margin, shifted by half the spacing for
                    // each earlier bar. Example: padding 0, first child right at 100, spacing 10:
                    // i=0 gives 100, i=1 gives 200 + 5 = 205.
                    int left = (i + 1) * (firstItem.getRight() + params.rightMargin - recyclerView.getPaddingLeft()) + spacing * i / 2 + recyclerView.getPaddingLeft();
                    int right = left + spacing;
                    c.drawRect(left, top, right, doneBottom, paint);
                }
            }
        }
    }

    private void drawHorizontalDividers(Canvas c, RecyclerView recyclerView, int spanCount) {
        int left = recyclerView.getPaddingLeft();
        int right = recyclerView.getMeasuredWidth() - recyclerView.getPaddingRight();

        final int childCount = recyclerView.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = recyclerView.getChildAt(i);

            //获取view的位置信息
            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

            final int top = child.getBottom() + params.bottomMargin;
            final int bottom = top + spacing;
            //最后一行无需划线
            if (paint != null && i < childCount - spanCount) {
                c.drawRect(left, top, right, bottom, paint);
            }
        }
    }
}
