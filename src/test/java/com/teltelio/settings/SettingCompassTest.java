/*
 * Drives the compass calibration screen under Robolectric. Setup starts the map screen, follows
 * its settings button and then the compass row, and checks the calibration header. The screen is
 * kept in a field that both tests share. A shadow orientation sensor is registered before the app
 * starts, and the accuracy helper feeds accuracy changes to the listeners the screen has
 * registered for that sensor. Each test sets an accuracy, presses start, and reads the message of
 * the tip screen that calibration opens.
 */
package com.teltelio.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.widget.TextView;

import com.teltelio.android.map.R;
import com.teltelio.android.map.TeltelioMap;
import com.teltelio.gowhere.DlgOperationTip;
import com.teltelio.host.ProgramHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;

import java.util.ArrayList;

/** Compass calibration, from the main screen through the settings, with the phone's orientation sensor. */
@RunWith(RobolectricTestRunner.class)
public class SettingCompassTest {
	private ProgramHost host;
	private SensorManager sensors;
	private Sensor orientation;
	private SettingCompassActivity calibrate;

	@Before
	public void openCalibration() {
		host = new ProgramHost();
		sensors = host.app.getSystemService(SensorManager.class);
		orientation = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
		// Added before any screen is started, so the sensor is already in the sensor manager when
		// the screens start.
		shadowOf(sensors).addSensor(orientation);
		Activity main = host.start(new Intent(host.app, TeltelioMap.class));
		Activity settings = open(main, R.id.tib_settings);
		calibrate = (SettingCompassActivity) open(settings, R.id.setting_main_list_compass);
		assertEquals(host.app.getString(R.string.compass_calibrate),
				((TextView) calibrate.findViewById(R.id.tvHeaderTitle)).getText().toString());
	}

	private Activity open(Activity from, int id) {
		from.findViewById(id).performClick();
		// The click only records an intent to start. This helper waits up to 3000 ms for the next
		// started intent, starts that activity itself and returns it.
		return host.start(host.nextStarted(3000));
	}

	/** The sensor reports its accuracy to the listeners registered for it, as the phone does. */
	private void accuracy(int status) {
		// Iterates over a copy, so a listener that unregisters itself while handling the change
		// does not disturb the loop. Listeners registered only for other sensors are skipped.
		for (SensorEventListener l : new ArrayList<SensorEventListener>(shadowOf(sensors).getListeners())) {
			if (shadowOf(sensors).hasListener(l, orientation)) {
				l.onAccuracyChanged(orientation, status);
			}
		}
	}

	private String tipAfterStart(long waitMillis) {
		calibrate.findViewById(R.id.btnStartCalibrate).performClick();
		Intent tip = host.nextStarted(waitMillis);
		assertEquals(DlgOperationTip.class.getName(), tip.getComponent().getClassName());
		return tip.getStringExtra(DlgOperationTip.MESSAGE);
	}

	/** Calibration runs for a while; the device turned meanwhile reports good accuracy, so it succeeds. */
	@Test
	public void calibrationSucceedsWhenAccuracyRises() {
		accuracy(SensorManager.SENSOR_STATUS_UNRELIABLE);
		calibrate.findViewById(R.id.btnStartCalibrate).performClick();
		// The latest dialog must be a progress dialog that is still showing while calibration
		// runs.
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof ProgressDialog && progress.isShowing());
		accuracy(SensorManager.SENSOR_STATUS_ACCURACY_HIGH);
		// Waits up to 8000 ms for the success tip. By then the progress dialog must also be
		// dismissed.
		Intent tip = host.nextStarted(8000);
		assertEquals(host.app.getString(R.string.calibrating_success), tip.getStringExtra(DlgOperationTip.MESSAGE));
		assertTrue(!progress.isShowing());
	}

	/** Rules: an accurate compass needs no calibration; one that stays unreliable fails. */
	@Test
	public void calibrationNotNeededOrFailed() {
		accuracy(SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM);
		// Medium accuracy already counts as good enough. The tip arrives within 3000 ms and says
		// no correction is needed.
		assertEquals(host.app.getString(R.string.need_not_correction), tipAfterStart(3000));
		accuracy(SensorManager.SENSOR_STATUS_UNRELIABLE);
		// The accuracy stays unreliable, and the longer 8000 ms wait lets calibration run out and
		// report failure.
		assertEquals(host.app.getString(R.string.calibrating_fail), tipAfterStart(8000));
	}
}
