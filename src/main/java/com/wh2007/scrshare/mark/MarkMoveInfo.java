package com.wh2007.scrshare.mark;

import android.graphics.Paint;
import android.graphics.Path;

import java.io.Serializable;

/**
 * One finished stroke on the shared screen: the tool (0 draw, 2 eraser), the pen type (0 line,
 * 2 free pen, 3 light pen), the colour, the stroke width and the points as x,y pairs in screen px.
 */
public class MarkMoveInfo implements Serializable {
    private long userID;
    private final int drawingTool;
    private final int penType;
    private final int color;
    private final float strokeWidth;
    private final float[] points;
    private transient Paint paint;

    public MarkMoveInfo(int drawingTool, int penType, int color, float strokeWidth, float[] points) {
        this.drawingTool = drawingTool;
        this.penType = penType;
        this.color = color;
        this.strokeWidth = strokeWidth;
        this.points = points == null ? new float[0] : points;
    }

    public long getUserID() {
        return userID;
    }

    public void setUserID(long userID) {
        this.userID = userID;
    }

    public int getDrawingTool() {
        return drawingTool;
    }

    public int getPenType() {
        return penType;
    }

    public int getColor() {
        return color;
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }

    public float[] getPoints() {
        return points;
    }

    /**
     * The light pen draws half transparent; the eraser clears what is under it.
     */
    public Paint getPaint() {
        if (paint == null) {
            paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStrokeWidth(strokeWidth);
            paint.setColor(penType == 3 ? (color & 0x00FFFFFF) | 0x80000000 : color);
            if (drawingTool == 2) {
                paint.setXfermode(new android.graphics.PorterDuffXfermode(android.graphics.PorterDuff.Mode.CLEAR));
            }
        }
        return paint;
    }

    /**
     * A line (pen type 0) joins the first and the last point; the other pens join every point.
     */
    public Path getDrawingPath() {
        Path path = new Path();
        if (points.length < 2) {
            return path;
        }
        path.moveTo(points[0], points[1]);
        for (int i = penType == 0 ? points.length - 2 : 2; i + 1 < points.length; i += 2) {
            path.lineTo(points[i], points[i + 1]);
        }
        return path;
    }

    public float getEndX() {
        return points.length < 2 ? 0 : points[points.length - 2];
    }

    public float getEndY() {
        return points.length < 2 ? 0 : points[points.length - 1];
    }

    /**
     * Shifts every point by (dx, dy).
     */
    public void fixPath(int dx, int dy) {
        for (int i = 0; i + 1 < points.length; i += 2) {
            points[i] += dx;
            points[i + 1] += dy;
        }
    }
}
