/*
 * Draws a vertical text wheel whose only position state is scrollPos, a pixel offset at which row
 * i sits centred at i * itemHeight. Drags move scrollPos directly through the gesture detector,
 * while flings hand it to a Scroller that computeScroll reads back each frame. On release, or when
 * a fling ends off a row boundary, snap scrolls to the nearest whole row. In cyclic mode positions
 * are unbounded and rows wrap modulo the item count; otherwise clamp holds scrollPos between the
 * first and last row.
 */
package com.wh2007.meeting.ui.widgets.placeview.lib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;

import com.wh2007.meeting.ui.widgets.wheel.adapter.WheelAdapter;

/**
 * Vertical picker wheel: five rows, the middle one is the current item. Dragging and flinging
 * scroll it, and it always stops on a whole row.
 */
public class WheelView extends View {

    private static final int VISIBLE_ITEMS = 5;

    private WheelAdapter adapter;
    private boolean cyclic = true;
    private boolean hide;
    /**
     * Row height is 2.2 times an 18sp text size; e.g. at scaled density 3 the text is 54 pixels
     * and a row 118.
     */
    private final int itemHeight;
    /**
     * Scroll position in pixels; row i is in the middle at i * itemHeight.
     */
    private float scrollPos;
    private final Paint outerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint centerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint();
    private final Scroller scroller;
    private final GestureDetector gestureDetector;

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float textSize = 18 * getResources().getDisplayMetrics().scaledDensity;
        itemHeight = (int) (textSize * 2.2f);
        outerPaint.setTextSize(textSize);
        outerPaint.setTextAlign(Paint.Align.CENTER);
        outerPaint.setColor(Color.GRAY);
        centerPaint.setTextSize(textSize);
        centerPaint.setTextAlign(Paint.Align.CENTER);
        centerPaint.setColor(Color.BLACK);
        linePaint.setColor(Color.LTGRAY);
        scroller = new Scroller(context);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Touching down stops any running fling or snap so the finger takes over from the
                // current position.
                scroller.forceFinished(true);
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // distanceY is positive when the finger moves up, which raises scrollPos and
                // brings later rows to the middle.
                scrollPos = clamp(scrollPos + distanceY);
                invalidate();
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // Cyclic wheels get bounds of about plus or minus a billion pixels, in effect
                // unbounded; otherwise the fling stops between row 0 and the last row.
                int max = cyclic ? Integer.MAX_VALUE / 2 : (getCount() - 1) * itemHeight;
                int min = cyclic ? -Integer.MAX_VALUE / 2 : 0;
                // Velocity is negated because an upward fling has negative velocityY but must
                // increase scrollPos.
                scroller.fling(0, (int) scrollPos, 0, (int) -velocityY, 0, 0, min, max);
                invalidate();
                return true;
            }
        });
    }

    public void setAdapter(WheelAdapter adapter) {
        this.adapter = adapter;
        // Re-clamped because the new adapter may have fewer rows than the old position needs.
        scrollPos = clamp(scrollPos);
        invalidate();
    }

    public void setCyclic(boolean cyclic) {
        this.cyclic = cyclic;
    }

    /**
     * Hides the two lines marking the middle row.
     */
    public void setHide(boolean hide) {
        this.hide = hide;
        invalidate();
    }

    public void setCurrentItem(int index) {
        scroller.forceFinished(true);
        // Jumps without animation; a non-cyclic wheel pins out-of-range indexes to the ends, e.g.
        // index 12 of 10 items lands on row 9.
        scrollPos = clamp(index * itemHeight);
        invalidate();
    }

    public int getCurrentItem() {
        int count = getCount();
        if (count == 0) {
            return 0;
        }
        int index = Math.round(scrollPos / itemHeight);
        // Cyclic positions wrap with a non-negative modulo, e.g. with 10 items index -3 gives ((-3
        // % 10) + 10) % 10 = 7; non-cyclic ones are pinned to 0 through count - 1.
        return cyclic ? ((index % count) + count) % count : Math.max(0, Math.min(count - 1, index));
    }

    private int getCount() {
        return adapter == null ? 0 : adapter.getItemsCount();
    }

    private float clamp(float pos) {
        if (cyclic) {
            return pos;
        }
        // With no items the upper bound is 0, so the position is held at 0.
        return Math.max(0, Math.min(Math.max(0, getCount() - 1) * itemHeight, pos));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Height asks for five rows but yields to the parent's limit through resolveSize; width
        // takes what the parent offers.
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(itemHeight * VISIBLE_ITEMS, heightMeasureSpec));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = gestureDetector.onTouchEvent(event);
        // Snaps only when no fling is running, since onFling has just started the scroller and
        // computeScroll snaps when it ends.
        if (event.getAction() == MotionEvent.ACTION_UP && scroller.isFinished()) {
            snap();
        }
        return handled || super.onTouchEvent(event);
    }

    private void snap() {
        // Nearest row boundary, e.g. itemHeight 118 and scrollPos 300 give round(2.54) = 3, target
        // 354, a scroll of 54 pixels.
        int target = Math.round(scrollPos / itemHeight) * itemHeight;
        scroller.startScroll(0, (int) scrollPos, 0, target - (int) scrollPos);
        invalidate();
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            // Clamped again so that, in a non-cyclic wheel, a snap cannot carry the position past
            // the row range.
            scrollPos = clamp(scroller.getCurrY());
            // A fling stops wherever friction leaves it, so a snap follows; a snap ends on a whole
            // multiple of itemHeight and so starts no further one.
            if (scroller.isFinished() && scrollPos % itemHeight != 0) {
                snap();
            }
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int count = getCount();
        float centerY = getHeight() / 2f;
        if (!hide) {
            canvas.drawLine(0, centerY - itemHeight / 2f, getWidth(), centerY - itemHeight / 2f, linePaint);
            canvas.drawLine(0, centerY + itemHeight / 2f, getWidth(), centerY + itemHeight / 2f, linePaint);
        }
        if (count == 0) {
            return;
        }
        // Starts one row above the topmost visible row and covers eight rows, so rows only partly
        // visible at either edge are painted while scrolling.
        int first = (int) Math.floor(scrollPos / itemHeight) - VISIBLE_ITEMS / 2 - 1;
        for (int k = first; k <= first + VISIBLE_ITEMS + 2; k++) {
            int index = cyclic ? ((k % count) + count) % count : k;
            if (index < 0 || index >= count) {
                continue;
            }
            float y = centerY + k * itemHeight - scrollPos;
            // Only the row within half a row of the centre uses the dark paint.
            Paint paint = Math.abs(y - centerY) < itemHeight / 2f ? centerPaint : outerPaint;
            // Shifts the baseline by half of ascent plus descent so the text is centred vertically
            // on y.
            float baseline = y - (paint.descent() + paint.ascent()) / 2;
            canvas.drawText(String.valueOf(adapter.getItem(index)), getWidth() / 2f, baseline, paint);
        }
    }
}
