package com.dalraria.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

import app.view.listener.LoadingButtonRedrawTask;

/**
 * Button that, while loading, draws a turning arc in place of its text. The text stays set, so the
 * button keeps its size; callers read loading to ignore taps while busy.
 */
public class LoadingButton extends AppCompatButton {
    public boolean loading;
    public final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final LoadingButtonRedrawTask redrawTask = new LoadingButtonRedrawTask(this);

    public LoadingButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
    }

    /**
     * Only the flag is set here; the first draw that follows starts the redraw loop.
     */
    public void startLoading() {
        loading = true;
        invalidate();
    }

    public void stopLoading() {
        loading = false;
        // Drops the pending redraw so the loop ends now and not one frame later.
        removeCallbacks(redrawTask);
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (!loading) {
            super.onDraw(canvas);
            return;
        }
        // One turn per second, redrawn about 20 times a second while loading.
        float radius = getHeight() / 4f;
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // For example, an uptime ending in 250 ms gives a start of 90°.
        float start = (SystemClock.uptimeMillis() % 1000) * 360f / 1000;
        arcPaint.setColor(getCurrentTextColor());
        canvas.drawArc(cx - radius, cy - radius, cx + radius, cy + radius, start, 270, false, arcPaint);
        // Only the loading branch posts again, so the loop stops once loading is false.
        postDelayed(redrawTask, 50);
    }
}
