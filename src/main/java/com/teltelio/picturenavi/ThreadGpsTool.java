/*
 * Runs the picture list's GPS lookups on a small set of background threads and writes the results
 * back into list rows. Callers get the singleton through init or Instance, then queue
 * ThreadGpsTask jobs with addTask or batchAddTask. Each ThreadWorker takes jobs from the shared
 * static queue; a job reads the file's GPS point, stores it in GpsCache, computes distance and
 * direction, and passes them through its own Handler to set two TextViews. unInit stops the
 * workers, empties the queue and clears the singleton, and a job that starts after that does
 * nothing.
 */
package com.teltelio.picturenavi;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.teltelio.android.parcel.WayPointParcel;
import com.teltelio.android.tools.TeltelioDefs;
import com.teltelio.android.tools.TeltelioTools;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * 多线程工具类
 */

public class ThreadGpsTool {
    /**
     * Both init and Instance use the one-argument constructor, so the pool gets this many workers.
     */
    private static final int MAX_WORKER_NUMBER = 2; // 默认线程数

    static ThreadGpsTool mInstance = null;
    Context mContext = null;
    /**
     * Static, so the same queue outlives each instance; destroy only clears it. Its monitor is
     * used for both adds and the workers' wait and notify.
     */
    private static List<ThreadGpsTask> mTaskQueue = Collections
            .synchronizedList(new LinkedList<ThreadGpsTask>()); // 同步安全
    private ThreadWorker[] mWorkThread = null;
    private int mWorkNumber = MAX_WORKER_NUMBER;

    static {
        System.loadLibrary("minisun");
        System.loadLibrary("Navi");
        System.loadLibrary("sde");
    }

    private ThreadGpsTool(Context context) {
        initPool(MAX_WORKER_NUMBER, context);
    }

    private ThreadGpsTool(int poolWorkerNum, Context context) {
        initPool(mWorkNumber, context);
    }

    /**
     * Each ThreadWorker starts itself in its constructor, so the workers begin polling the queue
     * before initPool returns.
     */
    private void initPool(int maxWorkerNumber, Context context) {
        mWorkNumber = maxWorkerNumber;
        mContext = context;

        mWorkThread = new ThreadWorker[mWorkNumber];
        for (int i = 0; i < mWorkThread.length; i++) {
            mWorkThread[i] = new ThreadWorker();
        }
    }

    /**
     * If init has not run, the instance is made with a null context. In that case the handler
     * never sets distance text, though direction is still shown.
     */
    public synchronized static ThreadGpsTool Instance() {
        if (mInstance == null) {
            mInstance = new ThreadGpsTool(null);
        }
        return mInstance;
    }

    /**
     * Only creates an instance when none exists, so a context passed after Instance() has already
     * made one is ignored.
     */
    public static void init(Context context) {
        if (mInstance == null) {
            mInstance = new ThreadGpsTool(context);
        }
    }

    public static void unInit() {
        if (mInstance != null) {
            mInstance.destroy();
        }

        mInstance = null;
    }

    /**
     * Same native formatter as the list screen; its result is split at the comma.
     */
    public static native String NumAddDistanceUnit(float value);

    // 添加任务
    public void addTask(ThreadGpsTask newTask) {
        // notifyAll wakes waiting workers at once; without it they would still notice the task
        // within their 20 ms wait.
        synchronized (mTaskQueue) {
            mTaskQueue.add(newTask);
            mTaskQueue.notifyAll();
        }
    }

    // 添加多个任务
    public void batchAddTask(ThreadGpsTask[] taskes) {
        // A null or empty array is ignored and null entries are skipped; a single notifyAll covers
        // the whole batch.
        if (taskes != null && taskes.length != 0) {
            synchronized (mTaskQueue) {
                for (int i = 0; i < taskes.length; i++) {
                    if (taskes[i] != null) {
                        mTaskQueue.add(taskes[i]);
                    }
                }
                mTaskQueue.notifyAll();
            }
        }
    }

    /**
     * Only flags each worker to stop and does not wait. A worker finishes its current task, and an
     * idle one exits within about 20 ms.
     */
    public synchronized void destroy() {
        for (int i = 0; i < mWorkNumber; i++) {
            mWorkThread[i].stopWorker();
            mWorkThread[i] = null;
        }

        mTaskQueue.clear();
    }

    class ThreadWorker extends Thread {
        /**
         * Volatile because stopWorker sets it from another thread.
         */
        private volatile boolean isRunning = true; // 与 while（）一起决定线程是否能够循环运行
        /**
         * False only while a task is running.
         */
        private boolean isWaiting = true; // 获取线程状态

        public ThreadWorker() {
            start();
        }

        public void stopWorker() {
            isRunning = false;
        }

        public boolean isWaiting() {
            return isWaiting;
        }

        /**
         * Waits in 20 ms slices because stopWorker does not notify; this way a stop is seen soon
         * even with an empty queue. Tasks are taken from the head, in FIFO order, and an exception
         * from a task is printed while the loop continues.
         */
        public void run() {
            while (isRunning) {
                ThreadGpsTask task = null;

                synchronized (mTaskQueue) {// 同步
                    while (isRunning && mTaskQueue.isEmpty()) { // 任务列表是空的，则等待
                        try {
                            mTaskQueue.wait(20);
                        } catch (InterruptedException e) {
                        }
                    }

                    // 已停止则退出
                    if (!isRunning) {
                        break;
                    }

                    // The queue is known to be non-empty here, because the empty check and this
                    // removal happen under the same lock.
                    task = (ThreadGpsTask) mTaskQueue.remove(0); // 去掉任务并返回
                }

                if (task != null) {
                    isWaiting = false; // 状态
                    try {
                        task.run();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    isWaiting = true; // 状态
                }
            }
        }
    }

    // GPS取角度和方向线程
    static class ThreadGpsTask implements Runnable, TeltelioDefs {
        /**
         * The image path, which is both the GpsCache key and the value compared against the row
         * views' tags.
         */
        String mKey = null;
        TextView mDisView = null;
        TextView mDirView = null;
        private double mStartLong; // 起始点经度
        private double mStartLati; // 起始点纬度

        // 保持和取缓存一致，用图库中照片路径作key
        public ThreadGpsTask(String key, TextView disView, TextView dirView) {
            mKey = key;
            mDisView = disView;
            mDirView = dirView;
        }

        /**
         * Expects the start point already divided by 100000, as the adapter stores it.
         */
        public void setCurrGps(double longitude, double latitude) {
            mStartLong = longitude;
            mStartLati = latitude;
        }

        /**
         * Runs on a worker thread. The lookup result is put into GpsCache even when it is null.
         * The distance is truncated to an int, so 1234.9 becomes 1234. A null obj in the message
         * signals that the picture has no GPS point.
         */
        public void run() {
            if (mInstance != null) {
                WayPointParcel obj = TeltelioTools.GetJpgGps(mKey);
                GpsCache.Instance().put(mKey, obj);// 并把图库照片经度放到缓存中去
                if (obj != null) {
                    long longtitude = (long) (obj.mCX * 100000.0);
                    long latitude = (long) (obj.mCY * 100000.0);

                    int value = (int) TeltelioTools.getDistance(mStartLati,
                            mStartLong, obj.mCY, obj.mCX);// 当前位置与所选图片拍摄点距离
                    String strDirection = TeltelioTools.GetDirAngle(longtitude, // 由当前位置经纬度坐标点，得到图库中相片拍摄方向
                            latitude);

                    // The Handler was created when the task was built, so it belongs to that
                    // thread's looper; tasks built in getView therefore deliver on the UI thread.
                    Message msg = mHandler.obtainMessage();

                    msg.obj = strDirection;
                    msg.arg1 = value;
                    mHandler.sendMessage(msg);
                } else {
                    // 如果GPS信息为空，则不显示
                    Message msg = mHandler.obtainMessage();
                    msg.obj = null;
                    mHandler.sendMessage(msg);
                }
            }
        }

        // 数据处理的Handler
        Handler mHandler = new Handler() {
            // Text is written only if the view's tag is the same String object as mKey, meaning
            // the row still shows this file. For distance: two or more parts with a non-blank unit
            // give number plus unit, a blank unit leaves the text unchanged, and one part gives
            // the number plus "m". Visibility is changed whatever the tag check found.
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                String strDirection = (String) msg.obj;
                // 在显示计算结果之前，首先判断GPS是否取得了。
                if (strDirection != null) { // 显示距离和方向的照片，距离和方向应该不为空
                    int value = msg.arg1; // 读出当前位置与图片点距离值
                    String strDistance = NumAddDistanceUnit(value); // 调用jni函数，按一定方式处理距离值
                    String arr[] = strDistance.split(",");

                    if (mDisView != null) {
                        if ((String) mDisView.getTag() == mKey) {
                            if (mInstance != null && mInstance.mContext != null) {
                                if (arr.length >= 2) {
                                    if (arr[1] != null
                                            && !arr[1].trim().equals("")) {
                                        mDisView.setText((arr[0] + arr[1]));
                                    }
                                } else {
                                    mDisView.setText((arr[0] + "m")); // 设置：距离
                                }
                            }
                        }
                    }

                    if (mDirView != null) {
                        if ((String) mDirView.getTag() == mKey) {
                            mDirView.setText(strDirection); // 设置：方向
                        }
                    }

                    // 把显示标志放到最后，
                    if (mDisView != null) mDisView.setVisibility(View.VISIBLE);
                    if (mDirView != null) mDirView.setVisibility(View.VISIBLE);
                } else {
                    // 如果GPS信息为空，则不显示
                    if (mDisView != null) mDisView.setVisibility(View.GONE);
                    if (mDirView != null) mDirView.setVisibility(View.GONE);
                }
            }
        };
    }
}
