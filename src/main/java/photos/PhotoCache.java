/*
 * Keeps decoded bitmaps in one shared in-memory LRU cache, keyed by string and bounded by the
 * total bytes of its bitmaps.
 */
package photos;

import android.graphics.Bitmap;
import android.util.LruCache;

import androidx.annotation.Nullable;

/**
 * Crew, car and order photos by id or address, kept in memory up to 8 MB.
 */
public class PhotoCache {

    private static PhotoCache instance;

    /**
     * Size is counted in bytes, so the limit is 8,388,608. Three 1000×1000 ARGB_8888 bitmaps at
     * 4,000,000 bytes each overflow it, and the least recently used one is evicted.
     */
    private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(8 * 1024 * 1024) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };

    public static synchronized PhotoCache getInstance() {
        if (instance == null) {
            instance = new PhotoCache();
        }
        return instance;
    }

    @Nullable
    public Bitmap get(String key) {
        return key != null ? cache.get(key) : null;
    }

    public void put(String key, @Nullable Bitmap bitmap) {
        if (key != null && bitmap != null) {
            cache.put(key, bitmap);
        }
    }
}
