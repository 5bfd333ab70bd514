/*
 * Turns drawables into bitmaps and puts icon-font or resource icons on text views and buttons. The
 * icon methods build an IconicsDrawable with a color and a dp size. The view helpers accept either
 * an IIcon or an Integer drawable resource and call the matching compound-drawable setter.
 */
package app.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.Button;
import android.widget.TextView;

import app.ToolsApplication;

import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.typeface.IIcon;

public class IconUtil {

    public static Bitmap drawableToBitmap(Drawable drawable) {
        // A BitmapDrawable's own bitmap is returned as is, so the caller shares it with the
        // drawable.
        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            if (bitmapDrawable.getBitmap() != null) {
                return bitmapDrawable.getBitmap();
            }
        }

        // 没有固有尺寸时用 1x1 的位图
        Bitmap bitmap;
        if (drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
            bitmap = Bitmap.createBitmap(
                    drawable.getIntrinsicWidth(),
                    drawable.getIntrinsicHeight(),
                    Bitmap.Config.ARGB_8888);
        } else {
            bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        }
        Canvas canvas = new Canvas(bitmap);
        // Bounds are set to the whole canvas so the drawable fills the new bitmap, including the
        // 1x1 fallback.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    public static Drawable icon(Context activity, IIcon iIcon, int color) {
        // Default icon size is 24 dp.
        return icon(activity, iIcon, color, 24);
    }

    public static Drawable icon(Context activity, IIcon iIcon, int color, int size) {
        // A null icon gives a null drawable, which the compound-drawable setters treat as no icon.
        if (iIcon == null) {
            return null;
        }
        return new IconicsDrawable(activity)
                .icon(iIcon)
                .color(color)
                .sizeDp(size);
    }

    /**
     * Here color is a color resource id resolved by colorRes, not a color value.
     */
    public static Drawable iconRes(Context activity, IIcon iIcon, int color) {
        if (iIcon == null) {
            return null;
        }
        return new IconicsDrawable(activity)
                .icon(iIcon)
                .colorRes(color)
                .sizeDp(24);
    }

    public static void textViewIcon(TextView textView, Object o, int color) {
        if (o instanceof IIcon) {
            // The resource branch uses the WithIntrinsicBounds setter so the loaded drawable gets
            // its intrinsic size; the Iconics drawable goes through setCompoundDrawables, which
            // uses whatever bounds it already has.
            textView.setCompoundDrawables(icon(textView.getContext(), (IIcon) o, color), null, null, null);
        } else if (o instanceof Integer) {
            textView.setCompoundDrawablesWithIntrinsicBounds(textView.getResources().getDrawable((Integer) o), null, null, null);
        }
        // Text color is applied for either branch and for any other object type, which leaves the
        // drawables unchanged.
        textView.setTextColor(color);
    }

    public static void textViewTopIcon(TextView textView, Object o, int size) {
        if (o instanceof IIcon) {
            // The top icon is tinted with the shared appPref primary color, not a color from the
            // caller.
            textView.setCompoundDrawables(null, new IconicsDrawable(textView.getContext()).icon((IIcon) o).color(ToolsApplication.appPref.primaryColor).sizeDp(size), null, null);
        } else if (o instanceof Integer) {
            textView.setCompoundDrawablesWithIntrinsicBounds(null, textView.getResources().getDrawable((Integer) o), null, null);
        }
    }

    public static void viewIcon(Button view, Object o, int size) {
        if (o instanceof IIcon) {
            // The icon is tinted with the button's current text color so it matches the label.
            view.setCompoundDrawables(new IconicsDrawable(view.getContext()).icon((IIcon) o).color(view.getCurrentTextColor()).sizeDp(size), null, null, null);
        } else if (o instanceof Integer) {
            view.setCompoundDrawablesWithIntrinsicBounds(view.getResources().getDrawable((Integer) o), null, null, null);
        }
    }

}
