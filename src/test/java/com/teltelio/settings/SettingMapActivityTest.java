/*
 * Tests the map display settings screen and the lists it opens for detail, view, colour, vehicle
 * icon and POI classes. Each list hands its choice back through the flow's back step. The
 * summaries on the map screen are read again after reopening it from the settings main screen. The
 * POI screen holds checkboxes that are confirmed with an OK button, and the second test checks its
 * limit of five classes.
 */
package com.teltelio.settings;

import static com.teltelio.settings.SettingsFlow.pick;
import static com.teltelio.host.ProgramHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.ListActivity;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.teltelio.android.map.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingMapActivityTest {

	/**
	 * Asks the adapter for a new row view, with no view to reuse, and returns that row's checkbox.
	 */
	private static CheckBox poiBox(ListActivity list, int i) {
		return (CheckBox) list.getListAdapter().getView(i, null, list.getListView()).findViewById(R.id.cbSelect);
	}

	/** Detail, view, colours, vehicle icon and POI classes chosen are kept and shown when the screen reopens; defaults bring them back. */
	@Test
	public void mapDisplayChoicesAreKeptAndDefaultsRestore() {
		SettingsFlow f = new SettingsFlow();
		Activity main = f.openSettings();
		Activity set = f.tap(main, R.id.setting_main_list_map, SettingMapActivity.class);
		f.restoreDefaults(set);
		assertEquals(set.getString(R.string.common), text(set, R.id.setting_map_list_name));
		// Five classes are on by default, listed in row order.
		assertEquals("Restaurants, Hotels, Shopping, Parking, Gas stations", text(set, R.id.setting_map_poi_type));

		ListActivity list = (ListActivity) f.tap(set, R.id.setting_map_list_detail, SettingListActivity.class);
		// Three detail levels are offered. Row 2 shows as "less" after reopening.
		assertEquals(3, list.getListAdapter().getCount());
		pick(list, 2);
		f.back(set, list);
		list = (ListActivity) f.tap(set, R.id.setting_map_list_view, SettingListActivity.class);
		pick(list, 1);
		f.back(set, list);
		list = (ListActivity) f.tap(set, R.id.setting_map_list_color, SettingListActivity.class);
		pick(list, 1);
		f.back(set, list);

		ListActivity cars = (ListActivity) f.tap(set, R.id.setting_map_list_car, SettingVehicleListActivity.class);
		assertEquals(4, cars.getListAdapter().getCount());
		ImageView icon = (ImageView) cars.getListAdapter().getView(3, null, cars.getListView()).findViewById(R.id.ivIcon);
		assertNotNull(icon.getDrawable());
		pick(cars, 3);
		f.back(set, cars);

		ListActivity pois = (ListActivity) f.tap(set, R.id.setting_map_list_poi, SettingPoiShowListActivity.class);
		assertEquals(10, pois.getListAdapter().getCount());
		// Unchecking row 0 (Restaurants) and checking row 9 keeps the count at five, and Public
		// services then appears last in the summary.
		poiBox(pois, 0).performClick();
		poiBox(pois, 9).performClick();
		pois.findViewById(R.id.ivOK).performClick();
		f.back(set, pois);
		// The summary updates as soon as the POI result is handed back, before the screen is
		// reopened.
		assertEquals("Hotels, Shopping, Parking, Gas stations, Public services", text(set, R.id.setting_map_poi_type));
		set.findViewById(R.id.setting_back).performClick();

		Activity again = f.tap(main, R.id.setting_main_list_map, SettingMapActivity.class);
		assertEquals(again.getString(R.string.less), text(again, R.id.setting_map_list_name));
		assertEquals(again.getString(R.string.three_d), text(again, R.id.setting_map_list_type));
		assertEquals(again.getString(R.string.setting_map_color_elegant), text(again, R.id.setting_map_color_type));
		// Row 3 of the four vehicle icons shows as Arrow, and the defaults bring back Car.
		assertEquals("Arrow", text(again, R.id.setting_map_car_type));
		assertEquals("Hotels, Shopping, Parking, Gas stations, Public services", text(again, R.id.setting_map_poi_type));

		f.restoreDefaults(again);
		assertEquals(again.getString(R.string.north), text(again, R.id.setting_map_list_type));
		assertEquals("Car", text(again, R.id.setting_map_car_type));
		assertEquals("Restaurants, Hotels, Shopping, Parking, Gas stations", text(again, R.id.setting_map_poi_type));
	}

	/** At most five POI classes: a sixth is refused with a note and the flags handed back stay at five. */
	@Test
	public void sixthPoiClassIsRefused() {
		SettingsFlow f = new SettingsFlow();
		Activity set = f.tap(f.openSettings(), R.id.setting_main_list_map, SettingMapActivity.class);
		f.restoreDefaults(set);
		ListActivity pois = (ListActivity) f.tap(set, R.id.setting_map_list_poi, SettingPoiShowListActivity.class);
		// With the five defaults on, row 6 would be a sixth class, so the click is undone and a
		// toast explains the limit.
		CheckBox sixth = poiBox(pois, 6);
		sixth.performClick();
		assertFalse(sixth.isChecked());
		assertEquals(set.getString(R.string.setting_map_poi_show_count), ShadowToast.getTextOfLatestToast());
		// Row 7 is refused the same way, so the limit holds for each extra click, not just the
		// first.
		poiBox(pois, 7).performClick();
		assertFalse(poiBox(pois, 7).isChecked());
		pois.findViewById(R.id.ivOK).performClick();
		f.back(set, pois);
		// Pressing OK after the refused clicks hands back the five defaults unchanged.
		assertEquals("Restaurants, Hotels, Shopping, Parking, Gas stations", text(set, R.id.setting_map_poi_type));
		// Row 4, one of the defaults, is still checked in a fresh row view after the list was
		// closed.
		assertTrue(poiBox(pois, 4).isChecked());
	}
}
