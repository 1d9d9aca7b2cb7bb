package com.teltelio.picturenavi;

import android.graphics.Bitmap;

import java.lang.ref.SoftReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * In-memory thumbnail cache for ImageLoader, keyed by image ID. Entries are soft references, so
 * the VM may drop them under memory pressure; get then returns null and the image is loaded again.
 */
public class MemoryCache {
    private Map<String, SoftReference<Bitmap>> cache =Collections.synchronizedMap(new HashMap<String, SoftReference<Bitmap>>());

    public Bitmap get(String id){
        SoftReference<Bitmap> ref =cache.get(id);
        if(ref ==null)
            return null;
        return ref.get();
    }

    public void put(String id, Bitmap bitmap){
        cache.put(id, new SoftReference<Bitmap>(bitmap));
    }

    public void clear(){
        cache.clear();
    }
}
