package com.elbebex.dm.cache;

import android.graphics.Bitmap;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class MemoryCache {

    /**
     * The cache
     */
    private Map<String, Bitmap> mCache;

    /**
     * The total size bytes of bitmap currently stored
     */
    private long mSize = 0;

    /**
     * The limitation of the bytes of bitmap for store in memory
     */
    private long mLimit = 1000000;

    public MemoryCache() {
        // Access order is on, so each get moves an entry to the end and iteration starts at the
        // least recently used.
        mCache = Collections.synchronizedMap(new LinkedHashMap<String, Bitmap>(
                10, 1.5f, true)); // LinkedHashMap access order maintain

        // use 10% of available heap size
        setLimit(Runtime.getRuntime().maxMemory() / 10);
    }

    /**
     * Set the limitation for stored memory
     * 
     * @param new_limit
     */
    public void setLimit(long new_limit) {
        mLimit = new_limit;
    }

    /**
     * @param id the key
     * @return Bitmap if cache hit otherwise null
     */
    public Bitmap get(String id) {
        try {
            if (!mCache.containsKey(id)) return null;

            return mCache.get(id);
        } catch (NullPointerException e) {
            return null;
        }
    }

    public void put(String id, Bitmap bitmap) {
        try {
            // The replaced bitmap's size is removed first, so mSize stays the sum of all stored
            // bitmaps.
            if (mCache.containsKey(id)) mSize -= getSizeInBytes(mCache.get(id));
            mCache.put(id, bitmap);
            mSize += getSizeInBytes(bitmap);

            checkSize();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private void checkSize() {
        // Evicts from the least recently used end until under the limit. A bitmap larger than the
        // limit evicts everything, itself included.
        if (mSize > mLimit) {
            Iterator<Map.Entry<String, Bitmap>> iterator = mCache.entrySet().iterator();

            Map.Entry<String, Bitmap> entry;
            while (iterator.hasNext()) {
                entry = iterator.next();
                mSize -= getSizeInBytes(entry.getValue());
                iterator.remove();

                if (mSize <= mLimit) break;
            }
        }
    }

    public void clear() {
        mCache.clear();
        mSize = 0;
    }

    private long getSizeInBytes(Bitmap bitmap) {
        if (null == bitmap) return 0;

        // For example, 100x100 ARGB_8888 is 400 row bytes times 100 rows, 40000 bytes.
        return bitmap.getRowBytes() * bitmap.getHeight();
    }
}
