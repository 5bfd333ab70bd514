/*
 * Draws two concentric circles centred in the view and sized from its smaller side: a filled disc
 * and a stroked ring. Setting either colour triggers a redraw.
 */
package app.setting.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A circle filled with the background colour and ringed with the border colour.
 */
public class BorderCircleView extends View {
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint border = new Paint(Paint.ANTI_ALIAS_FLAG);

    public BorderCircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        border.setStyle(Paint.Style.STROKE);
        // 3 dp converted to pixels, for example 9 px at density 3.
        border.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
    }

    @Override
    public void setBackgroundColor(int color) {
        fill.setColor(color);
        invalidate();
    }

    public void setBorderColor(int color) {
        border.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float radius = Math.min(getWidth(), getHeight()) / 2f;
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius, fill);
        // The ring's radius is inset by half the stroke, because a stroke straddles its path. At
        // 100 px with a 9 px stroke, the path radius is 45.5 and the outer edge reaches 50.
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius - border.getStrokeWidth() / 2, border);
    }
}
