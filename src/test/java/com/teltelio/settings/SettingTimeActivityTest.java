/*
 * Starts the time screen directly and resets it to Beijing time and the 24-hour format. It then
 * picks Tokyo from 26 zones and the 12-hour format, and reopens the screen to see both kept. A
 * last reset brings Beijing back.
 */
package com.teltelio.settings;

import static com.teltelio.settings.SettingsFlow.pick;
import static com.teltelio.host.ProgramHost.text;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;

import com.teltelio.android.map.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingTimeActivityTest {

	/** Started directly, the time screen keeps the zone and format chosen and restores its defaults. */
	@Test
	public void timeZoneAndFormatAreKept() {
		SettingsFlow f = new SettingsFlow();
		Activity time = f.host.start(new Intent(f.host.app, SettingTimeActivity.class));
		f.restoreDefaults(time);
		// Trimmed so that surrounding whitespace in the summary does not affect the comparison.
		assertEquals("(GMT+08:00) Beijing", text(time, R.id.tvTimezoneSummary).trim());
		assertEquals(time.getString(R.string.twenty_four), text(time, R.id.tvTimeformatSummary));

		ListActivity zones = (ListActivity) f.tap(time, R.id.trTimezone, SettingZoneList.class);
		assertEquals(26, zones.getListAdapter().getCount());
		// Row 21 is expected to be Tokyo, at GMT+09:00.
		pick(zones, 21);
		f.back(time, zones);
		ListActivity formats = (ListActivity) f.tap(time, R.id.trTimeformat, SettingTimeListActivity.class);
		// Row 1 of the format list is the 12-hour format.
		pick(formats, 1);
		f.back(time, formats);
		time.findViewById(R.id.setting_back).performClick();

		Activity again = f.host.start(new Intent(f.host.app, SettingTimeActivity.class));
		assertEquals("(GMT+09:00) Tokyo", text(again, R.id.tvTimezoneSummary).trim());
		assertEquals(again.getString(R.string.twelve), text(again, R.id.tvTimeformatSummary));
		f.restoreDefaults(again);
		assertEquals("(GMT+08:00) Beijing", text(again, R.id.tvTimezoneSummary).trim());
	}
}
