/*
 * Custom view that draws a stroked ring in the accent color. A one-second, endlessly repeating
 * ValueAnimator feeds the start angle and forces a redraw on each frame. onDraw checks whether
 * that animator is running to pick either the spinning arc or the progress arc. onSizeChanged sets
 * the stroke width and arc bounds, so nothing sensible is drawn before the view has a size.
 */
package circularprogressview;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import androidx.core.content.ContextCompat;

import srp.livehelp.R;

/**
 * A ring that either spins a fixed arc (indefinite, while animating) or shows progress 0-100 as an
 * arc from twelve o'clock.
 */
public class CircularProgressView extends View {

    private final Paint     paint       = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF     bounds      = new RectF();
    /**
     * Created lazily on the first startAnimation and reused afterwards. When it is null or not
     * started, onDraw shows the progress arc.
     */
    private ValueAnimator   animator    = null;
    private float           startAngle  = 0;
    private int             progress    = 0;

    public CircularProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(ContextCompat.getColor(context, R.color.colorAccent));
    }

    public void startAnimation() {
        if (animator == null) {
            animator = ValueAnimator.ofFloat(0, 360);
            animator.setDuration(1000);
            animator.setRepeatCount(ValueAnimator.INFINITE);
            animator.setInterpolator(new LinearInterpolator());
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    startAngle = (float) animation.getAnimatedValue();
                    invalidate();
                }
            });
        }
        // The guard keeps repeated calls from restarting a spin that is already running.
        if (!animator.isStarted())
            animator.start();
    }

    public void stopAnimation() {
        // Cancelling keeps the animator for reuse. The invalidate below redraws at once so the
        // progress arc replaces the spinner.
        if (animator != null)
            animator.cancel();
        invalidate();
    }

    public void setIndefinite(boolean indefinite) {
        if (indefinite)
            startAnimation();
        else
            stopAnimation();
    }

    /**
     * Not clamped; 50 sweeps 180 degrees, and values above 100 ask for more than a full turn.
     */
    public void setActualProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The stroke is a tenth of the shorter side. For a 100x100 view with no padding, the
        // stroke is 10 and the arc bounds run from 10 to 90 on both axes.
        float stroke = Math.min(w, h) / 10f;
        paint.setStrokeWidth(stroke);
        bounds.set(getPaddingLeft() + stroke, getPaddingTop() + stroke,
                w - getPaddingRight() - stroke, h - getPaddingBottom() - stroke);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (animator != null && animator.isStarted())
            canvas.drawArc(bounds, startAngle, 270, false, paint);
        else
            canvas.drawArc(bounds, -90, 360 * progress / 100f, false, paint);
    }
}
