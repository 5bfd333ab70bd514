package app.audio.glide.palette;

import android.content.Context;
import android.graphics.Bitmap;

import app.audio.util.util.ColorUtil;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.transcode.ResourceTranscoder;

/**
 * <p>
 *     An implementation of {@link ResourceTranscoder} that converts a {@link Bitmap}
 *     to an {@link Resource<BitmapPaletteWrapper>}
 * </p>
 */
public class BitmapPaletteTranscoder implements ResourceTranscoder<Bitmap, BitmapPaletteWrapper> {

	  /**
	   * Passed to each resource so the bitmap can go back to Glide's pool when the resource is
	   * released.
	   */
	  private final BitmapPool bitmapPool;

	  /**
	   * Constructor uses the {@link BitmapPool} from {@link Glide}
	   *
	   * @param context A {@link Context}
	   */
	  public BitmapPaletteTranscoder(Context context) {
	    // Shares the app-wide Glide pool instead of creating a separate one.
	    this(Glide.get(context).getBitmapPool());
	  }

	  public BitmapPaletteTranscoder(BitmapPool bitmapPool) {
	    this.bitmapPool = bitmapPool;
	  }

	  /**
	   * The palette is computed synchronously from the decoded bitmap on the thread that calls
	   * this transcoder.
	   */
	  @Override
	  public Resource<BitmapPaletteWrapper> transcode(Resource<Bitmap> bitmapResource) {
	    Bitmap bitmap = bitmapResource.get();
	    BitmapPaletteWrapper wrapper = new BitmapPaletteWrapper(bitmap,
	    ColorUtil.generatePalette(bitmap));
	    return new BitmapPaletteResource(wrapper, bitmapPool);
	  }

	  @Override
	  public String getId() {
	    // Glide uses this id in cache keys, so changing it changes which cached results match.
	    return "BitmapPaletteTranscoder.app.radio.lanlevan.glide.palette";
	  }
}
