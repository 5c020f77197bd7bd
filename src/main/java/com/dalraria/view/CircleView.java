/*
 * Grey ring centred in the view and redrawn whenever setProgressRadius sets its outer radius.
 */
package com.dalraria.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Idle ring drawn behind the connect button.
 */
public class CircleView extends View {

    private int radius;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.parseColor("#FF354052"));
    }

    public void setProgressRadius(int radius) {
        this.radius = radius;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A radius of 0 or less falls back to half the shorter side. The stroke is r/16: for r =
        // 64 the stroke is 4 and the circle is drawn at radius 62, so the ring's outer edge sits
        // exactly on r.
        float r = radius > 0 ? radius : Math.min(getWidth(), getHeight()) / 2f;
        float stroke = r / 16;
        paint.setStrokeWidth(stroke);
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, r - stroke / 2, paint);
    }
}
