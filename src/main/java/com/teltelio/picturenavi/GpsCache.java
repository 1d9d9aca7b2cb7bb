/*
 * Caches waypoint parcels by string key in one shared, synchronized map with no size limit.
 * Instance() creates the shared object lazily, and unInit() empties and drops it. put() keeps the
 * first value stored for a key and ignores later ones.
 */
package com.teltelio.picturenavi;

import com.teltelio.android.parcel.WayPointParcel;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache for gps points.
 */
public class GpsCache {
    private final static String TAG = "GpsCache";
    private static final boolean DBG = false;
    private static GpsCache mInstance = null;

    private Map<String, WayPointParcel> mCacheGps;

    /**
     * The constructor is public, so other instances can exist beside the shared one from
     * Instance().
     */
    public GpsCache() {
        // Access order is kept, but nothing is ever evicted, so it affects only iteration order.
        mCacheGps = Collections.synchronizedMap(
                new LinkedHashMap<String, WayPointParcel>
                        (10, 1.5f, true) // Hashtable with least-recently-used
        );
    }

    public static GpsCache Instance() {
        if (mInstance == null) {
            mInstance = new GpsCache();
        }
        return mInstance;
    }

    public static void unInit() {
        if (mInstance != null) {
            mInstance.clearCache();
        }
        mInstance = null;
    }

    private void clearCache() {
        if (mCacheGps != null) {
            mCacheGps.clear();
        }
        // The map stays null afterwards; unInit() drops the instance too, so Instance() builds a
        // new one.
        mCacheGps = null;
    }

    /**
     * Get object from memory cache.
     */
    public WayPointParcel get(String key) {
        synchronized (mCacheGps) {
            return mCacheGps.get(key);
        }
    }

    /**
     * Put object into memory cache.
     */
    public void put(String key, WayPointParcel object) {
        synchronized (mCacheGps) {
            if (!mCacheGps.containsKey(key)) {
                mCacheGps.put(key, object);
            }
        }
    }
}
