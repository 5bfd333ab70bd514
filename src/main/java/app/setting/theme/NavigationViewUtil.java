/*
 * Builds a two-state ColorStateList and applies it to a NavigationView's icons or text.
 */
package app.setting.theme;

import android.content.res.ColorStateList;
import android.support.design.widget.NavigationView;

/**
 * Colours a NavigationView's items, the checked item in the selected colour.
 */
public class NavigationViewUtil {

    private static ColorStateList checkedList(int normal, int selected) {
        return new ColorStateList(
                new int[][]{{android.R.attr.state_checked}, {}},
                new int[]{selected, normal});
    }

    public static void setItemIconColors(NavigationView navigationView, int normalColor, int selectedColor) {
        navigationView.setItemIconTintList(checkedList(normalColor, selectedColor));
    }

    public static void setItemTextColors(NavigationView navigationView, int normalColor, int selectedColor) {
        navigationView.setItemTextColor(checkedList(normalColor, selectedColor));
    }
}
