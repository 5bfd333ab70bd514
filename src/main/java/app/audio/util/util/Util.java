/*
 * Sets the translucent status-bar flag on a window, so content can draw under the status bar.
 */
package app.audio.util.util;

import android.view.Window;
import android.view.WindowManager;

public class Util {

    public static void setStatusBarTranslucent(Window window) {
        window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
    }
}
