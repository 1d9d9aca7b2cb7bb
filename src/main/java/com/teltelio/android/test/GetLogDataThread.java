/*
 * Copies the device log into a text file on external storage using a background thread.
 * startWorker checks that the storage is mounted and renames any existing FailedLog.txt by
 * appending the current time. It then starts a logcat process and opens a reader on its output and
 * a writer on a new FailedLog.txt. run copies the output line by line, pausing 10 ms between
 * lines. stopWorker closes both streams and interrupts the thread. The reader and writer fields
 * are shared between the caller's thread and the worker, and run ends once stopWorker has nulled
 * them.
 */
package com.teltelio.android.test;

import android.content.Context;
import android.os.Environment;
import android.widget.Toast;

import com.teltelio.android.map.R;
import com.teltelio.settings.configs.TeltelioConfig;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;

public class GetLogDataThread implements Runnable {
    private static final long SLEEP_TIME = 10; // 10ms
    private boolean mIsStop = false;
    private Thread mRunnable = null;
    private Object mLock = new Object();
    private BufferedReader mReader = null;
    private BufferedWriter mWriter = null;

    /**
     * Calls stopWorker first, so calling it twice closes the earlier streams and drops the earlier
     * thread before new ones are opened. If storage is not mounted, a toast is shown and nothing
     * else changes.
     */
    public void startWorker(Context context) {
        stopWorker();
        Process mLogcatProc = null;
        try {
            final String state = Environment.getExternalStorageState();
            if (!state.equals(Environment.MEDIA_MOUNTED)) {
                Toast.makeText(context, R.string.teltelio_no_sdcard,
                        Toast.LENGTH_LONG).show();
                return;
            }

            mIsStop = false;
            Date dateNow = new Date();
            SimpleDateFormat formatterNow = new SimpleDateFormat(
                    "yyyyMMdd_HHmmss");
            String fileName = formatterNow.format(dateNow);
            // Both paths share the same directory. The existing log is moved aside under a name
            // with the current time in yyyyMMdd_HHmmss form, so each start writes a fresh
            // FailedLog.txt.
            String path = "/" + TeltelioConfig.PATH_SDCARD + "/Gou/FailedLog" + ".txt";
            String pathBack = "/" + TeltelioConfig.PATH_SDCARD + "/Gou/FailedLog"
                    + fileName + ".txt";
            File fileLog = new File(path);
            if (fileLog != null) {
                if (fileLog.isFile()) {
                    fileLog.renameTo(new File(pathBack));
                }
            }

            // With -d, logcat prints the buffer it already holds and exits. The copy therefore
            // reaches end of stream once that dump is written. -v time puts a timestamp on each
            // line.
            String cmd = "logcat -d -v time -s *:V|*:I|*:D|*:W|*:E";

            mLogcatProc = Runtime.getRuntime().exec(cmd);
            mReader = new BufferedReader(new InputStreamReader(
                    mLogcatProc.getInputStream()));
            mWriter = new BufferedWriter(new FileWriter(path));
        } catch (FileNotFoundException e) {
            e.printStackTrace();

            // stopWorker closes whichever of the reader and writer was opened before the failure.
            // The child process is then destroyed so it does not outlive the failed start.
            stopWorker();
            if (mLogcatProc != null) {
                mLogcatProc.destroy();
            }
            mIsStop = true;
            return;
        } catch (IOException e) {
            e.printStackTrace();

            stopWorker();
            if (mLogcatProc != null) {
                mLogcatProc.destroy();
            }
            mIsStop = true;
            return;
        }

        // stopWorker has nulled the previous thread, so in practice a new Thread is created on
        // each successful start.
        if (mRunnable == null) {
            mRunnable = new Thread(this);
        }
        if (!mRunnable.isAlive()) {
            mRunnable.start();
        }
    }

    /**
     * Wakes the worker from its timed wait before closing the streams. After the reader and writer
     * are nulled, the next pass of run sees null and breaks even if it missed the stop flag.
     */
    public void stopWorker() {
        setNotifyAll();
        mIsStop = true;

        if (mReader != null) {
            try {
                mReader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            mReader = null;
        }

        if (mWriter != null) {
            try {
                mWriter.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            mWriter = null;
        }

        if (mRunnable != null) {
            if (mRunnable.isAlive()) {
                mRunnable.interrupt();
            }
            mRunnable = null;
        }
    }

    /**
     * 唤醒所有在锁上等待的线程，防止停止时线程仍处于等待状态
     */
    private void setNotifyAll() {
        try {
            synchronized (this.mLock) {
                this.mLock.notifyAll();
            }
        } catch (IllegalMonitorStateException e) {
        }
    }

    private void waitForTime(long sleepTime) {
        try {
            synchronized (this.mLock) {
                this.mLock.wait(sleepTime);
            }
        } catch (IllegalMonitorStateException e) {
        } catch (InterruptedException e) {
        }
    }

    @Override
    public void run() {

        // Each pass takes local copies of the shared reader and writer, so a concurrent stopWorker
        // cannot null them between the check and their use. After end of stream, readLine returns
        // null and the loop keeps polling every 10 ms until it is stopped.
        while (true) {
            try {
                BufferedReader reader = mReader;
                BufferedWriter writer = mWriter;
                if (reader == null || writer == null) {
                    break;
                }

                String line = reader.readLine();
                if (line != null) {
                    writer.write(line);
                    writer.write("\r\n");
                    writer.flush();
                }
                waitForTime(SLEEP_TIME);
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (mIsStop) {
                break;
            }
        }

    }
}
