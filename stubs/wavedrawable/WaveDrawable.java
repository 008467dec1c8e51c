/*
 * Stand-in for a wave drawable library that is served nowhere, as Principal uses it: from
 * startAnimation to stopAnimation, circles of its colour spread from the centre to its radius
 * over its duration, fading as they grow, paced by the wave interpolator.
 */
package wavedrawable;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

public class WaveDrawable extends Drawable {
    private static final int WAVES = 3;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int radius;
    private final ValueAnimator animator;
    private Interpolator interpolator = new LinearInterpolator();

    public WaveDrawable(int color, int radius, int duration) {
        paint.setColor(color);
        this.radius = radius;
        animator = ValueAnimator.ofFloat(0, 1).setDuration(duration);
        animator.setInterpolator(new LinearInterpolator());
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.addUpdateListener(animation -> invalidateSelf());
    }

    public void setWaveInterpolator(Interpolator interpolator) {
        this.interpolator = interpolator;
    }

    public void startAnimation() {
        animator.start();
    }

    public void stopAnimation() {
        animator.cancel();
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        if (!animator.isRunning()) {
            return;
        }
        int alpha = paint.getAlpha();
        float phase = (Float) animator.getAnimatedValue();
        for (int i = 0; i < WAVES; i++) {
            float fraction = interpolator.getInterpolation((phase + (float) i / WAVES) % 1);
            paint.setAlpha((int) (alpha * (1 - fraction)));
            canvas.drawCircle(getBounds().exactCenterX(), getBounds().exactCenterY(), radius * fraction, paint);
        }
        paint.setAlpha(alpha);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
