package app.audio.glide.palette;

import android.graphics.Bitmap;
import android.support.v7.graphics.Palette;

/**
 * Wrapper class for the {@link Bitmap} and the generated {@link Palette}
 */
public class BitmapPaletteWrapper {

	  /**
	   * Bitmap and palette are fixed together at construction, so the palette always describes
	   * this bitmap.
	   */
	  private final Bitmap mBitmap;
	  private final Palette mPalette;

	  public BitmapPaletteWrapper(Bitmap bitmap, Palette palette) {
	    mBitmap = bitmap;
	    mPalette = palette;
	  }

	  public Bitmap getBitmap() {
	    return mBitmap;
	  }

	  public Palette getPalette() {
	    return mPalette;
	  }
}
