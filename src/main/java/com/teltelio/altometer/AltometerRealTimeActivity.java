/*
 * Shows the current altitude derived from the pressure sensor and lets the user save it or adopt
 * the current pressure as the new reference. Each sensor event turns the reading into a height via
 * TeltelioTools.getHeightForPa against the reference pressure kept in TeltelioConfig; the listener
 * is registered only between onResume and onPause. Saving asks InputNameActivity for a name, then
 * inserts a record with the latest height and pressure and closes the screen.
 */
package com.teltelio.altometer;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.teltelio.android.map.R;
import com.teltelio.android.provider.TeltelioStore;
import com.teltelio.android.tools.TeltelioDefs;
import com.teltelio.android.tools.TeltelioTools;
import com.teltelio.gowhere.InputNameActivity;
import com.teltelio.settings.configs.TeltelioConfig;

public class AltometerRealTimeActivity extends Activity implements
		View.OnClickListener, TeltelioDefs {

	private final static int REQ_CODE_SAVE = 0;
	SensorManager mSensorMgr;
	Sensor mSensor;
	TextView currentHeight;
	/**
	 * Latest pressure reading; onStart sets it to the stored reference until the first sensor
	 * event arrives.
	 */
	double mPressure;
	/**
	 * Height from the latest sensor event; it stays 0.0 until one arrives and is the value
	 * saveAltometer stores.
	 */
	double height;

	SensorEventListener pressureListener = new SensorEventListener() {
		public void onSensorChanged(SensorEvent event) {
			if (event.sensor.getType() == Sensor.TYPE_PRESSURE) {
				mPressure = event.values[0];
				height = TeltelioTools.getHeightForPa(mPressure,
						TeltelioConfig.getInstance().getPressure());
				// The cast truncates toward zero, e.g. 123.9 is shown as "123".
				String heightS = String.valueOf((int) height);
				currentHeight.setText(heightS
						+ getString(R.string.chinese_meter));
			}
		}

		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.altometer_real_time);
		// set listener

		findViewById(R.id.btnReset).setOnClickListener(this);
		findViewById(R.id.ivFinish).setOnClickListener(this);
		findViewById(R.id.ivSave).setOnClickListener(this);
		currentHeight = ((TextView) findViewById(R.id.tvCurrentHeight));

		mSensorMgr = (SensorManager) getSystemService(SENSOR_SERVICE);
		mSensor = mSensorMgr.getDefaultSensor(Sensor.TYPE_PRESSURE);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Before any reading, the reference is passed as both arguments, so the display starts
		// from the height for equal pressures.
		mPressure = TeltelioConfig.getInstance().getPressure();
		String heightS = String.valueOf((int) TeltelioTools.getHeightForPa(
				mPressure, mPressure));
		currentHeight.setText(heightS + getString(R.string.chinese_meter));
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Events are delivered only while the screen is resumed; onPause removes the listener.
		mSensorMgr.registerListener(pressureListener, mSensor,
				SensorManager.SENSOR_DELAY_NORMAL);
	}

	@Override
	protected void onPause() {
		super.onPause();
		mSensorMgr.unregisterListener(pressureListener);
	}

	public void onClick(final View v) {
		switch (v.getId()) {
		case R.id.ivFinish:
			finish();
			break;
		case R.id.ivSave:

			Intent i = new Intent(AltometerRealTimeActivity.this,
					InputNameActivity.class);
			i.putExtra("altometer", true);
			startActivityForResult(i, REQ_CODE_SAVE);

			break;
		case R.id.btnReset:
			// Makes the latest reading the reference that later height computations use.
			TeltelioConfig.getInstance().setPressure(mPressure);
			break;
		default:
			break;
		}
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case REQ_CODE_SAVE:
			if (resultCode == RESULT_OK) {

				// saveAltometer stores the height from the last sensor event, not one recomputed
				// here.
				String name = data.getStringExtra("name");
				saveAltometer(name, mPressure);
				finish();
			}
			break;
		default:
			break;
		}
	}

	private void saveAltometer(String name, double pressure) {
		ContentValues values = new ContentValues();
		values.put("name", name);
		values.put("height", height);
		values.put("pressure", pressure);
		// Milliseconds since the epoch; the list screen sorts on this column, newest first.
		values.put("datetime", System.currentTimeMillis());
		getContentResolver().insert(TeltelioStore.AltometerColumns.CONTENT_URI, values);
	}
}
