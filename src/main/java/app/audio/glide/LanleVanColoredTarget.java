package app.audio.glide;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import app.ToolsApplication;
import app.audio.glide.palette.BitmapPaletteTarget;
import app.audio.glide.palette.BitmapPaletteWrapper;

import com.bumptech.glide.request.animation.GlideAnimation;

/**
 * Shows the cover and hands on its palette's colour, or the primary colour when the cover has
 * none or fails to load.
 */
public abstract class LanleVanColoredTarget extends BitmapPaletteTarget {

    public LanleVanColoredTarget(ImageView view) {
        super(view);
    }

    public abstract void onColorReady(int color);

    @Override
    public void onLoadFailed(Exception e, Drawable errorDrawable) {
        super.onLoadFailed(e, errorDrawable);
        onColorReady(ToolsApplication.appPref.primaryColor);
    }

    @Override
    public void onResourceReady(BitmapPaletteWrapper resource, GlideAnimation<? super BitmapPaletteWrapper> glideAnimation) {
        super.onResourceReady(resource, glideAnimation);
        int color = ToolsApplication.appPref.primaryColor;
        onColorReady(resource.getPalette() == null ? color : resource.getPalette().getVibrantColor(color));
    }
}
