/*
 * Glide resource wrapping a bitmap and its palette. Its reported size is the bitmap's byte size,
 * and on recycle the bitmap is offered back to the pool.
 */
package app.audio.glide.palette;

import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.util.Util;

/**
 * Holds a BitmapPaletteWrapper for Glide; its bitmap goes back to the pool when recycled.
 */
public class BitmapPaletteResource implements Resource<BitmapPaletteWrapper> {
    private final BitmapPaletteWrapper wrapper;
    private final BitmapPool bitmapPool;

    public BitmapPaletteResource(BitmapPaletteWrapper wrapper, BitmapPool bitmapPool) {
        this.wrapper = wrapper;
        this.bitmapPool = bitmapPool;
    }

    @Override
    public BitmapPaletteWrapper get() {
        return wrapper;
    }

    @Override
    public int getSize() {
        // The size Glide uses to account this resource in its caches; only the bitmap's bytes are
        // counted.
        return Util.getBitmapByteSize(wrapper.getBitmap());
    }

    @Override
    public void recycle() {
        // When the pool refuses the bitmap, it is recycled directly instead.
        if (!bitmapPool.put(wrapper.getBitmap())) {
            wrapper.getBitmap().recycle();
        }
    }
}
