/*
 * Loads MediaStore thumbnails by image id on a background thread and caches them in memory for
 * image views. init() builds the nested cache and its single worker thread. get(id, view) returns
 * a cached bitmap at once, or returns null and queues a task that loads, scales and stores the
 * thumbnail, then posts it to the view on its UI thread. The outer class doubles as the request
 * object that carries the id and view to the worker. uninit() empties the queue, stops the worker
 * and recycles every cached bitmap and the default one.
 */
package com.teltelio.picturenavi;

import android.content.Context;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Map.Entry;

public class BitmapTaskCache {
    private final static String TAG = "BitmapTaskCache";
    private static final boolean DBG = false;
    /**
     * View that receives the loaded bitmap; together with the id and the two flags below it forms
     * the request handed to the worker.
     */
    ImageView mImageView;
    private long mImageId;
    private boolean mIsStale = true;
    private boolean mQueryPending;
    /**
     * Shared cache behind every static method; null before init() and after uninit().
     */
    private static BitmapCache sBitmapCache = null;

    /**
     * Fetches the MINI_KIND thumbnail for id and scales it to the default bitmap's size. The
     * original is recycled unless scaling returned that same object because the size already
     * matched. Falls back to the default bitmap when no thumbnail is found, returns null without a
     * cache, and on a NullPointerException returns whatever scaled copy exists so far.
     */
    private static Bitmap getImageInfo(Context context, long id) {
        if (sBitmapCache == null) {
            return null;
        }
        Bitmap newbmp = null;
        Bitmap bitmap = null;
        try {
            bitmap = MediaStore.Images.Thumbnails.getThumbnail(
                    context.getContentResolver(), id, MediaStore.Images.Thumbnails.MINI_KIND, null);
            if (bitmap != null) {
                if (sBitmapCache.mDefBitmap != null) {
                    newbmp = Bitmap.createScaledBitmap(bitmap, sBitmapCache.mDefBitmap.getWidth(), sBitmapCache.mDefBitmap.getHeight(), true);
                }
                if (newbmp != bitmap)
                    bitmap.recycle();
            }
            // Cleared so that the finally block recycles only a thumbnail left behind by an
            // exception thrown before this point.
            bitmap = null;
        } catch (NullPointerException e) {
            return newbmp;
        } finally {
            if (bitmap != null) {
                bitmap.recycle();
            }
        }
        if (newbmp == null) {
            newbmp = sBitmapCache.mDefBitmap;
        }
        return newbmp;
    }

    public static void init(Context context, Bitmap defBmp) {
        // Must run before either get(), because both read sBitmapCache without a null check.
        sBitmapCache = new BitmapCache(context, defBmp);
    }

    public static void uninit() {
        if (sBitmapCache != null) {
            // The queue and worker are stopped before the bitmaps are recycled; dropping the
            // reference lets a later init() build a fresh cache and worker.
            sBitmapCache.clearTask();
            sBitmapCache.clearBmp();
        }
        sBitmapCache = null;
    }

    public static Bitmap get(long imageId) {
        return sBitmapCache.get(imageId);
    }

    public static Bitmap get(long imageId, ImageView imageView) {
        // Never blocks: on a miss the load runs on the worker, this returns null, and the view is
        // updated later.
        return sBitmapCache.get(imageId, imageView, false);
    }

    /**
     * Holds the id-keyed, access-ordered bitmap map, its byte total and budget, the worker's task
     * queue, and the default bitmap that sets the thumbnail size.
     */
    static class BitmapCache {
        private long mUseMemBytes;
        private long mMaxMemBytes;
        private Map<Long, Bitmap> mCacheMap;
        private TaskStack mTaskQueue;
        private Context mContext;
        private Bitmap mDefBitmap;

        private BitmapCache(Context context, Bitmap defBmp) {
            mTaskQueue = new TaskStack();
            mCacheMap = Collections.synchronizedMap(new LinkedHashMap<Long, Bitmap>(10, 1.5f, true));
            mUseMemBytes = 0;
            mMaxMemBytes = 1000000;
            mContext = context;
            mDefBitmap = defBmp;
            // Replaces the 1,000,000 set above with a fifth of the heap and applies no cap: a 64
            // MiB heap gives 13,421,772 bytes.
            setLimit(Runtime.getRuntime().maxMemory() / 5);
        }

        private void setLimit(long new_limit) {
            mMaxMemBytes = new_limit;
        }

        private synchronized void clearBmp() {
            if (mCacheMap != null) {
                Iterator<Entry<Long, Bitmap>> iter = mCacheMap.entrySet().iterator(); // iterator of entry set
                while (iter.hasNext()) {
                    Entry<Long, Bitmap> entry = (Entry<Long, Bitmap>) iter.next();
                    final Bitmap bitmap = entry.getValue();
                    if (bitmap != null && !bitmap.isRecycled()) {
                        bitmap.recycle();
                    }
                }
                mCacheMap.clear();
                mCacheMap = null;
            }

            // The default bitmap can also be stored in the map for ids without a thumbnail, so the
            // loop above may already have recycled it; hence the isRecycled() check.
            if (mDefBitmap != null) {
                if (!mDefBitmap.isRecycled()) {
                    mDefBitmap.recycle();
                }
                mDefBitmap = null;
            }
            mUseMemBytes = 0;
        }

        private synchronized void clearTask() {
            if (mTaskQueue != null) {
                if (mTaskQueue.mThingsToLoad != null) {
                    mTaskQueue.mThingsToLoad.clear();
                    mTaskQueue.mThingsToLoad = null;
                }

                if (mTaskQueue.mWorkerThread != null) {
                    // The stop flag plus the interrupt end the worker's loop even while it waits;
                    // its NullPointerException catch absorbs the attempt to lock the now-nulled
                    // list.
                    mTaskQueue.mWorkerStop = true;
                    if (mTaskQueue.mWorkerThread.isAlive()) {
                        mTaskQueue.mWorkerThread.interrupt();
                    }
                    mTaskQueue.mWorkerThread = null;
                }
                mTaskQueue = null;
            }
            mContext = null;
        }

        private synchronized void checkSize() {
            if (mUseMemBytes > mMaxMemBytes) {
                // Evicts from the least-recently-used end, subtracting each entry's size, until
                // the total fits.
                Iterator<Entry<Long, Bitmap>> iter = mCacheMap.entrySet().iterator(); // iterator of entry set
                while (iter.hasNext()) {
                    Entry<Long, Bitmap> entry = (Entry<Long, Bitmap>) iter.next();
                    final Bitmap bitmap = entry.getValue();
                    mUseMemBytes -= getSizeInBytes(bitmap);
                    // Not recycled: an image view may still show it; the collector frees it.
                    iter.remove();
                    if (mUseMemBytes <= mMaxMemBytes) {
                        break;
                    }
                }
            }
        }

        private synchronized long getSizeInBytes(Bitmap bitmap) {
            if (bitmap == null) {
                return 0;
            }
            return bitmap.getRowBytes() * bitmap.getHeight();
        }

        private synchronized void pushTask(Runnable r) {
            mTaskQueue.push(r);
        }

        private Bitmap get(long imageId, ImageView imageView, boolean canBlock) {
            Bitmap result = null;
            Runnable r = null;

            // On a miss a fresh request object is built each time, so its flags always allow
            // scheduling. Repeated misses for one id each queue their own load, and put() then
            // replaces the earlier bitmap.
            synchronized (mCacheMap) {
                result = mCacheMap.get(imageId);
                if (result != null) {
                    return result;
                }
                // Request object handed to the worker thread
                final BitmapTaskCache object = new BitmapTaskCache();
                object.mImageId = imageId;
                object.mImageView = imageView;
                if (object.mIsStale && !object.mQueryPending) {
                    object.mIsStale = false;

                    r = new Runnable() {
                        public void run() {
                            updateImage(object);
                        }
                    };
                    object.mQueryPending = true;
                }
            }

            if (r != null) {
                // canBlock true loads on the calling thread. The result stays null either way,
                // since the bitmap reaches the cache only through updateImage().
                if (canBlock) {
                    r.run();
                } else {
                    pushTask(r);
                }
            }
            return result;
        }

        private Bitmap get(long imageId) {
            synchronized (mCacheMap) {
                return mCacheMap.get(imageId);
            }
        }

        private synchronized void put(long imageId, Bitmap bitmap) {
            if (mCacheMap == null) {
                return;
            }
            synchronized (mCacheMap) {
                // The replaced bitmap's size is subtracted first, so the total counts each stored
                // entry once.
                if (mCacheMap.containsKey(imageId)) {
                    mUseMemBytes -= getSizeInBytes(mCacheMap.get(imageId));
                }
                mCacheMap.put(imageId, bitmap);
                mUseMemBytes += getSizeInBytes(bitmap);
                checkSize();
            }
        }

        final void updateImage(BitmapTaskCache c) {
            if (c == null) {
                return;
            }
            final BitmapTaskCache t = c;
            // Runs on the worker thread, or on the caller's thread when canBlock is true. The
            // default bitmap comes back when no thumbnail exists, so it is cached under that id
            // too.
            final Bitmap bitmap = getImageInfo(mContext, t.mImageId);
            if (bitmap != null) {
                put(t.mImageId, bitmap);
                if (t.mImageView != null) {
                    final BitmapTaskCache c2 = t;
                    synchronized (t.mImageView) {
                        // setImageBitmap is posted because a view may only be changed on the
                        // thread that created it.
                        t.mImageView.post(new Runnable() {
                            public void run() {
                                c2.mImageView.setImageBitmap(bitmap);
                            }
                        });
                    }
                }
            }

            // Clears the pending flag and wakes any thread waiting on this request object, even
            // when nothing was loaded.
            synchronized (t) {
                t.mQueryPending = false;
                t.notifyAll();
            }
        }

        /**
         * Single-worker task queue: push() appends and wakes the worker, which takes tasks from
         * the front, so tasks run one at a time in push order.
         */
        static class TaskStack {
            ArrayList<Runnable> mThingsToLoad = null;
            private Thread mWorkerThread = null;
            volatile boolean mWorkerStop = false;

            public TaskStack() {
                mThingsToLoad = new ArrayList<Runnable>();
                mWorkerThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        while (!mWorkerStop) {
                            Runnable r = null;
                            try {
                                synchronized (mThingsToLoad) {
                                    if (mThingsToLoad.size() == 0) {
                                        try {
                                            // Waits until push() notifies or clearTask()
                                            // interrupts. The size is checked again afterwards
                                            // because the wait can end with the list still empty.
                                            mThingsToLoad.wait();
                                        } catch (InterruptedException e) {
                                        } catch (IllegalMonitorStateException e) {
                                        }
                                    }
                                    if (mThingsToLoad.size() > 0) {
                                        r = mThingsToLoad.remove(0);
                                    }
                                }
                            } catch (NullPointerException e) {
                            }
                            if (r != null) {
                                // Runs outside the list lock so that push() is not held up while a
                                // thumbnail loads.
                                r.run();
                            }
                        }
                    }
                });
                mWorkerThread.start();
            }

            private void push(Runnable r) {
                synchronized (mThingsToLoad) {
                    mThingsToLoad.add(r);
                    mThingsToLoad.notify();
                }
            }
        }

    }
}
