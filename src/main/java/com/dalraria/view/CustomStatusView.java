/*
 * Each show method builds its animators and hands them to start, which cancels the previous set,
 * records the state and redraws. onDraw paints a faint full track, then an arc in the state's
 * colour from the public angle fields. Nothing in this class assigns those fields; each animator's
 * listener is given this view.
 */
package com.dalraria.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import app.view.listener.StatusProgressListener;
import app.view.listener.StatusDisconnectingListener;
import app.view.listener.StatusArcLengthListener;
import app.view.listener.StatusConnectedListener;

/**
 * Ring over the connect button that shows the connection state: a turning blue arc while
 * connecting, a green ring that closes in 3 s when connected, and an orange ring that opens in
 * 3 s while disconnecting.
 */
public class CustomStatusView extends View {

    /**
     * State codes. 0, the initial value, matches none of them, so before any show call only the
     * grey track is drawn.
     */
    private static final int CONNECTING = 1;
    private static final int CONNECTED = 2;
    private static final int DISCONNECTING = 3;

    // Start angle of the connecting arc, in degrees
    public float progress;
    // Length of the connecting arc, in degrees
    public float arcLength;
    // Closed part of the connected ring, in degrees
    public float connectedSweep;
    // Remaining part of the disconnecting ring, in degrees
    public float disconnectingSweep;

    private int state;
    private int radius;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    /**
     * Starts empty so the first start call has nothing to cancel.
     */
    private ValueAnimator[] animators = new ValueAnimator[0];

    public CustomStatusView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        setClickable(true);
    }

    public void setProgressRadius(int radius) {
        this.radius = radius;
        invalidate();
    }

    public void showConnecting() {
        // Two animators share a 1200 ms period. One rotates the start angle from 0 to 360 and
        // restarts; the other grows the arc from 30 to 270 degrees, then shrinks it back on each
        // reversed cycle.
        ValueAnimator turn = ValueAnimator.ofFloat(0f, 360f);
        turn.setDuration(1200);
        turn.setRepeatCount(ValueAnimator.INFINITE);
        turn.addUpdateListener(new StatusProgressListener(this));
        ValueAnimator length = ValueAnimator.ofFloat(30f, 270f);
        length.setDuration(1200);
        length.setRepeatCount(ValueAnimator.INFINITE);
        length.setRepeatMode(ValueAnimator.REVERSE);
        length.addUpdateListener(new StatusArcLengthListener(this));
        start(CONNECTING, turn, length);
    }

    public void showConnected() {
        // Runs once, from 0 to 360 over 3000 ms, with no repeat.
        ValueAnimator close = ValueAnimator.ofFloat(0f, 360f);
        close.setDuration(3000);
        close.addUpdateListener(new StatusConnectedListener(this));
        start(CONNECTED, close);
    }

    public void showDisconnecting() {
        // Runs once, from 360 down to 0 over 3000 ms, the reverse of the connected animator.
        ValueAnimator open = ValueAnimator.ofFloat(360f, 0f);
        open.setDuration(3000);
        open.addUpdateListener(new StatusDisconnectingListener(this));
        start(DISCONNECTING, open);
    }

    /**
     * The old animators are cancelled before the array is replaced, so at most one set runs at a
     * time. Cancelling a set that has already ended does nothing.
     */
    private void start(int newState, ValueAnimator... newAnimators) {
        for (ValueAnimator animator : animators) {
            animator.cancel();
        }
        state = newState;
        animators = newAnimators;
        for (ValueAnimator animator : animators) {
            animator.start();
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The stroke is r/8 and the oval is inset by half of it: for r = 80 the stroke is 10, so
        // the ring is centred on radius 75 and its outer edge stays within r.
        float r = radius > 0 ? radius : Math.min(getWidth(), getHeight()) / 2f;
        float stroke = r / 8;
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        oval.set(cx - r + stroke / 2, cy - r + stroke / 2, cx + r - stroke / 2, cy + r - stroke / 2);
        paint.setStrokeWidth(stroke);

        // Faint track under the moving part, orange while disconnecting
        paint.setColor(Color.parseColor(state == DISCONNECTING ? "#FFFFE0B2" : "#FFE0E0E0"));
        canvas.drawOval(oval, paint);

        if (state == CONNECTING) {
            paint.setColor(Color.parseColor("#FF2196F3"));
            // The connecting arc starts at progress, measured clockwise from three o'clock. The
            // other two states start at -90, which is twelve o'clock.
            canvas.drawArc(oval, progress, arcLength, false, paint);
        } else if (state == CONNECTED) {
            paint.setColor(Color.parseColor("#FF4CAF50"));
            canvas.drawArc(oval, -90, connectedSweep, false, paint);
        } else if (state == DISCONNECTING) {
            paint.setColor(Color.parseColor("#FFFF9800"));
            canvas.drawArc(oval, -90, disconnectingSweep, false, paint);
        }
    }
}
