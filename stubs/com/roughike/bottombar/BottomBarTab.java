package com.roughike.bottombar;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Stand-in for the BottomBar library's tab: a labelled child of BottomBar.
 */
public class BottomBarTab extends TextView {
    private int barColorWhenSelected;

    public BottomBarTab(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Only this tab's background takes the colour here, whereas the library recolours the whole
     * bar.
     */
    public void setBarColorWhenSelected(int color) {
        barColorWhenSelected = color;
        if (isSelected()) {
            setBackgroundColor(color);
        }
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        if (selected && barColorWhenSelected != 0) {
            setBackgroundColor(barColorWhenSelected);
        }
    }
}
