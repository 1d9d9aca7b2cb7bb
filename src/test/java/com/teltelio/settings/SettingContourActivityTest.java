/*
 * Checks the terrain-layer screen reached from settings, which lists the files in a terrain folder
 * under the configured path. The test first empties the folder and expects an empty list with a
 * prompt. It then creates two empty files and toggles the second row on and off, reopening the
 * screen after each change to see that the state is kept. The files it creates are deleted in a
 * finally block even when an assertion fails.
 */
package com.teltelio.settings;

import static com.teltelio.host.ProgramHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.ListActivity;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.teltelio.android.map.R;
import com.teltelio.settings.configs.TeltelioConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SettingContourActivityTest {

	/**
	 * Asks the adapter for a new row view, with no view to reuse, so each call reflects the
	 * adapter's current state.
	 */
	private static View row(ListActivity list, int i) {
		return list.getListAdapter().getView(i, null, list.getListView());
	}

	private static boolean shown(ListActivity list, int i) {
		return ((ToggleButton) row(list, i).findViewById(R.id.tbOnOff)).isChecked();
	}

	/** Without terrain files the screen says so; each layer found is turned on and off and stays so. */
	@Test
	public void terrainLayersTurnOnAndOffAndStay() throws Exception {
		SettingsFlow f = new SettingsFlow();
		Activity main = f.openSettings();
		File dir = new File(TeltelioConfig.PATH_GOU, "terrain");
		File[] old = dir.listFiles();
		// listFiles returns null when the folder does not exist, and the loop condition covers
		// that case.
		for (int i = 0; old != null && i < old.length; i++) {
			old[i].delete();
		}
		ListActivity list = (ListActivity) f.tap(main, R.id.setting_main_list_contour, SettingContourActivity.class);
		assertEquals(0, list.getListAdapter().getCount());
		assertEquals(list.getString(R.string.contour_file_null), text(list, R.id.tvPrompt));
		list.findViewById(R.id.ivFinish).performClick();

		// mkdirs returns false when the folder already exists, hence the isDirectory fallback.
		assertTrue(dir.mkdirs() || dir.isDirectory());
		File north = new File(dir, "north.dem");
		File south = new File(dir, "south.dem");
		try {
			assertTrue(north.createNewFile() && south.createNewFile());
			list = (ListActivity) f.tap(main, R.id.setting_main_list_contour, SettingContourActivity.class);
			assertEquals(2, list.getListAdapter().getCount());
			// Row 1 is expected to show "south", the file name without its extension, after
			// "north" in row 0.
			assertEquals("south", ((TextView) row(list, 1).findViewById(R.id.line1)).getText().toString());
			assertFalse(shown(list, 1));
			row(list, 1).findViewById(R.id.tbOnOff).performClick();
			list.findViewById(R.id.ivFinish).performClick();

			list = (ListActivity) f.tap(main, R.id.setting_main_list_contour, SettingContourActivity.class);
			// The screen is reopened before each check, so these values come from what was kept,
			// not from the toggle itself.
			assertFalse(shown(list, 0));
			assertTrue(shown(list, 1));
			row(list, 1).findViewById(R.id.tbOnOff).performClick();
			list.findViewById(R.id.ivFinish).performClick();
			list = (ListActivity) f.tap(main, R.id.setting_main_list_contour, SettingContourActivity.class);
			assertFalse(shown(list, 1));
		} finally {
			north.delete();
			south.delete();
		}
	}
}
