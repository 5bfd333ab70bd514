/*
 * Builds a Palette from a bitmap synchronously and returns null for a null bitmap.
 */
package app.audio.util.util;

import android.graphics.Bitmap;
import android.support.annotation.Nullable;
import android.support.v7.graphics.Palette;

public class ColorUtil {

    @Nullable
    public static Palette generatePalette(@Nullable Bitmap bitmap) {
        return bitmap == null ? null : Palette.from(bitmap).generate();
    }
}
