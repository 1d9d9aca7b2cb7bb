/*
 * Tests the theme-map screens, using map files that installThemeMaps copies from the app's assets
 * into the Gou directory, as the welcome screen does. One test browses from a theme map down to a
 * single place, then saves it, shows it on the map and navigates to it. Another takes the rent-car
 * shortcut, and a third removes the files and checks that the introduction screen opens instead.
 * cleanUp deletes the copied files after each test, so the next test starts without them.
 */
package com.teltelio.gowhere.theme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.Gallery;

import com.teltelio.android.map.ExploreMapActivity;
import com.teltelio.android.map.NavigateMapActivity;
import com.teltelio.android.map.R;
import com.teltelio.android.tools.TeltelioFile;
import com.teltelio.android.provider.TeltelioDBManager;
import com.teltelio.android.parcel.POIParcel;
import com.teltelio.gowhere.GoUser;
import com.teltelio.settings.configs.TeltelioConfig;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ThemeMapTest {
	/**
	 * Each test instance has its own GoUser, which cleanUp releases.
	 */
	private final GoUser u = new GoUser();

	/** What the welcome screen does when map data is present: the theme map files go to Gou. */
	private void installThemeMaps() {
		TeltelioFile.createGouSubDirNeedMap(u.host.app);
		TeltelioFile.copyGouSubFileNeedMap(u.host.app, u.host.app.getAssets());
	}

	@After
	public void cleanUp() {
		u.cleanUp();
		// The copied files live on disk outside the app's per-test state, so they are deleted
		// here, or the next test would find them installed.
		removeThemeMaps();
	}

	private void removeThemeMaps() {
		// Two directories under PATH_GOU are emptied. A directory that does not exist gives a null
		// list, which the loop condition passes over. Only the files are deleted, not the
		// directories.
		for (String dir : new String[] { "/topicmaps", "/" + u.host.app.getString(R.string.rpi_yihai_car) }) {
			File[] files = new File(TeltelioConfig.PATH_GOU + dir).listFiles();
			for (int i = 0; files != null && i < files.length; i++) {
				files[i].delete();
			}
		}
	}

	/** Theme map → city → category → place with its picture and text; saved, shown on the map, navigated to. */
	@Test
	public void browseThemeMapToPlace() {
		TeltelioDBManager.deleteFavoriteAll(u.host.app);
		installThemeMaps();
		Activity main = u.startMain();
		Activity maps = u.tap(main, R.id.tib_themeMap, ThemeMapListActivity01.class);
		assertEquals(Arrays.asList("Yunnan"), u.rows(maps));
		u.pick(maps, 0);
		Activity cities = u.open(ThemeMapListActivity02.class);
		u.pick(cities, "东城区");
		Activity kinds = u.open(ThemeMapListActivity03.class);
		// The categories must appear in exactly this order.
		assertEquals(Arrays.asList("其他", "火车站", "商场", "邮局", "中餐厅"), u.rows(kinds));
		u.pick(kinds, "火车站");
		Activity places = u.open(ThemeMapListActivity04.class);
		assertEquals(Arrays.asList("北京站"), u.rows(places));
		u.pick(places, 0);
		Activity place = u.open(ThemeMapShowImageActivity.class);
		assertEquals("北京站", GoUser.shown(place, R.id.tvHeaderTitle));
		assertTrue(GoUser.shown(place, R.id.tvThemePOIText).contains("东城区北京站街"));
		// The place's gallery shows exactly one picture.
		assertEquals(1, ((Gallery) place.findViewById(R.id.gShowImage)).getAdapter().getCount());

		u.click(place, R.id.ivSave);
		// The lookup parcel has only the name and the coordinates. Its other fields are zero or
		// empty.
		assertTrue(TeltelioDBManager.queryFavorite(u.host.app, TeltelioDBManager.getFavoriteWhereShort(u.host.app,
				new POIParcel(0, 0, 0, 11642700, 3990300, "北京站", "", ""))));
		u.click(place, R.id.ivExploreMap);
		Intent map = u.started(ExploreMapActivity.class);
		// The map opened from a theme place is marked with is_thememap.
		assertTrue(map.getBooleanExtra("is_thememap", false));
		assertEquals("北京站", GoUser.onMap(u.start(map)).getName());
		u.click(place, R.id.ivNavigate);
		assertEquals("北京站", ((POIParcel) u.started(NavigateMapActivity.class).getParcelableExtra("Parcelable")).getName());
		// After navigate, every list screen and the place screen are finishing.
		for (Activity a : new Activity[] { maps, cities, kinds, places, place }) {
			assertTrue(a.isFinishing());
		}
	}

	/** The rent-car shortcut on the main screen lists the rent-car theme map's entries. */
	@Test
	public void rentCarShortcut() {
		installThemeMaps();
		Activity main = u.startMain();
		// The shortcut goes straight to the category list, and its header is the rent-car title
		// rather than a theme map's name.
		Activity kinds = u.tap(main, R.id.tib_rentCar, ThemeMapListActivity03.class);
		assertEquals(u.host.app.getString(R.string.go_rent_car), GoUser.shown(kinds, R.id.tvHeaderTitle));
		u.pick(kinds, "加油站");
		Activity places = u.open(ThemeMapListActivity04.class);
		assertEquals(Arrays.asList("望京加油站", "海淀加油站", "武林广场加油站"), u.rows(places));
	}

	/** With no theme map installed the main screen's button opens the introduction. */
	@Test
	public void introductionWhenNoneInstalled() {
		// The files are removed first, so files left by another test cannot make the button open
		// the list.
		removeThemeMaps();
		Activity main = u.startMain();
		Activity intro = u.tap(main, R.id.tib_themeMap, ThemeMapIntroductionActivity.class);
		assertEquals(u.host.app.getString(R.string.go_thememap), GoUser.shown(intro, R.id.tvHeaderTitle));
		u.click(intro, R.id.ivFinish);
		assertTrue(intro.isFinishing());
	}
}
