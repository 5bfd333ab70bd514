package com.todddavies.components.progressbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stand-in for the ProgressWheel library, which no registry serves: a rim and contour around a
 * filled circle, with an arc of the bar colour that turns while it spins.
 */
public class ProgressWheel extends View {
    private static final int STROKE = 4;
    private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint rimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint contourPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private boolean spinning;
    private int angle;

    /**
     * The wheel's own layout attributes, such as its colours, are ignored here, unlike the
     * library, which reads them; only the setters change the paints.
     */
    public ProgressWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        rimPaint.setStyle(Paint.Style.STROKE);
        rimPaint.setStrokeWidth(STROKE);
        contourPaint.setStyle(Paint.Style.STROKE);
        barPaint.setStyle(Paint.Style.STROKE);
        barPaint.setStrokeWidth(STROKE);
        barPaint.setColor(Color.BLACK);
    }

    public void setRimColor(int color) {
        rimPaint.setColor(color);
        invalidate();
    }

    public void setContourColor(int color) {
        contourPaint.setColor(color);
        invalidate();
    }

    public void setCircleColor(int color) {
        circlePaint.setColor(color);
        invalidate();
    }

    public void setBarColor(int color) {
        barPaint.setColor(color);
        invalidate();
    }

    public void startSpinning() {
        spinning = true;
        invalidate();
    }

    public void stopSpinning() {
        spinning = false;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        bounds.set(STROKE, STROKE, getWidth() - STROKE, getHeight() - STROKE);
        canvas.drawOval(bounds, circlePaint);
        canvas.drawOval(bounds, contourPaint);
        canvas.drawOval(bounds, rimPaint);
        if (spinning) {
            canvas.drawArc(bounds, angle, 90, false, barPaint);
            angle = (angle + 10) % 360;
            postInvalidateDelayed(16);
        }
    }
}
