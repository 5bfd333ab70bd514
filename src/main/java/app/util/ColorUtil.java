/*
 * Static helpers on packed ARGB ints, built on the channel accessors of android.graphics.Color.
 * Some scale or replace alpha, others change RGB or HSV value. getStatusColor reads its factor
 * from the shared appPref, and textColorSecondary resolves a theme attribute through ATHUtil.
 */
package app.util;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.ColorInt;
import android.support.annotation.FloatRange;
import android.support.annotation.NonNull;

import app.ToolsApplication;
import app.setting.theme.ATHUtil;

public class ColorUtil {

    private ColorUtil() {
    }

    @ColorInt
    public static int adjustAlpha(@ColorInt int color, @FloatRange(from = 0.0, to = 1.0) float factor) {
        // Scales the existing alpha and leaves RGB unchanged; for example, alpha 200 with factor
        // 0.5 gives 100.
        final int alpha = Math.round(Color.alpha(color) * factor);
        final int red = Color.red(color);
        final int green = Color.green(color);
        final int blue = Color.blue(color);
        return Color.argb(alpha, red, green, blue);
    }

    public static int blendColors(int color1, int color2, @FloatRange(from = 0.0, to = 1.0) float factor) {
        // A factor of 0 yields color1's channels and 1 yields color2's; 0.25 takes 75% of color1.
        // The int casts truncate, so 127.5 becomes 127.
        final float inverseRatio = 1f - factor;
        float r = (Color.red(color1) * inverseRatio) + (Color.red(color2) * factor);
        float g = (Color.green(color1) * inverseRatio) + (Color.green(color2) * factor);
        float b = (Color.blue(color1) * inverseRatio) + (Color.blue(color2) * factor);
        float a = (Color.alpha(color1) * inverseRatio) + (Color.alpha(color2) * factor);
        return Color.argb((int) a, (int) r, (int) g, (int) b);
    }

    public static int color(int color, int alpha) {
        return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
    }

    @ColorInt
    public static int darkenColor(@ColorInt int color) {
        return shiftColor(color, 0.9f);
    }

    public static int darker(int color, float factor) {
        int a = Color.alpha(color);
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);

        // Multiplies R, G and B by factor and keeps alpha; for example, a channel of 200 with 0.8
        // gives 160.
        return Color.argb(a,
                Math.max((int) (r * factor), 0),
                Math.max((int) (g * factor), 0),
                Math.max((int) (b * factor), 0));
    }

    public static int getStatusColor(int color) {
        return darker(color, ToolsApplication.appPref.statusAlpha);
    }

    @ColorInt
    public static int invertColor(@ColorInt int color) {
        final int red = 255 - Color.red(color);
        final int green = 255 - Color.green(color);
        final int blue = 255 - Color.blue(color);
        return Color.argb(Color.alpha(color), red, green, blue);
    }

    public static boolean isColorLight(@ColorInt int color) {
        // Luminance from the 0.299/0.587/0.114 weights, as darkness in 0..1. White gives 0 and
        // counts as light; pure red gives 1 - 0.299 = 0.701 and counts as dark.
        double darkness = 1 - (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
        if (darkness < 0.4) {
            return true; // It's a light color
        } else {
            return false; // It's a dark color
        }
    }

    @ColorInt
    public static int lightenColor(@ColorInt int color) {
        return shiftColor(color, 1.1f);
    }

    @ColorInt
    public static int shiftColor(@ColorInt int color, @FloatRange(from = 0.0, to = 2.0) float by) {
        // A factor of 1 returns the input untouched. Otherwise only HSV value is scaled (0.9
        // darkens, 1.1 lightens), and Color.HSVToColor returns a fully opaque result.
        if (by == 1f) return color;
        final float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[2] *= by; // value component
        color = Color.HSVToColor(hsv);
        return color;
    }

    @ColorInt
    public static int shiftColorDown(@ColorInt int color) {
        return shiftColor(color, 0.9f);
    }

    public static int textColorSecondary(@NonNull Context context) {
        return ATHUtil.resolveColor(context, android.R.attr.textColorSecondary);
    }

    @ColorInt
    public static int withAlpha(@ColorInt int color, @FloatRange(from = 0.0, to = 1.0) float alpha) {
        // Example: alpha 0.5 gives (int) 127.5 = 127. The value is clamped to 0..255 and placed in
        // the top byte over the original RGB.
        int colorAlpha = Math.min(255, Math.max(0, (int) (alpha * 255f)));
        return (colorAlpha << 24) + (0x00FFFFFF & color);
    }

    public static int stripAlpha(@ColorInt int color) {
        // Setting every top-byte bit forces alpha to 255 and keeps RGB.
        return color | 0xff000000;
    }

}
