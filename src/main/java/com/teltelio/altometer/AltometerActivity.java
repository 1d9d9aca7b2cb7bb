/*
 * Shows the height and pressure from the device's pressure sensor, converted against the reference
 * pressure in TeltelioConfig. It also lets the user mark the current pressure and later see the
 * height difference to it. The sensor listener stores each reading in mPressure and redraws
 * through showCurrent, which also keeps height current. The marker and difference actions in
 * onClick read those two fields. The listener is registered in onResume and removed in onPause, so
 * readings arrive only while the screen is in front.
 */
package com.teltelio.altometer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.teltelio.android.map.R;
import com.teltelio.android.tools.TeltelioDefs;
import com.teltelio.android.tools.TeltelioTools;
import com.teltelio.settings.configs.TeltelioConfig;

/**
 * Altometer home: current altitude and pressure from the pressure sensor, the entries to the
 * real-time and saved-records screens, and a tool that marks an initial altitude and computes the
 * difference to it.
 */
public class AltometerActivity extends Activity implements
		View.OnClickListener, TeltelioDefs {

	SensorManager mSensorMgr;
	Sensor mSensor;
	TextView tvCurrentHeight;
	TextView tvMarker;
	/**
	 * Last pressure in hPa, as the pressure sensor reports it in values[0]; written by the
	 * listener and by onStart.
	 */
	double mPressure;
	/**
	 * Height last computed by showCurrent; the marker text reuses this value rather than computing
	 * it again.
	 */
	double height;
	/** Pressure at the marked initial altitude, 0 when nothing is marked. */
	double mMarkPressure = 0;

	SensorEventListener pressureListener = new SensorEventListener() {
		public void onSensorChanged(SensorEvent event) {
			// Only pressure events change the reading; the listener is registered for the pressure
			// sensor alone.
			if (event.sensor.getType() == Sensor.TYPE_PRESSURE) {
				mPressure = event.values[0];
				showCurrent();
			}
		}

		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.altometer_activity);

		((TextView) findViewById(R.id.tvHeaderTitle)).setText(R.string.altometer_t);
		findViewById(R.id.ivFinish).setOnClickListener(this);
		findViewById(R.id.ivUp).setVisibility(View.GONE);
		findViewById(R.id.ivDown).setVisibility(View.GONE);
		// INVISIBLE, unlike GONE, keeps the view's space in the layout.
		findViewById(R.id.llEdit).setVisibility(View.INVISIBLE);

		findViewById(R.id.row_currentHeight).setOnClickListener(this);
		findViewById(R.id.row_viewHeight).setOnClickListener(this);
		findViewById(R.id.marker_initial_altitude).setOnClickListener(this);
		findViewById(R.id.clear_marker).setOnClickListener(this);
		findViewById(R.id.calc_height).setOnClickListener(this);
		tvCurrentHeight = (TextView) findViewById(R.id.tvCurrentHeight);
		tvMarker = (TextView) findViewById(R.id.marker);

		mSensorMgr = (SensorManager) getSystemService(SENSOR_SERVICE);
		mSensor = mSensorMgr.getDefaultSensor(Sensor.TYPE_PRESSURE);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Until the first sensor event the reference pressure stands for the current one.
		mPressure = TeltelioConfig.getInstance().getPressure();
		showCurrent();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Paired with the unregister in onPause, so each resume registers the listener again.
		mSensorMgr.registerListener(pressureListener, mSensor,
				SensorManager.SENSOR_DELAY_NORMAL);
	}

	@Override
	protected void onPause() {
		super.onPause();
		mSensorMgr.unregisterListener(pressureListener);
	}

	/** Height against the stored reference pressure, as AltometerRealTimeActivity shows it. */
	private void showCurrent() {
		height = TeltelioTools.getHeightForPa(mPressure,
				TeltelioConfig.getInstance().getPressure());
		// The height is truncated, not rounded: 123.8 shows as 123. The pressure keeps one
		// decimal, so 1013.26 shows as 1013.3.
		tvCurrentHeight.setText(getString(R.string.altometer_current_height)
				+ (int) height + getString(R.string.chinese_meter) + "\n"
				+ getString(R.string.altometer_current_pressure)
				+ String.format("%.1f", mPressure));
	}

	public void onClick(final View v) {
		Intent intent = null;
		switch (v.getId()) {
		case R.id.ivFinish:
			finish();
			break;
		case R.id.row_currentHeight:
			intent = new Intent(this, AltometerRealTimeActivity.class);
			break;
		case R.id.row_viewHeight:
			intent = new Intent(this, AltometerListActivity.class);
			break;
		case R.id.marker_initial_altitude:
			// Marks the latest reading; the text shows the height that the last showCurrent call
			// computed for that same reading.
			mMarkPressure = mPressure;
			tvMarker.setText(getString(R.string.altometer_already_marker)
					+ (int) height + getString(R.string.chinese_meter));
			break;
		case R.id.clear_marker:
			// Zero is the unmarked state that the calc_height case tests for.
			mMarkPressure = 0;
			tvMarker.setText("");
			break;
		case R.id.calc_height:
			if (mMarkPressure == 0) {
				Toast.makeText(this, R.string.altometer_marker_initial,
						Toast.LENGTH_SHORT).show();
				break;
			}
			// The difference is the height of the current pressure over the marked one.
			double delay = TeltelioTools.getHeightForPa(mPressure, mMarkPressure);
			View view = LayoutInflater.from(this).inflate(
					R.layout.altometer_delay_display, null);
			((TextView) view.findViewById(R.id.delay_height)).setText(
					getString(R.string.altitude_difference) + (int) delay
					+ getString(R.string.chinese_meter));
			new AlertDialog.Builder(this)
					.setTitle(R.string.altometer_delay_height_calc)
					.setView(view).show();
			break;
		default:
			break;
		}
		// Only the two navigation rows set an intent; the other cases act in place.
		if (intent != null) {
			startActivity(intent);
		}
	}
}
