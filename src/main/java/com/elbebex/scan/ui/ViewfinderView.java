package com.elbebex.scan.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * The frame over the camera preview: while the scan runs it draws the square to hold the code in and a line
 * that sweeps down it.
 */
public class ViewfinderView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean drawing;
    private int lineOffset;

    public ViewfinderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStrokeWidth(4);
    }

    public void startDrawViewfinder() {
        drawing = true;
        invalidate();
    }

    public void stopDrawViewFinder() {
        drawing = false;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!drawing) {
            return;
        }
        int size = Math.min(getWidth(), getHeight()) * 2 / 3;
        int left = (getWidth() - size) / 2;
        int top = (getHeight() - size) / 2;
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(0xFFFFFFFF);
        canvas.drawRect(left, top, left + size, top + size, paint);
        paint.setColor(0xFF3FC889);
        lineOffset = size > 0 ? (lineOffset + 8) % size : 0;
        canvas.drawLine(left, top + lineOffset, left + size, top + lineOffset, paint);
        postInvalidateDelayed(30);
    }
}
