/*
 * Tests the factory reset on the settings main screen, which asks through a confirmation screen.
 * The first test changes the units, the app's GPS switch and the speed alarm, and signs in one
 * weibo account. It then confirms the reset and checks that each setting is back at its default
 * and the account is gone. The second test declines the reset, checks that a changed alarm value
 * survives, then resets that screen at the end.
 */
package com.teltelio.settings;

import static com.teltelio.settings.SettingsFlow.pick;
import static com.teltelio.host.ProgramHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.location.LocationManager;
import android.widget.ToggleButton;

import com.teltelio.android.map.R;
import com.teltelio.android.weibo.provider.WeiboDBManager;
import com.teltelio.gowhere.ClearRecordActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingMainActivityTest {

	/**
	 * Restoring all factory settings brings every screen back to its defaults, syncs the GPS switch with the
	 * phone's GPS and removes the weibo authorisations; with no navigation running it stays on the settings.
	 */
	@Test
	public void factoryResetRestoresEverything() {
		SettingsFlow f = new SettingsFlow();
		// Phone GPS is on, so after the reset the app's switch is expected to follow it and read
		// on.
		shadowOf(f.host.app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		SetttingWeiboActivityTest.signIn(f.host.app, 0, "SINA_WEIBO_APP_KEY");
		Activity main = f.openSettings();
		Activity sys = f.tap(main, R.id.setting_main_list_system, SettingSystemActivity.class);
		ListActivity list = (ListActivity) f.tap(sys, R.id.setting_system_list_unit, SettingListActivity.class);
		pick(list, 1);
		f.back(sys, list);
		// The switch is clicked only when it is on, so the reset always has a change to undo.
		if (((ToggleButton) sys.findViewById(R.id.tbSettingGps)).isChecked()) {
			sys.findViewById(R.id.tbSettingGps).performClick();
		}
		sys.findViewById(R.id.setting_back).performClick();
		Activity alarm = f.tap(main, R.id.trSettingAlarm, SettingAlarmActivity.class);
		list = (ListActivity) f.tap(alarm, R.id.trSettingAlarmSpeed, SettingListActivity.class);
		// Row 9 of the speed alarm list. The reset must bring the message back to 60 km/h.
		pick(list, 9);
		f.back(alarm, list);
		alarm.findViewById(R.id.setting_back).performClick();
		// Clears pending starts first, then counts broadcasts, so only broadcasts sent from the
		// reset on are checked below.
		f.drain();
		int before = shadowOf(f.host.app).getBroadcastIntents().size();

		Activity ask = f.tap(main, R.id.setting_set_default, ClearRecordActivity.class);
		assertEquals(main.getString(R.string.setting_restore_factory), text(ask, R.id.tvPrompt));
		ask.findViewById(R.id.btnYes).performClick();
		f.back(main, ask);
		// No screen may be started after the reset, because no navigation is running.
		assertNull(f.host.nextStarted(300));
		// Only broadcasts sent since the count are inspected, and none of them may ask the
		// navigation service for a new route.
		for (Intent sent : shadowOf(f.host.app).getBroadcastIntents().subList(before, shadowOf(f.host.app).getBroadcastIntents().size())) {
			assertFalse("com.teltelio.naviservice.calcroute.action".equals(sent.getAction()));
		}
		assertFalse(WeiboDBManager.isFound(f.host.app, 0));

		sys = f.tap(main, R.id.setting_main_list_system, SettingSystemActivity.class);
		assertEquals(sys.getString(R.string.metric), text(sys, R.id.setting_system_list_unit_state));
		assertTrue(((ToggleButton) sys.findViewById(R.id.tbSettingGps)).isChecked());
		sys.findViewById(R.id.setting_back).performClick();
		alarm = f.tap(main, R.id.trSettingAlarm, SettingAlarmActivity.class);
		assertEquals("60 km/h", text(alarm, R.id.tvSettingAlarmSpeedMsg));
	}

	/** Saying no to the factory reset leaves the settings as they are. */
	@Test
	public void factoryResetDeclinedChangesNothing() {
		SettingsFlow f = new SettingsFlow();
		Activity main = f.openSettings();
		Activity alarm = f.tap(main, R.id.trSettingAlarm, SettingAlarmActivity.class);
		ListActivity list = (ListActivity) f.tap(alarm, R.id.trSettingAlarmSpeed, SettingListActivity.class);
		// Row 0 gives 30 km/h, which is checked after the reset is declined.
		pick(list, 0);
		f.back(alarm, list);
		alarm.findViewById(R.id.setting_back).performClick();

		Activity ask = f.tap(main, R.id.setting_set_default, ClearRecordActivity.class);
		ask.findViewById(R.id.btnNo).performClick();
		f.back(main, ask);
		alarm = f.tap(main, R.id.trSettingAlarm, SettingAlarmActivity.class);
		assertEquals("30 km/h", text(alarm, R.id.tvSettingAlarmSpeedMsg));
		// Resetting here leaves the alarm at its default after the test.
		f.restoreDefaults(alarm);
	}
}
