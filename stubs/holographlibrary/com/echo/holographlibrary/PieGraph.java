/*
 * Stand-in for HoloGraphLibrary's PieGraph, written for this project (no registry serves that
 * library). A View that draws its slices as a pie: each slice is an arc in its own colour, its
 * sweep proportional to its share of the sum of all values, starting at the top and going
 * clockwise. setInnerCircleRatio cuts a circle out of the middle, leaving a ring.
 */
package com.echo.holographlibrary;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class PieGraph extends View {

    private final List<PieSlice> mSlices = new ArrayList<>();
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRect = new RectF();
    // Radius of the cut-out circle in 255ths of the pie's radius: 0 draws a full pie, 255 nothing.
    private int mInnerCircleRatio;

    public PieGraph(Context context) {
        super(context);
    }

    public PieGraph(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PieGraph(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void removeSlices() {
        mSlices.clear();
        invalidate();
    }

    public void addSlice(PieSlice slice) {
        mSlices.add(slice);
        invalidate();
    }

    public void setInnerCircleRatio(int ratio) {
        mInnerCircleRatio = Math.max(0, Math.min(255, ratio));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float total = 0;
        for (PieSlice slice : mSlices) {
            if (slice.value > 0) total += slice.value;
        }
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        float radius = Math.min(width, height) / 2f;
        if (total <= 0 || radius <= 0) return;

        float cx = getPaddingLeft() + width / 2f;
        float cy = getPaddingTop() + height / 2f;
        float inner = radius * mInnerCircleRatio / 255f;

        // A ring is drawn as stroked arcs along the middle of the ring, so the centre stays
        // transparent; without an inner circle the slices are filled wedges.
        boolean ring = inner > 0;
        float drawRadius = ring ? (radius + inner) / 2f : radius;
        mRect.set(cx - drawRadius, cy - drawRadius, cx + drawRadius, cy + drawRadius);
        mPaint.setStyle(ring ? Paint.Style.STROKE : Paint.Style.FILL);
        mPaint.setStrokeWidth(ring ? radius - inner : 0);

        float start = -90f;
        for (PieSlice slice : mSlices) {
            if (slice.value <= 0) continue;
            float sweep = 360f * slice.value / total;
            mPaint.setColor(slice.color);
            canvas.drawArc(mRect, start, sweep, !ring, mPaint);
            start += sweep;
        }
    }
}
