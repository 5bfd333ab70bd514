/*
 * A settings-screen preference that shows a colored circle in its row. setColor stores a fill and
 * a border color, and onBindView keeps the bound row, so invalidateColor can paint the circle
 * whichever of the two happens first.
 */
package app.setting.ui;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;

import app.radio.lanlevan.R;

public class PreferenceColor extends Preference {
    //用于显示 颜色
    private int color;
    //颜色圈的边框
    private int border;
    /**
     * Row view from the latest bind. It stays null until the framework binds the row, so setColor
     * before then only stores the colors.
     */
    private View mView;

    public PreferenceColor(Context context) {
        this(context, null);
    }

    public PreferenceColor(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PreferenceColor(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setLayoutResource(R.layout.preference_color);
    }

    private void invalidateColor() {
        if (mView != null) {
            BorderCircleView circleView = mView.findViewById(R.id.circle);
            // A color of 0 (fully transparent black) hides the circle with GONE instead of drawing
            // it.
            if (color != 0) {
                circleView.setVisibility(View.VISIBLE);
                circleView.setBackgroundColor(color);
                circleView.setBorderColor(border);
            } else {
                circleView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        mView = view;
        invalidateColor();
    }

    public void setColor(int color, int border) {
        this.color = color;
        this.border = border;
        invalidateColor();
    }
}
