package com.ta.mwd.logic;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Transparent overlay on the wound image. With which "tunnel" the user drags a line (start at
 * touch down, end at the last move); with "undermine" the user traces an outline. Every touched
 * point is kept in the point list. A new touch down starts a new drawing.
 */
public class DrawTunnel extends View {

    private String which;

    private float startX, startY, endX, endY;
    private final List<PointF> pointList = new ArrayList<PointF>();
    private final Path path = new Path();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public DrawTunnel(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.YELLOW);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(6 * getResources().getDisplayMetrics().density);
    }

    public void setWhich(String which) {
        this.which = which;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                pointList.clear();
                path.reset();
                path.moveTo(x, y);
                startX = x;
                startY = y;
                endX = x;
                endY = y;
                pointList.add(new PointF(x, y));
                break;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                path.lineTo(x, y);
                endX = x;
                endY = y;
                pointList.add(new PointF(x, y));
                if (event.getAction() == MotionEvent.ACTION_UP && "undermine".equals(which)) {
                    // the traced region is an outline, so it is closed back to its first point
                    path.close();
                }
                break;
            default:
                return false;
        }
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (pointList.isEmpty()) {
            return;
        }
        if ("tunnel".equals(which)) {
            canvas.drawLine(startX, startY, endX, endY, paint);
        } else {
            canvas.drawPath(path, paint);
        }
    }

    public float getStartX() {
        return startX;
    }

    public float getStartY() {
        return startY;
    }

    public float getEndX() {
        return endX;
    }

    public float getEndY() {
        return endY;
    }

    public List<PointF> getPointList() {
        return pointList;
    }
}
