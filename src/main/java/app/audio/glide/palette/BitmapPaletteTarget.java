package app.audio.glide.palette;

import android.widget.ImageView;

import com.bumptech.glide.request.target.ImageViewTarget;

/**
 * Extension of {@link ImageViewTarget} that sets the {@link android.graphics.Bitmap}
 * on {@link ImageView#setImageBitmap(android.graphics.Bitmap)}.
 */
public class BitmapPaletteTarget extends ImageViewTarget<BitmapPaletteWrapper> {

	/**
	 * Sole constructor.
	 *
	 * @param view The view to wrap.
	 */
	public BitmapPaletteTarget(ImageView view) {
		// The view is wrapped as given; each loaded resource replaces its bitmap.
		super(view);
	}

	/**
	 * Only the bitmap reaches the view; the palette stays with the wrapper for callers that read
	 * it.
	 */
	@Override
	protected void setResource(BitmapPaletteWrapper resource) {
        view.setImageBitmap(resource.getBitmap());
	}
}
