/*
 * Draws freehand strokes into a single Path that grows with each touch and is repainted after
 * every change. A down event starts a new subpath with moveTo, and move and up events extend it
 * with lineTo, so separate strokes stay unconnected. clear empties the path.
 */
package com.talvero.rmappsuite;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * The signature pad of SignatureDialog: each touch stroke is added to one path, drawn in black.
 */
public class system_control_signature extends View {

    private Path path = new Path();
    private Paint paint = new Paint();

    public system_control_signature(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setAntiAlias(true);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        // Round joins smooth the corners between the short line segments that make up a stroke.
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeWidth(5f);
    }

    public void clear() {
        path.reset();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawPath(path, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                path.moveTo(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                path.lineTo(event.getX(), event.getY());
                break;
            // Other actions, such as a cancel, return false without redrawing, so the view reports
            // them as unhandled.
            default:
                return false;
        }
        invalidate();
        return true;
    }
}
