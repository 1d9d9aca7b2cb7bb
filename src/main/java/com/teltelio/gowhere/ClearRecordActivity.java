/*
 * Shows a yes/no confirmation screen and reports the user's choice to the caller as an activity
 * result. Callers can replace the prompt text and turn off its single-line and ellipsis settings
 * through extras read in onCreate. Yes returns RESULT_OK and No returns RESULT_CANCELED, each
 * closing the screen. A separate timer path runs mRunnable on a worker thread, which waits on
 * mLock for up to SLEEP_TIME and then posts MSG_RESULT. mHandler then picks the result from the
 * BTNTYPE extra and finishes. startThread and stopThread share mIsStop, mThread and mLock to run
 * and end that thread.
 */
package com.teltelio.gowhere;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.teltelio.android.map.R;
import com.teltelio.android.tools.TeltelioDefs;

public class ClearRecordActivity extends Activity implements
        View.OnClickListener,
        TeltelioDefs {
    /**
     * Extra key read by mHandler; the value 2, also the default when the extra is missing, gives
     * RESULT_CANCELED and any other value gives RESULT_OK.
     */
    public static final String BTNTYPE = "type";

    private static final int MSG_RESULT = 1;
    /**
     * Milliseconds passed to mLock.wait, so the timer path closes the screen after about eight
     * seconds unless woken sooner.
     */
    private static final int SLEEP_TIME = 8000;

    /**
     * Read by mRunnable once, before it waits; startThread clears it and stopThread sets it.
     */
    private boolean mIsStop = false;
    private Thread mThread = null;
    /**
     * Monitor shared by waitTime and NotifyAll; wait and notifyAll must both hold it, which is why
     * each runs inside synchronized (mLock).
     */
    private Object mLock = new Object();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.clear_record_activity);

        findViewById(R.id.btnYes).setOnClickListener(this);
        findViewById(R.id.btnNo).setOnClickListener(this);

        Intent intent = getIntent();
        // Without a title_name extra, the layout's own prompt text and settings are left
        // unchanged.
        String title = intent.getStringExtra("title_name");
        if (title != null) {
            // Both flags default to true, so only an explicit false changes the TextView; for
            // example title_singleline=false lets a long prompt wrap.
            boolean singed = intent.getBooleanExtra("title_singleline", true);
            ((TextView) findViewById(R.id.tvPrompt)).setText(title);
            if (!singed) {
                ((TextView) findViewById(R.id.tvPrompt)).setSingleLine(false);
            }
            boolean bEllipsize = intent.getBooleanExtra("title_ellipsize", true);
            if (!bEllipsize) {
                ((TextView) findViewById(R.id.tvPrompt)).setEllipsize(null);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnYes:
                Intent intent = new Intent();

                // The result carries an empty intent, so callers receive a non-null data intent
                // with no extras.
                setResult(RESULT_OK, intent);
                finish();
                break;
            case R.id.btnNo:
                setResult(RESULT_CANCELED);
                finish();
                break;
        }
    }

    /**以下是定义的线程*/
    public Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            // If mIsStop is already set when the thread starts, nothing is posted and the thread
            // ends.
            if (!mIsStop) {
                waitTime(SLEEP_TIME);

                Message msg = mHandler.obtainMessage();
                msg.what = MSG_RESULT;
                mHandler.sendMessage(msg);
            }
        }
    };
	
	/*******************************************************
     * 线程的基本操作函数
	 * 线程的启动
	 * 线程的停止
	 * 线程的休眠
	 * 线程的恢复
	 * *****************************************************/

    /** 线程启动*/
    public void startThread() {
        // stopThread runs first so a running thread is interrupted and mThread is set to null; a
        // Thread cannot be started twice, so a fresh one is always created here.
        stopThread();
        mIsStop = false;

        if (mThread == null) {
            mThread = new Thread(mRunnable);
        }

        mThread.start();
    }

    /** 线程停止*/
    public void stopThread() {
        // Wakes a thread blocked in waitTime before the stop flag is set and the thread is
        // interrupted.
        NotifyAll();
        mIsStop = true;
        if (mThread != null) {
            if (mThread.isAlive()) {
                mThread.interrupt();
            }
            mThread = null;
        }
    }

    // 唤醒所有线程
    private void NotifyAll() {
        try {
            synchronized (mLock) {
                mLock.notifyAll();
            }

        } catch (java.lang.IllegalMonitorStateException e) {
        }
    }

    private void waitTime(long time) {
        try {
            synchronized (mLock) {
                // Returns early on notifyAll or interrupt; the InterruptedException is swallowed,
                // so run continues and posts its message either way.
                mLock.wait(time);
            }

        } catch (IllegalMonitorStateException e) {
        } catch (InterruptedException e) {
        }
    }

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_RESULT:
                    // Example: BTNTYPE 1 gives RESULT_OK; BTNTYPE 2 or no extra gives
                    // RESULT_CANCELED.
                    int btnType = getIntent().getIntExtra(BTNTYPE, 2);
                    if (btnType == 2) {
                        setResult(RESULT_CANCELED);
                    } else {
                        setResult(RESULT_OK);
                    }

                    finish();
                    break;
            }
        }
    };

}
