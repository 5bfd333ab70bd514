/*
 * Sets one color on the shared material-dialogs ThemeSingleton as the positive, neutral and
 * negative button colors and as the widget color.
 */
package app.setting;

import android.content.res.ColorStateList;

import com.afollestad.materialdialogs.internal.ThemeSingleton;

public final class MaterialDialogsUtil {
    public static void updateMaterialDialogsTheme(int primaryDarkColor) {
        ColorStateList csl = ColorStateList.valueOf(primaryDarkColor);
        ThemeSingleton.get().positiveColor = csl;
        ThemeSingleton.get().neutralColor = csl;
        ThemeSingleton.get().negativeColor = csl;
        ThemeSingleton.get().widgetColor = primaryDarkColor;
    }
}
