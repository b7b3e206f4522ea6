/*
 * Draws a ring whose arc shows progress out of max: first a full circle in the unfinished color,
 * then an arc in the progress color that starts at the top and sweeps clockwise. Every constructor
 * runs init, which sets defaults and then overrides them from XML attributes, so the paint and
 * rect exist before the first draw. The setters for max, progress and stroke width redraw through
 * invalidate.
 */
package com.ralroza.voicechanger.widget;

import app.core.media.Styleable;
import app.lib.util.MediaUtils;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.ralroza.voicechanger.R;

public class CircleProgress extends View {
    public int max = 100;
    public int progress;
    public int progressColor;
    public int unfinishedColor;
    public int strokeWidth;
    public Paint paint;
    public RectF progressRect;

    public CircleProgress(Context context) {
        super(context);
        init(context, null);
    }

    public CircleProgress(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public CircleProgress(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    public final void init(Context context, AttributeSet attrs) {
        // One anti-aliased stroke paint is reused for both shapes; only its color changes between
        // them.
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        progressRect = new RectF();
        progressColor = ContextCompat.getColor(context, R.color.colorAccent);
        strokeWidth = MediaUtils.dpToPx(context, 4);
        unfinishedColor = Color.WHITE;

        if (attrs != null) {
            // Attribute indices: 0 max, 1 progress, 2 progress color, 3 stroke width, 4 unfinished color
            TypedArray a = context.obtainStyledAttributes(attrs, Styleable.CircleProgress);
            // Each read falls back to the default set above when the attribute is absent, and the
            // TypedArray is recycled once all values are read.
            max = a.getInteger(0, max);
            progress = a.getInteger(1, progress);
            progressColor = a.getColor(2, progressColor);
            unfinishedColor = a.getColor(4, unfinishedColor);
            strokeWidth = a.getDimensionPixelOffset(3, strokeWidth);
            a.recycle();
        }

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
    }

    public int getMax() {
        return max;
    }

    public int getProgress() {
        return progress;
    }

    public int getProgressColor() {
        return progressColor;
    }

    public int getStrokeWidth() {
        return strokeWidth;
    }

    public int getUnfinishedColor() {
        return unfinishedColor;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int medX = getMeasuredWidth() / 2;
        int medY = getMeasuredHeight() / 2;
        // The shorter half-side sets the radius, e.g. a 200 by 100 view gives centre (100, 50) and
        // radius 50.
        int radius = Math.min(medX, medY);
        int dif = strokeWidth / 2;

        // The square is centred like the circle. Insetting by half the stroke keeps the arc stroke
        // inside it. For example, a 100 px size with an 8 px stroke gives a rect from 4 to 96.
        progressRect.set(medX - radius + dif, medY - radius + dif, medX + radius - dif, medY + radius - dif);

        paint.setColor(unfinishedColor);
        // The track circle is drawn at radius minus half the stroke, which puts it on the same
        // path as the arc.
        canvas.drawCircle(medX, medY, radius - strokeWidth / 2, paint);

        paint.setColor(progressColor);
        // -90 degrees is the top; the sweep is a float share of 360, e.g. progress 25 of 100 gives
        // 90 degrees.
        canvas.drawArc(progressRect, -90f, 360f * progress / max, false, paint);
    }

    public void setMax(int max) {
        if (max >= 0) {
            this.max = max;
            invalidate();
        }
    }

    public void setProgress(int progress) {
        // Values outside 0..max are ignored and the previous progress is kept.
        if (progress >= 0 && progress <= max) {
            this.progress = progress;
            invalidate();
        }
    }

    public void setProgressColor(int progressColor) {
        // The new color appears on the next draw; this setter does not request one.
        this.progressColor = progressColor;
    }

    public void setStrokeWidth(int strokeWidth) {
        this.strokeWidth = strokeWidth;
        paint.setStrokeWidth(strokeWidth);
        invalidate();
    }

    public void setUnfinishedColor(int unfinishedColor) {
        this.unfinishedColor = unfinishedColor;
    }
}
