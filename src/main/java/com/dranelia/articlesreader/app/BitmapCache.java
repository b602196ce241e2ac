package com.dranelia.articlesreader.app;

import android.graphics.Bitmap;
import android.os.Build;
import android.support.v4.util.LruCache;

/**
 * In-memory bitmap store bounded by total size in kilobytes, not item count; least recently used
 * entries are evicted first.
 */
public class BitmapCache {

    private final LruCache<String, Bitmap> cache;

    public BitmapCache() {
        // Get max available VM memory, exceeding this amount will throw an
        // OutOfMemory exception. Stored in kilobytes as LruCache takes an
        // int in its constructor.
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);

        // Use 1/8th of the available memory for this memory cache.
        final int cacheSize = maxMemory / 8;

        cache = new LruCache<String, Bitmap>(cacheSize) {

            // Before Honeycomb MR1 getByteCount is unavailable, so size is derived from row bytes
            // times height; both are truncated to whole kilobytes.
            protected int sizeOf(String key, Bitmap bitmap) {
                // The cache size will be measured in kilobytes rather than
                // number of items.
                return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1 ? bitmap.getByteCount() / 1024
                        : bitmap.getRowBytes() * bitmap.getHeight() / 1024;
            }
        };
    }

    public Bitmap getBitmap(String key) {
        return cache.get(key);
    }

    /**
     * Keeps the first bitmap stored for a key; later puts for the same key are ignored. The lock
     * makes the check and insert one step for callers of this method.
     */
    public void putBitmap(String key, Bitmap bitmap) {
        synchronized (cache) {
            if (getBitmap(key) == null) {
                cache.put(key, bitmap);
            }
        }
    }
}
