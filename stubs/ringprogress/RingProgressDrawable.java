/*
 * Stand-in for a ring drawable library that is served nowhere, as Principal uses it: an outline ring,
 * a progress arc over it and a filled inner circle, sized and coloured by its Builder.
 * "progress" (0..1 of the arc) and "circleScale" (0..1 of the inner circle) are animated by
 * ObjectAnimator.
 */
package ringprogress;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

public class RingProgressDrawable extends Drawable {
    private final int size;
    private final Paint outline = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint arc = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint circle = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float progress;
    private float circleScale;

    private RingProgressDrawable(Builder builder) {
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

    public static class Builder {
        private int size;
        private int progressColor;
        private int outlineColor;
        private int circleColor;

        public Builder setRingSize(int size) {
            this.size = size;
            return this;
        }

        public Builder setProgressColor(int color) {
            progressColor = color;
            return this;
        }

        public Builder setOutlineColor(int color) {
            outlineColor = color;
            return this;
        }

        public Builder setCircleColor(int color) {
            circleColor = color;
            return this;
        }

        public RingProgressDrawable create() {
            return new RingProgressDrawable(this);
        }
    }
}
