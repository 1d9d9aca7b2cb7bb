/*
 * Guides compass calibration by watching the accuracy reported for the orientation sensor. The
 * sensor listener only records whether the latest accuracy is at least 1, storing it in
 * isCalibrateSuccess. The listener is registered in onResume and removed in onPause and onDestroy.
 * Pressing start shows one of two things. If the flag is already set, a tip says no correction is
 * needed. Otherwise the progress dialog opens, and its preparation starts a thread that waits
 * three seconds, dismisses the dialog and posts the outcome to mHandler, which opens
 * DlgOperationTip with a success or failure message.
 */
package com.teltelio.settings;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltelio.android.map.R;
import com.teltelio.android.tools.TeltelioDefs;
import com.teltelio.gowhere.DlgOperationTip;
import com.teltelio.settings.configs.TeltelioHwnd;

/**
 * 指南针校准
 */
public class SettingCompassActivity extends Activity
        implements View.OnClickListener, TeltelioDefs {

    private static final String TAG = "SettingCompassActivity";
    private static final boolean DBG = false;

    /**
     * @see #onCreateDialog(int)<br/>
     * @see #onPrepareDialog(int, Dialog)<br/>
     */
    private static final int CAL_PROGRESS = 1;

    /**
     * @see #mHandler <br/>
     * @see #onActivityResult(int, int, Intent data)<br/>
     */
    private static final int REQ_CODE = 1;
    /**
     * @see #mHandler <br/>
     */
    private static final int CALIBRATE_SUCCESS = 1;
    /**
     * mHandler is the only reader of these two codes. The worker thread in onPrepareDialog is the
     * only sender.
     */
    private static final int CALIBRATE_FAIL = 2;

    /** 是否校准成功 */
    private boolean isCalibrateSuccess = false;

    private TextView tvHeaderTitle;
    private ImageView ivFinish;
    private Button btnStartCal;
    /**
     * Created in onCreateDialog and dismissed from the worker thread started in onPrepareDialog.
     */
    private ProgressDialog mProgressDialog;
    private SensorManager mSensorManager;
    private Sensor mSensor;

    /**
     * 处理sendMessage(Message msg)<br/>
     * msg.what取值CALIBRATE_SUCCESS,CALIBRATE_FAIL<br/>
     * 使用startActivityForResult(Intent, int)启动DlgOperationTip,
     * 在新创建的Activity中提示校准结果<br/>
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The no-argument Handler is bound to the thread that built the activity. The tip
            // activity is therefore started from that thread, even though the message comes from
            // the worker thread.
            Intent intent = new Intent(SettingCompassActivity.this, DlgOperationTip.class);
            switch (msg.what) {
                case CALIBRATE_SUCCESS: {
                    intent.putExtra(DlgOperationTip.MESSAGE,
                            SettingCompassActivity.this.getString(R.string.calibrating_success));
                    break;
                }
                case CALIBRATE_FAIL: {
                    intent.putExtra(DlgOperationTip.MESSAGE,
                            SettingCompassActivity.this.getString(R.string.calibrating_fail));
                    break;
                }
                // Any other code still launches the tip, but without a MESSAGE extra.
                default:
                    break;
            }
            // The tip is launched with REQ_CODE. onActivityResult matches that code but takes no
            // action on any result.
            startActivityForResult(intent, REQ_CODE);
        }
    };

    public SensorEventListener mSensorEventListener = new SensorEventListener() {

        // The readings themselves are ignored. Only accuracy changes affect calibration.
        @Override
        public void onSensorChanged(SensorEvent event) {

        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
            // Accuracy reports from other sensor types leave the flag unchanged.
            if (sensor.getType() != Sensor.TYPE_ORIENTATION) {
                return;
            }

            // Accuracy 0 (unreliable) and any negative value count as uncalibrated. Low accuracy
            // (1) and anything higher count as calibrated.
            if (accuracy >= 1) {
                isCalibrateSuccess = true;
            } else {
                isCalibrateSuccess = false;
            }
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // requestWindowFeature must be called before setContentView, which is why it comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.setting_compass_activity);
        TeltelioHwnd.addActivity(this);
        this.init();
    }

    /** 初始化界面 */
    private void init() {
        tvHeaderTitle = (TextView) findViewById(R.id.tvHeaderTitle);
        tvHeaderTitle.setText(getString(R.string.compass_calibrate));
        ivFinish = (ImageView) findViewById(R.id.ivFinish);
        ivFinish.setOnClickListener(this);
        btnStartCal = (Button) findViewById(R.id.btnStartCalibrate);
        btnStartCal.setOnClickListener(this);

        mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The listener is registered on every resume. It is removed in onPause, and
        // unregistering there drops it from all sensors.
        mSensorManager.registerListener(mSensorEventListener, mSensor,
                SensorManager.SENSOR_DELAY_NORMAL);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops accuracy callbacks while the screen is not in the foreground.
        mSensorManager.unregisterListener(mSensorEventListener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // This removes the listener a second time after onPause has already done so.
        mSensorManager.unregisterListener(mSensorEventListener);
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ivFinish:
                finish();
                break;
            case R.id.btnStartCalibrate:

                // When already calibrated, the tip is started with plain startActivity, not for a
                // result, so mHandler and onActivityResult are not involved.
                if (isCalibrateSuccess) {
                    Intent intent = new Intent(this, DlgOperationTip.class);
                    intent.putExtra(DlgOperationTip.MESSAGE,
                            getString(R.string.need_not_correction));
                    startActivity(intent);
                } else {
                    // showDialog calls onCreateDialog only the first time, but it calls
                    // onPrepareDialog on every show. Each press therefore starts a new
                    // three-second thread.
                    showDialog(CAL_PROGRESS);
                }
                break;
            default:
                break;
        }
    }

    /**
     * startActivityForResult(Intent, int)启动的提示Activity返回时回调此方法.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == REQ_CODE) {
            switch (resultCode) {
                default:
                    break;
            }
        }
    }

    /**
     * @see #mProgressDialog <br/>
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // A single dialog instance is kept in mProgressDialog so that the worker thread can
        // dismiss it.
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setMessage(getString(R.string.calibrating));
        return mProgressDialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        new Thread(new Runnable() {

            public void run() {
                try {
                    // If the sleep is interrupted, the trace is printed and the outcome is
                    // reported at once.
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                mProgressDialog.dismiss();
                Message msg = mHandler.obtainMessage();
                // The flag is read after the wait, so an accuracy change during the three seconds
                // still counts. Example: accuracy reported as 2 mid-wait yields CALIBRATE_SUCCESS.
                if (isCalibrateSuccess) {
                    msg.what = CALIBRATE_SUCCESS;
                } else {
                    msg.what = CALIBRATE_FAIL;
                }
                mHandler.sendMessage(msg);
            }
        }).start();
    }
}
