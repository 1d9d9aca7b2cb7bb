/*
 * Tests the navigation settings screen. The first test changes route type, avoided roads, turn
 * guidance and simulation speed. It checks each summary when the sub-screen hands its result back,
 * and again after reopening. It also checks that, with no navigation running, no recalculation
 * broadcast or extra screen appears. The second test runs a navigation through a rig, changes the
 * route type from settings, and expects a recalculation broadcast and the map offering the new
 * route as a simulation. The rig is closed after each test that created one.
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
import android.widget.ToggleButton;

import com.teltelio.android.map.NaviRig;
import com.teltelio.host.ProgramHost;
import com.teltelio.android.map.NavigateMapActivity;
import com.teltelio.android.map.R;
import com.teltelio.gowhere.DlgOperationTip;
import com.teltelio.gowhere.NavigateStopActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingNavigateActivityTest {
	/**
	 * Set only by the recalculation test, and tearDown closes it so its navigation does not carry
	 * into other tests.
	 */
	private NaviRig rig;

	@After
	public void tearDown() {
		if (rig != null) {
			rig.close();
		}
	}

	/**
	 * Reads the on/off state of a ToggleButton by id.
	 */
	private static boolean checked(Activity a, int id) {
		return ((ToggleButton) a.findViewById(id)).isChecked();
	}

	/**
	 * Route type, roads to avoid, guidance and simulation speed are kept and shown again; with no navigation
	 * running nothing asks for a new route; defaults bring them back.
	 */
	@Test
	public void navigationChoicesAreKeptAndDefaultsRestore() {
		SettingsFlow f = new SettingsFlow();
		Activity main = f.openSettings();
		Activity nav = f.tap(main, R.id.setting_main_list_navigate, SettingNavigateActivity.class);
		f.restoreDefaults(nav);
		assertEquals(nav.getString(R.string.fastest), text(nav, R.id.setting_nav_list_road_elem));
		assertEquals(nav.getString(R.string.setting_off), text(nav, R.id.setting_nav_list_avoid_elem));
		assertEquals(nav.getString(R.string.setting_on), text(nav, R.id.setting_nav_list_leader_elem));

		ListActivity list = (ListActivity) f.tap(nav, R.id.setting_nav_list_road, SettingListActivity.class);
		assertEquals(3, list.getListAdapter().getCount());
		// Row 2 of the three route types reads Straight.
		pick(list, 2);
		f.back(nav, list);
		assertEquals(nav.getString(R.string.straight), text(nav, R.id.setting_nav_list_road_elem));

		Activity avert = f.tap(nav, R.id.setting_nav_list_avoid, SettingAvertActivity.class);
		assertFalse(checked(avert, R.id.setting_avert_list_road_02_highway_button));
		// Turning on highway and toll station avoidance makes the avoid summary read on.
		avert.findViewById(R.id.setting_avert_list_road_02_highway_button).performClick();
		avert.findViewById(R.id.setting_avert_list_road_04_tollstation_button).performClick();
		avert.findViewById(R.id.setting_back).performClick();
		f.back(nav, avert);
		assertEquals(nav.getString(R.string.setting_on), text(nav, R.id.setting_nav_list_avoid_elem));

		Activity guide = f.tap(nav, R.id.setting_nav_list_leader, SettingGuideActivity.class);
		assertTrue(checked(guide, R.id.setting_guide_list_road_01_turning_button));
		// Turning off the turning item alone is enough for the guidance summary to read off.
		guide.findViewById(R.id.setting_guide_list_road_01_turning_button).performClick();
		// Leaves by the back key instead of the back button. back then requires the screen to be
		// finishing.
		guide.onBackPressed();
		f.back(nav, guide);
		assertEquals(nav.getString(R.string.setting_off), text(nav, R.id.setting_nav_list_leader_elem));

		list = (ListActivity) f.tap(nav, R.id.tr_setting_simul_navi_speed, SettingListActivity.class);
		// Row 3 of the speed list gives 120 km/h.
		pick(list, 3);
		f.back(nav, list);
		assertEquals("120 km/h", text(nav, R.id.tv_setting_simul_navi_speed_msg));

		// Every broadcast so far is checked, and none may ask for a new route, because no
		// navigation is running.
		for (Intent sent : shadowOf(f.host.app).getBroadcastIntents()) {
			assertFalse("com.teltelio.naviservice.calcroute.action".equals(sent.getAction()));
		}
		// No screen is started either, for the same reason.
		assertNull(f.host.nextStarted(300));
		nav.findViewById(R.id.setting_back).performClick();

		Activity again = f.tap(main, R.id.setting_main_list_navigate, SettingNavigateActivity.class);
		assertEquals(again.getString(R.string.straight), text(again, R.id.setting_nav_list_road_elem));
		assertEquals(again.getString(R.string.setting_on), text(again, R.id.setting_nav_list_avoid_elem));
		assertEquals(again.getString(R.string.setting_off), text(again, R.id.setting_nav_list_leader_elem));
		assertEquals("120 km/h", text(again, R.id.tv_setting_simul_navi_speed_msg));
		avert = f.tap(again, R.id.setting_nav_list_avoid, SettingAvertActivity.class);
		// Of the four avoid switches, only highway and toll station were kept on.
		assertFalse(checked(avert, R.id.setting_avert_list_road_01_turning_button));
		assertTrue(checked(avert, R.id.setting_avert_list_road_02_highway_button));
		assertFalse(checked(avert, R.id.setting_avert_list_road_03_ground_button));
		assertTrue(checked(avert, R.id.setting_avert_list_road_04_tollstation_button));
		avert.onBackPressed();
		f.back(again, avert);

		f.restoreDefaults(again);
		assertEquals(again.getString(R.string.fastest), text(again, R.id.setting_nav_list_road_elem));
		assertEquals(again.getString(R.string.setting_off), text(again, R.id.setting_nav_list_avoid_elem));
		// The default simulation speed is 60 km/h.
		assertEquals("60 km/h", text(again, R.id.tv_setting_simul_navi_speed_msg));
	}

	/** A route type changed while navigating asks the service for a new route, which the map offers again. */
	@Test
	public void routeTypeChangedWhileNavigatingRecalculates() {
		rig = new NaviRig(false);
		rig.place(11647500, 3995840);
		// The destination travels in the "Parcelable" extra of the map intent.
		final NavigateMapActivity nav = rig.start(new Intent(rig.host.app, NavigateMapActivity.class).putExtra("Parcelable", NaviRig.gasStation()));
		// Answers the map's first tip screen with cancel. The turn info then reads 400.
		rig.answer(nav, DlgOperationTip.class, R.id.cancel);
		assertEquals("400", ProgramHost.text(nav, R.id.tvTurnInfo));

		Activity main = rig.start(new Intent(rig.host.app, SettingMainActivity.class));
		NaviRig.press(main, R.id.setting_main_list_navigate);
		Activity settings = rig.start(rig.next(3000));
		NaviRig.press(settings, R.id.setting_nav_list_road);
		ListActivity list = rig.start(rig.next(3000));
		// Row 1 is a different route type from the default. When its result is handed back, the
		// navigation screen broadcasts a recalculation request with need_calcroute set to 1.
		pick(list, 1);
		rig.result(settings, list);
		Intent sent = shadowOf(rig.host.app).getBroadcastIntents().get(shadowOf(rig.host.app).getBroadcastIntents().size() - 1);
		assertEquals("com.teltelio.naviservice.calcroute.action", sent.getAction());
		assertEquals(1, sent.getIntExtra("need_calcroute", 0));
		// the map is brought back and the new route is offered as a simulation again, as at the start with GPS off
		rig.pump(1500);
		Intent ask = shadowOf(rig.host.app).getNextStartedActivity();
		assertEquals(DlgOperationTip.class.getName(), ask.getComponent().getClassName());
		assertEquals(nav.getString(R.string.navi_maingroup_simunav), ask.getStringExtra(DlgOperationTip.MESSAGE));
		// After the tip, the map screen itself is started again.
		assertEquals(NavigateMapActivity.class.getName(), shadowOf(rig.host.app).getNextStartedActivity().getComponent().getClassName());
		NaviRig.press(nav, R.id.ivFinish);
		// the engine outlives the test: stop the navigation
		NaviRig.press(rig.start(new Intent(rig.host.app, NavigateStopActivity.class)), R.id.trStopNavigate);
		// Pumps briefly so the stop request is handled before the test ends.
		rig.pump(300);
	}
}
