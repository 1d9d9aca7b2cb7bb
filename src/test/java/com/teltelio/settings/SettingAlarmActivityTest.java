/*
 * Checks the alarm settings screen and its two sub-screens. Toggles and picks are made, the screen
 * is left and reopened from the main settings to check they are shown again, and restoreDefaults
 * is checked both before and after to bring the default values back.
 */
package com.teltelio.settings;

import static com.teltelio.settings.SettingsFlow.pick;
import static com.teltelio.host.ProgramHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.ListActivity;
import android.widget.ToggleButton;

import com.teltelio.android.map.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingAlarmActivityTest {

	/**
	 * Reads the toggle state; the view with that id must be a ToggleButton.
	 */
	private static boolean checked(Activity a, int id) {
		return ((ToggleButton) a.findViewById(id)).isChecked();
	}

	/** Alarm on/off, the camera types and the speed threshold are kept and shown again; defaults bring them back. */
	@Test
	public void alarmChoicesAreKeptAndDefaultsRestore() {
		SettingsFlow f = new SettingsFlow();
		Activity main = f.openSettings();
		Activity alarm = f.tap(main, R.id.trSettingAlarm, SettingAlarmActivity.class);
		// Starting from defaults keeps earlier saved choices from changing the expected on state,
		// setting_on and 60 km/h.
		f.restoreDefaults(alarm);
		assertTrue(checked(alarm, R.id.tbSettingAlarmOnOff));
		assertEquals(alarm.getString(R.string.setting_on), text(alarm, R.id.tvSettingAlarmTypeMsg));
		assertEquals("60 km/h", text(alarm, R.id.tvSettingAlarmSpeedMsg));

		alarm.findViewById(R.id.tbSettingAlarmOnOff).performClick();
		assertFalse(checked(alarm, R.id.tbSettingAlarmOnOff));
		// Turning the type toggle off changes the type text to setting_off.
		alarm.findViewById(R.id.tbSettingAlarmType).performClick();
		assertEquals(alarm.getString(R.string.setting_off), text(alarm, R.id.tvSettingAlarmTypeMsg));

		Activity types = f.tap(alarm, R.id.trSettingAlarmType, SettingAlarmTypeActivity.class);
		assertFalse(checked(types, R.id.tbSettingAlarmType1));
		types.findViewById(R.id.trSettingAlarmType1).performClick();
		// Types 1 and 3 are switched on and type 2 is left off, so the summary reads
		// setting_custom and the type toggle is on again.
		types.findViewById(R.id.trSettingAlarmType3).performClick();
		types.findViewById(R.id.setting_back).performClick();
		f.back(alarm, types);
		assertEquals(alarm.getString(R.string.setting_custom), text(alarm, R.id.tvSettingAlarmTypeMsg));
		assertTrue(checked(alarm, R.id.tbSettingAlarmType));

		ListActivity speeds = (ListActivity) f.tap(alarm, R.id.trSettingAlarmSpeed, SettingListActivity.class);
		assertEquals(10, speeds.getListAdapter().getCount());
		// The speed list has ten entries, and entry 6 shows as 90 km/h.
		pick(speeds, 6);
		f.back(alarm, speeds);
		assertEquals("90 km/h", text(alarm, R.id.tvSettingAlarmSpeedMsg));
		alarm.findViewById(R.id.setting_back).performClick();

		// Reopened from the main screen, the alarm screen must show the choices made above.
		Activity again = f.tap(main, R.id.trSettingAlarm, SettingAlarmActivity.class);
		assertFalse(checked(again, R.id.tbSettingAlarmOnOff));
		assertEquals(again.getString(R.string.setting_custom), text(again, R.id.tvSettingAlarmTypeMsg));
		assertEquals("90 km/h", text(again, R.id.tvSettingAlarmSpeedMsg));
		types = f.tap(again, R.id.trSettingAlarmType, SettingAlarmTypeActivity.class);
		assertTrue(checked(types, R.id.tbSettingAlarmType1));
		assertFalse(checked(types, R.id.tbSettingAlarmType2));
		assertTrue(checked(types, R.id.tbSettingAlarmType3));
		// Back leaves the type choices as they were.
		types.onBackPressed();
		f.back(again, types);

		f.restoreDefaults(again);
		assertTrue(checked(again, R.id.tbSettingAlarmOnOff));
		assertEquals(again.getString(R.string.setting_on), text(again, R.id.tvSettingAlarmTypeMsg));
		assertEquals("60 km/h", text(again, R.id.tvSettingAlarmSpeedMsg));
	}
}
