/*
 * Exercises map data download in Robolectric against stub files under a local stub root. TestPhone
 * sets up storage, network state and served content, and fromSettings walks the screens to the
 * province list. Each test taps list rows and polls row texts until downloads, unpacking and
 * deletes finish, then compares files under Gou byte for byte with the zip entries and served
 * files. Because rows are updated from background work, every row check goes through waitFor
 * rather than a single read.
 */
package com.teltelio.settings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.teltelio.android.httpresume.HttpUtility;
import com.teltelio.android.httpresume.MapDownloadService;
import com.teltelio.android.map.R;
import com.teltelio.android.map.TeltelioMap;
import com.teltelio.android.map.TestPhone;
import com.teltelio.gowhere.ClearRecordActivity;
import com.teltelio.settings.configs.TeltelioConfig;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.zip.ZipFile;

@RunWith(RobolectricTestRunner.class)
public class MapDataTest {
	/**
	 * TestPhone keeps state outside the test instance, so it is reset after every test, including
	 * failed ones.
	 */
	@After
	public void restore() {
		TestPhone.restore();
	}

	/**
	 * Path prefix of the served map files; entry() resolves it under www in the stub root, and
	 * TestPhone.served takes it directly.
	 */
	private static final String MAPS = "dev.mapvendor.example/map/321/";

	/**
	 * Maps an adapter position to a child index, since only laid-out rows are children; a row not
	 * on screen gives null.
	 */
	private static View row(ListView list, int position) {
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	private static String text(ListView list, int position, int id) {
		View row = row(list, position);
		// An empty string for a row that is not laid out lets polling callers keep waiting instead
		// of failing on null.
		return row == null ? "" : ((TextView) row.findViewById(id)).getText().toString();
	}

	private static void tap(ListView list, int position) {
		// The position is passed both as the position and as the row id.
		list.performItemClick(row(list, position), position, position);
	}

	private static byte[] entry(String zip, String name) throws Exception {
		// stub.root defaults to "stubs"; the zip file and the entry stream are both closed once
		// the bytes are copied.
		try (ZipFile z = new ZipFile(new File(System.getProperty("stub.root", "stubs"), "www/" + MAPS + zip));
				InputStream in = z.getInputStream(z.getEntry(name))) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			in.transferTo(out);
			return out.toByteArray();
		}
	}

	/** Waits until the row's progress text reads the given string. */
	private static boolean rowShows(TestPhone p, ListView list, int position, String progress) {
		return p.waitFor(() -> progress.equals(text(list, position, R.id.tvProgress)), 15000);
	}

	/** From the main screen through Settings and Data to the province map list (type 1). */
	private static SettingDataMapActivity fromSettings(TestPhone p) {
		p.useStorage();
		Activity map = p.host.start(new Intent(p.app, TeltelioMap.class));
		map.findViewById(R.id.tib_settings).performClick();
		// Each step waits up to 2000 ms for the next started activity; the province list intent
		// must carry type 1.
		Activity main = p.host.start(p.host.nextStarted(2000));
		main.findViewById(R.id.trSettingDataMng).performClick();
		Activity data = p.host.start(p.host.nextStarted(2000));
		data.findViewById(R.id.trSettingProvData).performClick();
		Intent next = p.host.nextStarted(2000);
		assertEquals(1, next.getIntExtra("type", 0));
		p.serve(MapDownloadService.class);
		return (SettingDataMapActivity) p.host.start(next);
	}

	/**
	 * With no map data, FriendlyTip offers the map download; the base map is fetched (paused part-way and resumed
	 * with a Range request), then a province; both are unpacked under Gou and the browse button opens the main screen.
	 */
	@Test
	public void firstMapDownloadPausesResumesUnpacksAndBrowses() throws Exception {
		TestPhone p = new TestPhone().offline();
		// Registers StatFs figures for the card path: 1000000 blocks in all, with 900000 free and
		// 900000 available.
		ShadowStatFs.registerStats(p.sd, 1000000, 900000, 900000);
		Activity tip = p.toFriendlyTip();
		// The network comes up only after FriendlyTip is shown; activation then leads to the map
		// download button.
		p.wifi();
		tip.findViewById(R.id.btnActivation).performClick();
		assertTrue(p.waitFor(() -> TestPhone.shown(tip, R.id.btnDownMapProv), 5000));
		tip.findViewById(R.id.btnDownMapProv).performClick();
		Intent next = p.host.nextStarted(2000);
		assertEquals(SettingDataMapActivity.class.getName(), next.getComponent().getClassName());
		// Opened from FriendlyTip, the list gets no type extra, unlike the type 1 it gets from
		// Settings.
		assertFalse(next.hasExtra("type"));
		p.serve(MapDownloadService.class);
		SettingDataMapActivity screen = (SettingDataMapActivity) p.host.start(next);
		ListView list = screen.getListView();
		assertTrue(p.waitFor(() -> "Download".equals(text(list, 0, R.id.btnDownload)), 3000));
		// Row 0 is the base map; row 1 shows the second name in map_chn_name.
		assertEquals(screen.getResources().getStringArray(R.array.map_chn_name)[1], text(list, 1, R.id.tvName));

		File zip = new File(p.gou, "basemap.zip");
		HttpUtility.setSleepTime(-1); // the download holds its first part until it is paused
		// The finally block restores MIN_SLEEP_TIME, so a failed assert here cannot leave later
		// downloads held.
		try {
			tap(list, 0);
			assertTrue(p.waitFor(() -> "Pause".equals(text(list, 0, R.id.btnDownload)), 5000));
			// A second tap on the same row pauses the download, and the button then reads Resume.
			tap(list, 0);
			assertTrue(p.waitFor(() -> "Resume".equals(text(list, 0, R.id.btnDownload)), 5000));
		} finally {
			HttpUtility.setSleepTime(HttpUtility.MIN_SLEEP_TIME);
		}
		long part = zip.length();
		// A file longer than 0 and shorter than the served zip shows the pause came mid-download;
		// the next tap resumes from it.
		assertTrue(part > 0 && part < TestPhone.served(MAPS + "basemap.zip").length);

		tap(list, 0);
		assertTrue(rowShows(p, list, 0, screen.getString(R.string.map_zip_parse_finish)));
		assertArrayEquals(entry("basemap.zip", "basemap/basemap.dat"), TestPhone.read(new File(p.gou, "basemap/basemap.dat")));
		// Once unpacked, the zip itself is removed.
		assertFalse(zip.exists());
		assertTrue(p.waitFor(() -> new File(p.gou, "Resource.irf").length() == 132, 5000));
		// With only a base map the browse button stays hidden; it appears once a province is
		// unpacked.
		assertFalse(TestPhone.shown(screen, R.id.ivEdit));

		tap(list, 1);
		assertTrue(rowShows(p, list, 1, screen.getString(R.string.map_zip_parse_finish)));
		assertTrue(new File(p.gou, "beijing/sw.ver").isFile());
		assertTrue(p.waitFor(() -> TestPhone.shown(screen, R.id.ivEdit), 3000));
		screen.findViewById(R.id.ivEdit).performClick();
		assertEquals(TeltelioMap.class.getName(), p.host.nextStarted(2000).getComponent().getClassName());
		// Browsing after a province download leaves the nation map setting off.
		assertFalse(TeltelioConfig.getInstance().isNationMap());
	}

	/**
	 * From Settings a province is downloaded beside the installed base map (the resource files the base map
	 * needs resume from their asset copies) and listed as unpacked; a long press offers delete, which removes it.
	 */
	@Test
	public void provinceFromSettingsDownloadsAndDeletes() throws Exception {
		TestPhone p = new TestPhone();
		// The installed sw.ver is the served one, so its version matches the province download;
		// Resource.irf starts as the asset copy.
		p.put("Gou/basemap/sw.ver", new String(TestPhone.served(MAPS + "sw.ver"), "UTF-8"));
		try (InputStream in = p.app.getAssets().open("Resource.irf")) {
			p.put("Gou/Resource.irf", new String(in.readAllBytes(), "UTF-8"));
		}
		SettingDataMapActivity screen = fromSettings(p);
		ListView list = screen.getListView();
		assertTrue(p.waitFor(() -> "Download".equals(text(list, 1, R.id.btnDownload)), 3000));
		// The installed base map row reads map_has_down and its button is disabled.
		assertEquals(screen.getString(R.string.map_has_down), text(list, 0, R.id.btnDownload));
		assertFalse(row(list, 0).findViewById(R.id.btnDownload).isEnabled());

		tap(list, 1);
		// Tapping a province shows a dialog first, and its positive button starts the download.
		assertTrue(p.waitFor(() -> TestPhone.dialog() != null, 3000));
		p.press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(rowShows(p, list, 1, screen.getString(R.string.map_zip_parse_finish)));
		assertArrayEquals(entry("beijing.zip", "beijing/beijing.dat"), TestPhone.read(new File(p.gou, "beijing/beijing.dat")));
		// The finished Resource.irf must match the served copy, not the asset copy written above.
		byte[] irf = TestPhone.served("res1.example/files/Resource.irf");
		assertTrue(p.waitFor(() -> new File(p.gou, "Resource.irf").length() == irf.length, 5000));
		assertArrayEquals(irf, TestPhone.read(new File(p.gou, "Resource.irf")));
		assertFalse(TestPhone.shown(screen, R.id.ivEdit));

		// The long-press listener is called directly for row 1, with position 1 and id 1.
		list.getOnItemLongClickListener().onItemLongClick(list, row(list, 1), 1, 1);
		assertTrue(p.waitFor(() -> row(list, 1).findViewById(R.id.btnDelete).getVisibility() == View.VISIBLE, 3000));
		row(list, 1).findViewById(R.id.btnDelete).performClick();
		Intent ask = p.host.nextStarted(2000);
		assertEquals(ClearRecordActivity.class.getName(), ask.getComponent().getClassName());
		// Returning RESULT_OK as the confirmation's result is what performs the delete.
		shadowOf(screen).receiveResult(ask, Activity.RESULT_OK, null);
		assertFalse(new File(p.gou, "beijing").exists());
		assertEquals(screen.getString(R.string.map_delete_success), ShadowToast.getTextOfLatestToast());
		assertTrue(p.waitFor(() -> "Download".equals(text(list, 1, R.id.btnDownload)), 3000));
	}

	/** A base map of an older map version is not mixed with a new province: the download asks to delete it first. */
	@Test
	public void oldBaseMapIsDeletedBeforeAProvinceDownload() throws Exception {
		TestPhone p = new TestPhone().wifi();
		// This sw.ver and .dat differ from the served ones.
		p.put("Gou/basemap/sw.ver", "[map]\n3.1.0\n[sw]\n1.0\n1.0\n");
		p.put("Gou/basemap/basemap.dat", "old base map");
		SettingDataMapActivity screen = fromSettings(p);
		ListView list = screen.getListView();
		assertTrue(p.waitFor(() -> "Download".equals(text(list, 1, R.id.btnDownload)), 3000));
		tap(list, 1);
		assertTrue(p.waitFor(() -> TestPhone.dialog() != null, 5000));
		assertEquals(screen.getString(R.string.map_delete_stop_msg), shadowOf(TestPhone.dialog()).getMessage().toString());
		p.press(DialogInterface.BUTTON_POSITIVE);
		// Confirming deletes the whole basemap folder, and no province zip exists at that point.
		assertTrue(p.waitFor(() -> !new File(p.gou, "basemap").exists(), 5000));
		assertFalse(new File(p.gou, "beijing.zip").exists());
	}
}
