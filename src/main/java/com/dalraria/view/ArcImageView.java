/*
 * Draws a blue arc clockwise from twelve o'clock over the image, with its sweep taken from the
 * public progress field. setEnableAnimator resets progress to 0 and, when enabled, runs an
 * endlessly repeating 0 to 360 animator with an ArcImageUpdateListener attached.
 */
package com.dalraria.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

import app.view.listener.ArcImageUpdateListener;

/**
 * Image with an arc over it that sweeps round while the animator is enabled.
 */
public class ArcImageView extends ImageView {

    // Sweep of the arc, in degrees
    public int progress;

    private ValueAnimator animator;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ArcImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.parseColor("#FF2196F3"));
    }

    /**
     * Any running animator is cancelled first, so repeated calls never stack animators; with
     * enable false the arc is cleared to zero and stays still.
     */
    public void setEnableAnimator(boolean enable) {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        progress = 0;
        if (enable) {
            // One full 0 to 360 run every 2000 ms, repeating until the next call cancels it.
            animator = ValueAnimator.ofInt(0, 360);
            animator.setDuration(2000);
            animator.setRepeatCount(ValueAnimator.INFINITE);
            animator.addUpdateListener(new ArcImageUpdateListener(this));
            animator.start();
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The stroke is 1/32 of the shorter side, e.g. 3 px for a 96x96 view. The oval is inset by
        // half the stroke so the line is not clipped at the edges.
        float stroke = Math.min(getWidth(), getHeight()) / 32f;
        paint.setStrokeWidth(stroke);
        canvas.drawArc(stroke / 2, stroke / 2, getWidth() - stroke / 2, getHeight() - stroke / 2, -90, progress, false, paint);
    }
}
