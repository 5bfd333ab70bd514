package app.audio.playing;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Covers in memory, bounded to an eighth of the heap; the least recently used go first.
 */
public class ImageCache extends LruCache<String, Bitmap> {

    public ImageCache() {
        super((int) (Runtime.getRuntime().maxMemory() / 8));
    }

    @Override
    protected int sizeOf(String key, Bitmap bitmap) {
        return bitmap.getByteCount();
    }
}
