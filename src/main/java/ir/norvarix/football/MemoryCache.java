/*
 * The budget is maxMemory / 4 in bytes, and each bitmap weighs its getByteCount, so a 256 MB heap
 * holds 64 MB of bitmaps before the least recently used are dropped.
 */
package ir.norvarix.football;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Bitmaps by URL, kept within a quarter of the heap; the least recently used go first.
 */
public class MemoryCache {
    private LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 4)) {
        @Override
        protected int sizeOf(String url, Bitmap bitmap) {
            return bitmap.getByteCount();
        }
    };

    public Bitmap get(String url) {
        // LruCache rejects null keys, so a null url is answered as a miss instead.
        return url == null ? null : cache.get(url);
    }

    /**
     * A failed load gives a null bitmap, which is not kept.
     */
    public void put(String url, Bitmap bitmap) {
        if (url != null && bitmap != null)
            cache.put(url, bitmap);
    }

    public void clear() {
        cache.evictAll();
    }
}
