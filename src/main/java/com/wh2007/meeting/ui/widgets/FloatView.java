/*
 * A draggable container that reports finger movement to a listener and reports taps on child views
 * registered by id. onTouchEvent tracks raw screen coordinates: a move of at least 10 px on either
 * axis since the last reported point starts a drag and is forwarded as a delta, while an up within
 * 10 px of the down point counts as a tap. On a tap the view tree is searched depth first for the
 * deepest registered child that contains the point; if none is hit, the layout's own click runs.
 * touchState links these stages: 0 after a down, 2 once a drag starts.
 */
package com.wh2007.meeting.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public class FloatView extends LinearLayout {

    /**
     * -1 before any down, 0 after ACTION_DOWN, 2 while dragging; a tap is handled only in state 0.
     */
    private int touchState = -1;

    public FloatView(Context context) {
        super(context);
    }

    public interface OnViewMoveListener {
        void onMove(View view, float deltaX, float deltaY);
    }

    public interface OnInsideViewClickListener {
        void onClick(View view);
    }

    private OnViewMoveListener moveListener;
    private OnInsideViewClickListener clickListener;

    /**
     * Raw screen coordinates: the down point is used to detect taps, the last forwarded point to
     * compute drag deltas.
     */
    private float downRawX = 0;
    private float downRawY = 0;
    private float lastRawX = 0;
    private float lastRawY = 0;

    /**
     * Only views in this list can be returned by the tap search; addInsideView fills it.
     */
    private List<View> insideViews = new ArrayList<>();

    /**
     * 查找指定位置的view
     *
     * @param curViewGroup 当前的根View
     */
    private View findViewAt(View curViewGroup, int mX, int mY) {
        // Children are searched before the group itself, so the deepest registered view at the
        // point wins; a group is tested only when none of its descendants is hit.
        View targetView = null;
        if (curViewGroup instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) curViewGroup;
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                View view = viewGroup.getChildAt(i);
                targetView = findViewAt(view, mX, mY);
                if (targetView != null) {
                    break;
                }
            }
            if (targetView == null) {
                targetView = findHitView(viewGroup, mX, mY);
            }
        } else {
            targetView = findHitView(curViewGroup, mX, mY);
        }

        return targetView;
    }

    private View findHitView(View curViewGroup, int mX, int mY) {
        if (isPointInside(curViewGroup, mX, mY)) return curViewGroup;
        return null;
    }

    /**
     * 判断坐标是否落在已登记的目标View内
     */
    private boolean isPointInside(View targetView, int mX, int mY) {
        boolean isInside = false;
        final int[] location = new int[2];
        targetView.getLocationOnScreen(location);
        final int left = location[0];
        final int top = location[1];
        final int right = left + targetView.getMeasuredWidth();
        final int bottom = top + targetView.getMeasuredHeight();

        // An unregistered view never counts as hit, even when the point lies inside it. The bounds
        // come from the on-screen position plus the measured size and include all four edges.
        if (insideViews.contains(targetView)) {
            if ((mY >= top && mY <= bottom) && (mX >= left && mX <= right)) {
                return true;
            }
        }
        return isInside;
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int evAction = event.getAction();
        float rawX = event.getRawX();
        float rawY = event.getRawY();
        switch (evAction) {
            // Returning true claims the gesture, so the following move and up events arrive here.
            case MotionEvent.ACTION_DOWN://按下
                touchState = 0;
                lastRawX = rawX;
                downRawX = rawX;

                lastRawY = rawY;
                downRawY = rawY;

                return true;
            case MotionEvent.ACTION_MOVE://移动
                float diff_x = rawX - lastRawX;
                float diff_y = rawY - lastRawY;
                // Example: a move of 6 px right and 12 px down passes, since one axis reaches 10.
                // Smaller jitter returns early without updating the last point, so small steps add
                // up until they cross the threshold.
                if (Math.abs(diff_x) < 10 && Math.abs(diff_y) < 10) return false;
                if (touchState == 0 || touchState == 2) {
                    touchState = 2;
                    if (moveListener != null) {
                        moveListener.onMove(this, diff_x, diff_y);
                    }
                } else {
                    return false;
                }
                // The last point advances only after a forwarded move, so each delta covers the
                // distance since the previous callback.
                lastRawX = rawX;

                lastRawY = rawY;
                return true;
            case MotionEvent.ACTION_UP://抬起
                // Measured from the down point, not from the last move. A drag that ends near its
                // start passes this check, but touchState 2 then blocks the tap below.
                if (Math.abs((rawX - downRawX)) > 10 || Math.abs((rawY - downRawY)) > 10) {
                    return false;
                }
                // With no click listener, a tap returns false and performClick is not called.
                if (touchState == 0 && clickListener != null) {
                    View subView = findViewAt(this, (int) rawX, (int) rawY);
                    if (subView == null) {
                        // A tap outside every registered view runs the layout's own click handling
                        // instead.
                        performClick();
                        return false;
                    } else {
                        clickListener.onClick(subView);
                    }
                } else {
                    return false;
                }
                return true;
            default:
                return false;
        }
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    public void setOnInsideViewClickListener(OnInsideViewClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public void setOnViewMoveListener(OnViewMoveListener moveListener) {
        this.moveListener = moveListener;
    }

    /**
     * Looks the id up in this layout's view tree, so it must be called after the children exist;
     * ids that are not found, and views already registered, are ignored.
     */
    public void addInsideView(int resId) {
        View view = findViewById(resId);
        if (view == null) return;
        if (insideViews.contains(view)) return;
        insideViews.add(view);
    }

    public void clearInsideViews() {
        insideViews.clear();
    }

    public FloatView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FloatView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
