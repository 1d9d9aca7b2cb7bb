/*
 * Tests the system settings screen: the app's GPS switch, units and map-matching mode. Phone GPS
 * is set through the shadow location manager. The first test checks three things: switching the
 * app's GPS off broadcasts a recalculation request with need_calcroute 0, the chosen units and
 * matching show when the screen reopens, and those choices change the navigation screen. The
 * second test turns phone GPS off and checks that the switch stays off and its dialog leads to the
 * phone's location settings.
 */
package com.teltelio.settings;

import static com.teltelio.settings.SettingsFlow.pick;
import static com.teltelio.host.ProgramHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.View;
import android.widget.ToggleButton;

import com.teltelio.android.map.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingSystemActivityTest {

	private static void systemGps(SettingsFlow f, boolean on) {
		shadowOf(f.host.app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
	}

	private static boolean gpsToggle(Activity a) {
		return ((ToggleButton) a.findViewById(R.id.tbSettingGps)).isChecked();
	}

	/**
	 * The app's GPS switch, units and map matching are kept and shown again; the switch asks the navigation for
	 * a new route; units and matching reach the navigation settings; defaults bring them back.
	 */
	@Test
	public void systemChoicesAreKeptAndReachNavigation() {
		SettingsFlow f = new SettingsFlow();
		// Phone GPS is on, so the app's switch reads on after the defaults are restored.
		systemGps(f, true);
		Activity main = f.openSettings();
		Activity sys = f.tap(main, R.id.setting_main_list_system, SettingSystemActivity.class);
		f.restoreDefaults(sys);
		assertEquals(sys.getString(R.string.metric), text(sys, R.id.setting_system_list_unit_state));
		assertEquals("Road matching", text(sys, R.id.tvSetttingMatchModeMsg));
		// After restoring defaults with phone GPS on, the app's switch must read on.
		assertTrue(gpsToggle(sys));

		sys.findViewById(R.id.tbSettingGps).performClick();
		assertFalse(gpsToggle(sys));
		List<Intent> sent = shadowOf(f.host.app).getBroadcastIntents();
		Intent calc = sent.get(sent.size() - 1);
		assertEquals("com.teltelio.naviservice.calcroute.action", calc.getAction());
		// The default of -1 makes a missing extra fail the check instead of passing as 0.
		assertEquals(0, calc.getIntExtra("need_calcroute", -1));

		ListActivity list = (ListActivity) f.tap(sys, R.id.setting_system_list_unit, SettingListActivity.class);
		pick(list, 1);
		f.back(sys, list);
		list = (ListActivity) f.tap(sys, R.id.trSetttingMatchMode, SettingListActivity.class);
		pick(list, 1);
		f.back(sys, list);
		sys.findViewById(R.id.setting_back).performClick();

		Activity again = f.tap(main, R.id.setting_main_list_system, SettingSystemActivity.class);
		assertFalse(gpsToggle(again));
		// Row 1 of the units list is British, and row 1 of the matching list is off-road.
		assertEquals(again.getString(R.string.british), text(again, R.id.setting_system_list_unit_state));
		assertEquals("Off-road (no matching)", text(again, R.id.tvSetttingMatchModeMsg));
		again.findViewById(R.id.setting_back).performClick();

		Activity nav = f.tap(main, R.id.setting_main_list_navigate, SettingNavigateActivity.class);
		// After these choices the route type and avoid rows are hidden, and the simulation speed
		// is shown in mph.
		assertEquals(View.GONE, nav.findViewById(R.id.setting_nav_list_road).getVisibility());
		assertEquals(View.GONE, nav.findViewById(R.id.setting_nav_list_avoid).getVisibility());
		assertTrue(text(nav, R.id.tv_setting_simul_navi_speed_msg).endsWith("mph"));
		nav.findViewById(R.id.setting_back).performClick();

		again = f.tap(main, R.id.setting_main_list_system, SettingSystemActivity.class);
		f.restoreDefaults(again);
		// The reset turns the app's switch back on, since phone GPS is still on.
		assertTrue(gpsToggle(again));
		assertEquals(again.getString(R.string.metric), text(again, R.id.setting_system_list_unit_state));
		assertEquals("Road matching", text(again, R.id.tvSetttingMatchModeMsg));
	}

	/** With the phone's GPS off the switch stays off and offers the phone's location settings. */
	@Test
	public void gpsSwitchWithPhoneGpsOffOpensLocationSettings() {
		SettingsFlow f = new SettingsFlow();
		Activity sys = f.tap(f.openSettings(), R.id.setting_main_list_system, SettingSystemActivity.class);
		// Phone GPS is turned off only after the screen has opened, so the click meets the phone
		// setting as it is at that moment.
		systemGps(f, false);
		sys.findViewById(R.id.tbSettingGps).performClick();
		assertFalse(gpsToggle(sys));
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dlg.isShowing());
		// Confirms the dialog. settle then lets the location-settings start happen before it is
		// read.
		dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		f.host.settle(200);
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, f.host.nextStarted(1000).getAction());
	}
}
