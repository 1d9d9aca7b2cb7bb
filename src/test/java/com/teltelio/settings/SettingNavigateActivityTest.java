package com.teltelio.settings;

import static com.teltelio.settings.SettingsFlow.pick;
import static com.teltelio.settings.SettingsFlow.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.widget.ToggleButton;

import com.teltelio.android.map.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingNavigateActivityTest {

	private static boolean checked(Activity a, int id) {
		return ((ToggleButton) a.findViewById(id)).isChecked();
	}

	/**
	 * E2: route type, roads to avoid, guidance and simulation speed are kept and shown again; with no navigation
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
		pick(list, 2);
		f.back(nav, list);
		assertEquals(nav.getString(R.string.straight), text(nav, R.id.setting_nav_list_road_elem));

		Activity avert = f.tap(nav, R.id.setting_nav_list_avoid, SettingAvertActivity.class);
		assertFalse(checked(avert, R.id.setting_avert_list_road_02_highway_button));
		avert.findViewById(R.id.setting_avert_list_road_02_highway_button).performClick();
		avert.findViewById(R.id.setting_avert_list_road_04_tollstation_button).performClick();
		avert.findViewById(R.id.setting_back).performClick();
		f.back(nav, avert);
		assertEquals(nav.getString(R.string.setting_on), text(nav, R.id.setting_nav_list_avoid_elem));

		Activity guide = f.tap(nav, R.id.setting_nav_list_leader, SettingGuideActivity.class);
		assertTrue(checked(guide, R.id.setting_guide_list_road_01_turning_button));
		guide.findViewById(R.id.setting_guide_list_road_01_turning_button).performClick();
		guide.onBackPressed();
		f.back(nav, guide);
		assertEquals(nav.getString(R.string.setting_off), text(nav, R.id.setting_nav_list_leader_elem));

		list = (ListActivity) f.tap(nav, R.id.tr_setting_simul_navi_speed, SettingListActivity.class);
		pick(list, 3);
		f.back(nav, list);
		assertEquals("120 km/h", text(nav, R.id.tv_setting_simul_navi_speed_msg));

		for (Intent sent : shadowOf(f.host.app).getBroadcastIntents()) {
			assertFalse("com.teltelio.naviservice.calcroute.action".equals(sent.getAction()));
		}
		assertNull(f.host.nextStarted(300));
		nav.findViewById(R.id.setting_back).performClick();

		Activity again = f.tap(main, R.id.setting_main_list_navigate, SettingNavigateActivity.class);
		assertEquals(again.getString(R.string.straight), text(again, R.id.setting_nav_list_road_elem));
		assertEquals(again.getString(R.string.setting_on), text(again, R.id.setting_nav_list_avoid_elem));
		assertEquals(again.getString(R.string.setting_off), text(again, R.id.setting_nav_list_leader_elem));
		assertEquals("120 km/h", text(again, R.id.tv_setting_simul_navi_speed_msg));
		avert = f.tap(again, R.id.setting_nav_list_avoid, SettingAvertActivity.class);
		assertFalse(checked(avert, R.id.setting_avert_list_road_01_turning_button));
		assertTrue(checked(avert, R.id.setting_avert_list_road_02_highway_button));
		assertFalse(checked(avert, R.id.setting_avert_list_road_03_ground_button));
		assertTrue(checked(avert, R.id.setting_avert_list_road_04_tollstation_button));
		avert.onBackPressed();
		f.back(again, avert);

		f.restoreDefaults(again);
		assertEquals(again.getString(R.string.fastest), text(again, R.id.setting_nav_list_road_elem));
		assertEquals(again.getString(R.string.setting_off), text(again, R.id.setting_nav_list_avoid_elem));
		assertEquals("60 km/h", text(again, R.id.tv_setting_simul_navi_speed_msg));
	}
}
