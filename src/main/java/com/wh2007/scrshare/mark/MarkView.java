/*
 * Touch events build the stroke in a growable float buffer of x,y pairs. Each redraw paints every
 * kept mark and then the live stroke inside one offscreen layer, shifted by the canvas offset. The
 * tool, pen type, colour and the two widths set through the setters are read each time the buffer
 * is turned into a mark, so a change in the middle of a stroke changes both the live preview and
 * the finished mark. PaintParams reports the width of the pen in use and the width of the other
 * pen. The listener hears start on touch down, the shifted copy and then end on lift or cancel,
 * and clear when the list is replaced.
 */
package com.wh2007.scrshare.mark;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Marking canvas over the shared screen. A finger stroke becomes a MarkMoveInfo (tool, pen type,
 * colour, width, points) that is kept in the draw list in view coordinates and handed to the
 * listener in screen coordinates. Marks from others come in through addDrawMove.
 */
public class MarkView extends View {

    /**
     * None of these callbacks fire while no listener is set.
     */
    public interface OnDrawViewListener {
        /**
         * Called on each touch down, before the first point is stored.
         */
        void onDrawStart();

        /**
         * Called right after onMarkDrawn, when a stroke is finished by a lift or a cancel.
         */
        void onDrawEnd();

        /**
         * Called only by setListDrawMove, never by a touch.
         */
        void onDrawClear();

        /**
         * A finished stroke, in screen coordinates.
         */
        void onMarkDrawn(MarkMoveInfo info);
    }

    /**
     * The paint state: colour, the width of the pen in use, whether it is the light pen, and the
     * width of the other pen.
     */
    public static class PaintParams {
        private final int color;
        private final boolean light;
        private final float strokeWidth;
        private final int secWidth;

        PaintParams(int color, boolean light, float strokeWidth, int secWidth) {
            this.color = color;
            this.light = light;
            this.strokeWidth = strokeWidth;
            this.secWidth = secWidth;
        }

        public int getColor() {
            return color;
        }

        public boolean isLight() {
            return light;
        }

        public float getStrokeWidth() {
            return strokeWidth;
        }

        public int getSecWidth() {
            return secWidth;
        }
    }

    private OnDrawViewListener listener;
    /**
     * Marks are painted in list order, and null entries are skipped when drawing.
     */
    private List<MarkMoveInfo> listDrawMove = new ArrayList<>();
    /**
     * The value is copied into a mark each time currentMark runs. A value of 2 makes that mark's
     * paint clear pixels in the layer.
     */
    private int drawingTool = 0;
    /**
     * Pen type 0 keeps only the first and last point, and pen type 3 picks drawLightWidth and half
     * transparency.
     */
    private int penType = 2;
    private int drawColor = Color.RED;
    /**
     * The width used for every pen type except 3.
     */
    private int drawWidth = 5;
    /**
     * The width used for pen type 3.
     */
    private int drawLightWidth = 20;
    /**
     * The offset is subtracted from each touch point and added back by the canvas translate in
     * onDraw, so stored points are relative to it.
     */
    private long offsetX, offsetY;
    /**
     * The buffer of the stroke in progress. It is null while no stroke is open, and then move,
     * lift and cancel events are consumed without effect.
     */
    private float[] stroke;
    /**
     * The count of floats used in stroke. It is always even, because points are added in pairs.
     */
    private int strokeLength;

    public MarkView(Context context) {
        super(context);
    }

    public MarkView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnDrawViewListener(OnDrawViewListener listener) {
        this.listener = listener;
    }

    public List<MarkMoveInfo> getListDrawMove() {
        return listDrawMove;
    }

    /**
     * The given list itself becomes the draw list, so later addDrawMove calls and finished strokes
     * go into the caller's list.
     */
    public void setListDrawMove(List<MarkMoveInfo> list) {
        listDrawMove = list;
        if (listener != null) {
            listener.onDrawClear();
        }
        invalidate();
    }

    public PaintParams getCurrentPaintParams() {
        boolean light = penType == 3;
        // With the defaults (pen 2, widths 5 and 20) this gives strokeWidth 5 and secWidth 20.
        // With pen 3 it gives 20 and 5.
        return new PaintParams(drawColor, light, light ? drawLightWidth : drawWidth, light ? drawWidth : drawLightWidth);
    }

    public void setDrawingTool(int tool) {
        drawingTool = tool;
    }

    public int getDrawingTool() {
        return drawingTool;
    }

    public void setPenType(int type) {
        penType = type;
    }

    public void setDrawColor(int color) {
        drawColor = color;
    }

    public int getDrawColor() {
        return drawColor;
    }

    public void setDrawWidth(int width) {
        drawWidth = width;
    }

    public int getDrawWidth() {
        return drawWidth;
    }

    public void setDrawLightWidth(int width) {
        drawLightWidth = width;
    }

    public int getDrawLightWidth() {
        return drawLightWidth;
    }

    /**
     * The new offset applies both to new touches and to the drawing of marks already stored, since
     * stored points are not shifted.
     */
    public void setCanvasOffset(long x, long y) {
        offsetX = x;
        offsetY = y;
        invalidate();
    }

    /**
     * Drops the stroke being drawn.
     */
    public void stopDrawing() {
        // A later move, lift or cancel in the same gesture then finds stroke null. It creates no
        // mark and does not call the listener.
        stroke = null;
        invalidate();
    }

    public void addDrawMove(MarkMoveInfo info) {
        listDrawMove.add(info);
        invalidate();
    }

    private MarkMoveInfo currentMark() {
        // Only the used part of the buffer is copied, so the mark's points array has exactly
        // strokeLength floats and its end point is the last touch.
        float[] points = new float[strokeLength];
        System.arraycopy(stroke, 0, points, 0, strokeLength);
        return new MarkMoveInfo(drawingTool, penType, drawColor, penType == 3 ? drawLightWidth : drawWidth, points);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Points are stored relative to the canvas offset so they line up after the translate in
        // onDraw.
        float x = event.getX() - offsetX, y = event.getY() - offsetY;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // 64 floats hold 32 points before the buffer first grows.
                stroke = new float[64];
                strokeLength = 0;
                if (listener != null) {
                    listener.onDrawStart();
                }
                // fall through: the first point
            case MotionEvent.ACTION_MOVE:
                if (stroke == null) {
                    return true;
                }
                // The buffer doubles when the next pair does not fit. For example, at 64 used
                // floats it grows to 128.
                if (strokeLength + 2 > stroke.length) {
                    float[] bigger = new float[stroke.length * 2];
                    System.arraycopy(stroke, 0, bigger, 0, strokeLength);
                    stroke = bigger;
                }
                stroke[strokeLength++] = x;
                stroke[strokeLength++] = y;
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (stroke == null) {
                    return true;
                }
                // The mark is built before stroke is cleared, because currentMark reads the
                // buffer.
                MarkMoveInfo info = currentMark();
                stroke = null;
                listDrawMove.add(info);
                invalidate();
                if (listener != null) {
                    int[] xy = new int[2];
                    getLocationOnScreen(xy);
                    // The listener gets a separate mark with cloned points, so shifting them to
                    // screen coordinates leaves the stored mark unchanged. Its userID stays 0.
                    MarkMoveInfo sent = new MarkMoveInfo(info.getDrawingTool(), info.getPenType(), info.getColor(), info.getStrokeWidth(), info.getPoints().clone());
                    // Adds the view's screen position to points that are relative to the canvas
                    // offset. For example, a touch at view (50, 40) with offset (10, 0) in a view
                    // at screen (0, 200) is sent as (40, 240).
                    sent.fixPath(xy[0], xy[1]);
                    listener.onMarkDrawn(sent);
                    listener.onDrawEnd();
                }
                return true;
            default:
                // Other actions, such as a second finger going down, get the View's default
                // handling.
                return super.onTouchEvent(event);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A layer, so the eraser clears only the marks.
        int save = canvas.saveLayer(0, 0, getWidth(), getHeight(), null);
        // Matches the subtraction in onTouchEvent, so stored points land under the finger.
        canvas.translate(offsetX, offsetY);
        for (MarkMoveInfo info : listDrawMove) {
            if (info != null) {
                canvas.drawPath(info.getDrawingPath(), info.getPaint());
            }
        }
        // The live stroke is rebuilt from the buffer on every redraw and painted last, over the
        // stored marks.
        if (stroke != null && strokeLength > 0) {
            MarkMoveInfo info = currentMark();
            canvas.drawPath(info.getDrawingPath(), info.getPaint());
        }
        canvas.restoreToCount(save);
    }
}
