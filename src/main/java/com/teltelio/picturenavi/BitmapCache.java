/*
 * Keeps decoded bitmaps in one process-wide, string-keyed memory cache with a byte budget.
 * Instance() creates the shared object on first use, and unInit() recycles every stored bitmap and
 * drops the object, so the next Instance() starts empty. put() adds a bitmap only for a new key,
 * adds its byte size to a running total and then calls checkSize(). checkSize() evicts the
 * least-recently-accessed entries until the total fits the limit. get() reads through the same
 * map, which marks the entry as recently used.
 */
package com.teltelio.picturenavi;

import android.graphics.Bitmap;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Map.Entry;

public class BitmapCache {
    private final static String TAG = "BitmapCache";
    private static final boolean DBG = false;
    /**
     * Upper bound of 1,000,000 bytes; setLimit() never lets the budget go above it.
     */
    private static final int MAX_MEM_BYTES = 10 * 100 * 1000;
    private static BitmapCache mInstance = null;

    private Map<String, Bitmap> mCacheMap;
    private long mUseMemBytes;
    private long mMaxMemBytes;

    private BitmapCache() {
        // The map is access-ordered: each get moves an entry to the end, so iteration starts at
        // the entry used longest ago, which checkSize() evicts first.
        mCacheMap = Collections.synchronizedMap(
                new LinkedHashMap<String, Bitmap>(10, 1.5f, true) // Hashtable with least-recently-used
        );
        mUseMemBytes = 0;
        mMaxMemBytes = MAX_MEM_BYTES;
        // The budget is a fifth of the heap, then capped: a 64 MiB heap gives 13,421,772 bytes,
        // cut back to 1,000,000.
        setLimit(Runtime.getRuntime().maxMemory() / 5);
    }

    public static BitmapCache Instance() {
        if (mInstance == null) {
            mInstance = new BitmapCache();
        }
        return mInstance;
    }

    public static void unInit() {
        if (mInstance != null) {
            mInstance.clearCache();
        }
        mInstance = null;
    }

    private void setLimit(long new_limit) {
        mMaxMemBytes = new_limit;
        if (mMaxMemBytes > MAX_MEM_BYTES) {
            mMaxMemBytes = MAX_MEM_BYTES;
        }
    }

    /**
     * Recycles each cached bitmap, so callers must not draw any of them afterwards, then nulls the
     * map; only unInit() calls this, right before dropping the instance.
     */
    private synchronized void clearCache() {
        if (mCacheMap != null) {
            Iterator<Entry<String, Bitmap>> iter = mCacheMap.entrySet().iterator(); // iterator of entry set
            while (iter.hasNext()) {
                Entry<String, Bitmap> entry = (Entry<String, Bitmap>) iter.next();
                final Bitmap bitmap = entry.getValue();
                if (bitmap != null && !bitmap.isRecycled()) {
                    bitmap.recycle();
                }
            }
            mCacheMap.clear();
            mCacheMap = null;
        }
        mUseMemBytes = 0;
    }

    private void checkSize() {
        if (mUseMemBytes > mMaxMemBytes) {
            synchronized (mCacheMap) {
                // Walks from least- to most-recently used. With a 1,000,000 budget, a 1,200,000
                // total and 300,000-byte entries, one removal brings the total to 900,000 and the
                // loop stops.
                Iterator<Entry<String, Bitmap>> iter = mCacheMap.entrySet().iterator(); // iterator of entry set
                while (iter.hasNext()) {
                    Entry<String, Bitmap> entry = (Entry<String, Bitmap>) iter.next();
                    final Bitmap bitmap = entry.getValue();
                    mUseMemBytes -= getSizeInBytes(bitmap);
                    // Evicted bitmaps are only dropped, not recycled: rows may still draw them,
                    // and the collector frees them once no view holds them.
                    iter.remove();
                    if (mUseMemBytes <= mMaxMemBytes) {
                        break;
                    }
                }
            }
        }
    }

    private synchronized long getSizeInBytes(Bitmap bitmap) {
        if (bitmap == null) {
            return 0;
        }
        // Pixel memory is row stride times rows, e.g. a 96x96 ARGB_8888 bitmap is 384 x 96 =
        // 36,864 bytes.
        return bitmap.getRowBytes() * bitmap.getHeight();
    }

    /**
     * Get object from memory cache.
     */
    public Bitmap get(String key) {
        synchronized (mCacheMap) {
            return mCacheMap.get(key);
        }
    }

    /**
     * Put bitmap into memory cache.
     */
    public void put(String key, Bitmap bitmap) {
        boolean bContain = false;
        synchronized (mCacheMap) {
            // An existing key keeps its old bitmap; the new one is neither stored nor counted.
            bContain = mCacheMap.containsKey(key);
            if (!bContain) {
                mCacheMap.put(key, bitmap);
                mUseMemBytes += getSizeInBytes(bitmap);
            }
        }
        // If the new bitmap alone exceeds the limit, eviction reaches it too and drops it.
        checkSize();
    }
}
