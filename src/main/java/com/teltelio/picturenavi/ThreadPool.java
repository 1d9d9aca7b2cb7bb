/*
 * Loads bitmaps for image views on two background worker threads and hands each result back to the
 * thread that created the request. Callers queue ThreadTask objects through the singleton, and
 * every ThreadWorker polls the shared static queue, taking tasks first in, first out. Each task
 * reads the singleton's context and default bitmap, stores its bitmap in BitmapCache under its
 * key, then posts it through its own Handler, which sets it on the view only if the view still
 * carries that key. init must run before the first Instance call, because Instance otherwise
 * builds a pool with null context and bitmap and init then leaves that pool unchanged.
 */
package com.teltelio.picturenavi;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public final class ThreadPool {

    private static final int MAX_WORKER_NUMBER = 2;
    /**
     * Static and shared by every pool instance; it is both the FIFO task list and the monitor that
     * addTask and the workers use for notifyAll and wait.
     */
    private static List<ThreadTask> mTaskQueue = Collections.synchronizedList(new LinkedList<ThreadTask>());
    private static ThreadPool mInstance = null;
    private Context mContext = null;
    private Bitmap mDefBitmap = null;
    private ThreadWorker[] mWorkThread = null;
    private int mWorkNumber = MAX_WORKER_NUMBER;

    private ThreadPool(int pool_worker_num,  Context context, Bitmap defBmp) {
        this.initPool(mWorkNumber, context, defBmp);
    }

    private ThreadPool(Context context, Bitmap defBmp) {
        this.initPool(MAX_WORKER_NUMBER, context, defBmp);
    }

    /**
     * Creating each ThreadWorker starts its thread at once, so the workers begin polling the queue
     * before this method returns.
     */
    private void initPool(int pool_worker_num, Context context, Bitmap defBmp) {

        mWorkNumber = pool_worker_num;
        mContext = context;
        mDefBitmap = defBmp;
        // initial the worker thread
        mWorkThread = new ThreadWorker[mWorkNumber];
        for (int i = 0; i < mWorkThread.length; i++) {
            mWorkThread[i] = new ThreadWorker();
        }
    }

    public synchronized static ThreadPool Instance() {
        if (mInstance == null) {
            mInstance = new ThreadPool(null, null);
        }
        return mInstance;
    }

    public static void init(Context context, Bitmap defBmp) {
        if (mInstance == null) {
            mInstance = new ThreadPool(context, defBmp);
        }
    }

    public static void unInit() {
        if (mInstance != null) {
            mInstance.destroy();
        }
        // With the singleton cleared, the next Instance call builds a fresh pool, with null
        // context and default bitmap unless init runs first.
        mInstance = null;
    }

    public void addTask(ThreadTask newTask) {
        synchronized (mTaskQueue) {
            mTaskQueue.add(newTask);
            // notifyAll wakes idle workers right away instead of leaving them to their 20 ms poll.
            mTaskQueue.notifyAll();
        }
    }

    public void batchAddTask(ThreadTask[] taskes) {
        if (taskes == null || taskes.length == 0)
            return;

        // Null entries are skipped and all others are appended under one lock, so no worker can
        // take part of the batch before the whole batch is queued.
        synchronized (mTaskQueue) {
            for (int i = 0; i < taskes.length; i++) {
                if (taskes[i] != null) {
                    mTaskQueue.add(taskes[i]);
                }
            }
            mTaskQueue.notifyAll();
        }
    }

    /**
     * Only flags each worker to stop: an idle worker notices within one 20 ms wait, and one that
     * is mid-task finishes that task first. Clearing the static queue discards tasks not yet
     * taken.
     */
    public synchronized void destroy() {
        for (int i = 0; i < mWorkNumber; i++) {
           mWorkThread[i].stopWorker();
           mWorkThread[i] = null;
        }
        mTaskQueue.clear();
    }

    class ThreadWorker extends Thread {
        private volatile boolean isRunning = true;
        private boolean isWaiting = true;

        public ThreadWorker() {
            start();
        }

        public void stopWorker() {
            this.isRunning = false;
        }

        public boolean isWaiting() {
            return this.isWaiting;
        }

        @Override
        public void run() {
            ThreadTask r = null;
            while (isRunning) {
                synchronized (mTaskQueue) {
                    // The timed wait makes an idle worker recheck isRunning every 20 ms, so
                    // stopWorker takes effect even without a notify.
                    while (isRunning && mTaskQueue.isEmpty()){
                        try {
                            mTaskQueue.wait(20);
                        } catch (InterruptedException ie) {
                        }
                    }
                    // stopped while the queue was empty
                    if (mTaskQueue.isEmpty()) {
                        // Reaching here with an empty queue means isRunning is false, so continue
                        // ends the outer loop.
                        continue;
                    }
                    // Removing under the lock gives each task to exactly one worker; the task then
                    // runs outside the lock so other workers can take tasks meanwhile.
                    r =  (ThreadTask) mTaskQueue.remove(0);
                }

                if (r != null) {
                    isWaiting = false;
                    try {
                        r.run();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    isWaiting = true;
                }
            }
        }// end of run()
    }// end of class ThreadWorker


    static class ThreadTask implements Runnable {
        String mKey = null;
        ImageView mImageView = null;

        /**
         * Built without a Looper argument, so the Handler belongs to the thread that constructs
         * the task and handleMessage runs there; tasks must be created on a thread with a Looper,
         * such as the UI thread, for the view update.
         */
        Handler mHandler = new Handler() {
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                Bitmap bmp = (Bitmap) msg.obj;

                // The bitmap is applied only if the view's tag is the same String object as this
                // key, so a view re-tagged for another image meanwhile keeps its newer content.
                if (mImageView != null && (String) mImageView.getTag() == mKey) {
                    mImageView.setImageBitmap(bmp);
                }
            }
        };

        public ThreadTask(String key, ImageView image_view) {
            this.mKey = key;
            mImageView = image_view;
           
        }

        public void run() {
            if (mInstance == null) return;

            Bitmap bitmap = null;

            try {
                // A key that parses as a long, such as "42", loads by numeric id 42; any other
                // key, such as "42a", throws NumberFormatException and goes to the String
                // overload.
                final long id = Long.parseLong(mKey);
                    bitmap = PictureFactory.getImageInfo(mInstance.mContext, id, mInstance.mDefBitmap);
            } catch (NumberFormatException nfe) {
                bitmap = PictureFactory.getImageInfo(mInstance.mContext, mKey, mInstance.mDefBitmap);
            }
            BitmapCache.Instance().put(this.mKey, bitmap);

            Message msg = mHandler.obtainMessage();
            msg.obj = bitmap;
            mHandler.sendMessage(msg);
        }
    }// end of class ThreadTask

   
	
}// end of class ThreadPool
