/*
 * Shows battery state in the activity's ivPowser image. onReceive maps battery changed and battery
 * low broadcasts to a drawable, and setBatteryIcon picks one by level band. A worker thread, run
 * between startWorker and stopWorker, cycles four drawables. It posts each frame to a handler that
 * sets the same view on the thread that created the receiver. onReceive and the worker both set
 * the image, so the last one to run decides what is shown.
 */
package com.teltelio.android.event;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

import com.teltelio.android.map.R;
import com.teltelio.android.map.TeltelioMap;

public class PowerBroadcastReceiver extends BroadcastReceiver {

    private static final int MSG_UPDATE_TIME = 1;

    private TeltelioMap mActivity = null;
    private ImageView mPowser = null;
    /**
     * Frame index from 0 to 3, wrapping to 0; it survives a stop, so a restart resumes the cycle
     * where it stopped.
     */
    private int mChargingIndex = 0;

    private Thread mThread = null;
    /**
     * Volatile so the worker sees the write from stopWorker; it starts true, so the loop cannot
     * run before startWorker.
     */
    private volatile boolean mStop = true;
    private Runnable mRunnable = new Runnable() {

        @Override
        public void run() {
            int drawableId = R.drawable.battery_e;

            while (!mStop) {
                // Frames run battery_e, battery_h, battery, battery_f; after index 3 the counter
                // wraps to 0.
                switch (mChargingIndex) {
                case 0:
                    drawableId = R.drawable.battery_e;
                    break;
                case 1:
                    drawableId = R.drawable.battery_h;
                    break;
                case 2:
                    drawableId = R.drawable.battery;
                    break;
                case 3:
                    drawableId = R.drawable.battery_f;
                    break;
                default:
                    break;
                }

                mChargingIndex++;
                if (mChargingIndex > 3) {
                    mChargingIndex = 0;
                }
                // View changes must happen on the handler's thread, so each frame goes there as a
                // message with the drawable id in obj.
                Message msg = mHandler.obtainMessage();
                msg.obj = drawableId;
                msg.what = MSG_UPDATE_TIME;
                mHandler.sendMessage(msg);
            }
        }
    };

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
            case MSG_UPDATE_TIME:
                int drawableId = (Integer) msg.obj;
                // Looks the view up again each time instead of using mPowser; both use the same
                // id.
                ImageView ivPowser = (ImageView) mActivity.findViewById(R.id.ivPowser);
                ivPowser.setImageResource(drawableId);
                break;
            default:
                break;
            }
        };

    };

    public PowerBroadcastReceiver(TeltelioMap activity) {
        mActivity = activity;
        // The activity's layout must already contain ivPowser, because onReceive uses the view
        // found here.
        mPowser = (ImageView) mActivity.findViewById(R.id.ivPowser);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action == null) {
            return;
        }
        if (action.equals(Intent.ACTION_BATTERY_CHANGED)) {
            // Missing extras default to 0, and a missing status defaults to unknown.
            int plugType = intent.getIntExtra("plugged", 0);
            int level = intent.getIntExtra("level", 0);
            int scale = intent.getIntExtra("scale", 0);
            int status = intent.getIntExtra("status",
                    BatteryManager.BATTERY_STATUS_UNKNOWN);
            // Clamps level into 0..scale, so the percentage stays within 0..100 for a positive
            // scale.
            if (level > scale) {
                level = scale;
            } else if (level < 0) {
                level = 0;
            }

            // Charging from one of the listed plug values shows the charging icon; any other plug
            // value while charging falls back to the level icon.
            if (status == BatteryManager.BATTERY_STATUS_CHARGING) {
                if (plugType == BatteryManager.BATTERY_PLUGGED_AC || plugType == BatteryManager.BATTERY_PLUGGED_USB
                        || plugType == 3) {
                    mPowser.setImageResource(R.drawable.battery_charg);
                } else {
                    setBatteryIcon(level, scale);
                }
                
            } else if (status == BatteryManager.BATTERY_STATUS_DISCHARGING) {
                setBatteryIcon(level, scale);
            } else if (status == BatteryManager.BATTERY_STATUS_NOT_CHARGING) {
                setBatteryIcon(level, scale);
            } else if (status == BatteryManager.BATTERY_STATUS_FULL) {
                mPowser.setImageResource(R.drawable.battery_f);
            } else if (status == BatteryManager.BATTERY_STATUS_UNKNOWN) {
                setBatteryIcon(level, scale);
            }

        } else if (action.equals(Intent.ACTION_BATTERY_LOW)) {
            // Battery low only sets battery_l; the next battery changed broadcast replaces it.
            mPowser.setImageResource(R.drawable.battery_l);
        }
        
        mPowser.invalidate();
    }

    /**
     * Integer division gives these cases: level 49 of 100 gives battery_l, exactly 50 gives
     * battery_h, 51 to 99 give battery, and 100 gives battery_f.
     */
    private void setBatteryIcon(int level, int scale) {
        // Bands are a quarter of 100 percent, so 25 percent wide; with scale 100, level 30 gives
        // 30 % and battery_l, and 60 gives battery.
        int percetageTotalLevel = 100 / 4;
        int percetage = level * 100 / scale;
        if (percetage >= 0 && percetage < percetageTotalLevel) {
            mPowser.setImageResource(R.drawable.battery_e);
        } else if (percetage >= percetageTotalLevel && percetage < percetageTotalLevel * 2) {
            mPowser.setImageResource(R.drawable.battery_l);
        } else if (percetage == percetageTotalLevel * 2) {
            mPowser.setImageResource(R.drawable.battery_h);
        } else if (percetage >= percetageTotalLevel * 2 && percetage < percetageTotalLevel * 3) {
            mPowser.setImageResource(R.drawable.battery);
        } else if (percetage >= percetageTotalLevel * 3 && percetage < 100) {
            mPowser.setImageResource(R.drawable.battery);
        } else {
            mPowser.setImageResource(R.drawable.battery_f);
        }
    }

    /**
     * The thread is created only if none exists and started only if it is not alive. stopWorker
     * nulls it, so each start after a stop gets a new Thread, since a finished Thread cannot be
     * started again.
     */
    public void startWorker() {
        if (mThread == null) {
            mThread = new Thread(mRunnable);
            mThread.setPriority(Thread.MIN_PRIORITY);
        }

        mStop = false;

        if (!mThread.isAlive()) {
            mThread.start();
        }
    }

    /**
     * The loop ends at its next mStop check; the interrupt alone does not stop it, because the
     * loop neither sleeps nor reads the interrupt flag.
     */
    public void stopWorker() {
        mStop = true;

        if (mThread != null && mThread.isAlive()) {
            mThread.interrupt();
        }
        mThread = null;
    }
}
