/*
 * Stand-in for the ring drawable library that Principal uses under this name: an outline ring,
 * a progress arc over it and a filled inner circle, sized and coloured by the builder a_3.
 * "progress" (0..1 of the arc) and "circleScale" (0..1 of the inner circle) are animated by
 * ObjectAnimator.
 */
package com.b.a;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

public class a_2 extends Drawable {
    private final int size;
    private final Paint outline = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint arc = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint circle = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float progress;
    private float circleScale;

    private a_2(a_3 builder) {
        size = builder.size;
        float ringWidth = Math.max(1, size / 16f);
        outline.setStyle(Paint.Style.STROKE);
        outline.setStrokeWidth(ringWidth);
        outline.setColor(builder.outlineColor);
        arc.setStyle(Paint.Style.STROKE);
        arc.setStrokeWidth(ringWidth);
        arc.setColor(builder.progressColor);
        circle.setColor(builder.circleColor);
    }

    public void setProgress(float progress) {
        this.progress = progress;
        invalidateSelf();
    }

    public void setCircleScale(float circleScale) {
        this.circleScale = circleScale;
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        RectF bounds = new RectF(getBounds());
        float inset = outline.getStrokeWidth() / 2;
        bounds.inset(inset, inset);
        float radius = Math.min(bounds.width(), bounds.height()) / 2;
        canvas.drawCircle(bounds.centerX(), bounds.centerY(), radius * circleScale, circle);
        canvas.drawOval(bounds, outline);
        canvas.drawArc(bounds, -90, 360 * progress, false, arc);
    }

    @Override
    public int getIntrinsicWidth() {
        return size;
    }

    @Override
    public int getIntrinsicHeight() {
        return size;
    }

    @Override
    public void setAlpha(int alpha) {
        outline.setAlpha(alpha);
        arc.setAlpha(alpha);
        circle.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        outline.setColorFilter(colorFilter);
        arc.setColorFilter(colorFilter);
        circle.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    /** Builder: a(size in pixels), b(progress colour), c(outline colour), d(inner circle colour), a() builds. */
    public static class a_3 {
        private int size;
        private int progressColor;
        private int outlineColor;
        private int circleColor;

        public a_3 a(int size) {
            this.size = size;
            return this;
        }

        public a_3 b(int color) {
            progressColor = color;
            return this;
        }

        public a_3 c(int color) {
            outlineColor = color;
            return this;
        }

        public a_3 d(int color) {
            circleColor = color;
            return this;
        }

        public a_2 a() {
            return new a_2(this);
        }
    }
}
