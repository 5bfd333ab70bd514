/*
 * Resolves a colour attribute against a context's theme.
 */
package app.setting.theme;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.AttrRes;

public class ATHUtil {

    public static int resolveColor(Context context, @AttrRes int attr) {
        // With fallback 0, a missing attribute yields transparent black.
        return resolveColor(context, attr, 0);
    }

    /**
     * The theme's colour for attr, or fallback when the theme has none.
     */
    public static int resolveColor(Context context, @AttrRes int attr, int fallback) {
        TypedArray a = context.getTheme().obtainStyledAttributes(new int[]{attr});
        try {
            return a.getColor(0, fallback);
        } finally {
            // recycle sits in finally, so the TypedArray is returned to its pool even when
            // getColor throws.
            a.recycle();
        }
    }
}
