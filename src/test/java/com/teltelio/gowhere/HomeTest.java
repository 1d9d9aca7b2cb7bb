/*
 * Covers the home point kept in HomeConfig: setting it from the car position, from a map opened in
 * set-home mode and from an address search, then showing, navigating to and deleting it on the
 * home screen. After each setting step the screens that led there must have finished and the home
 * screen opens next.
 */
package com.teltelio.gowhere;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.teltelio.android.jni.JniQuery;
import com.teltelio.android.map.ExploreMapActivity;
import com.teltelio.android.map.NavigateMapActivity;
import com.teltelio.android.map.R;
import com.teltelio.android.parcel.POIParcel;
import com.teltelio.settings.configs.HomeConfig;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
	private final GoUser u = new GoUser();

	@After
	public void cleanUp() {
		u.cleanUp();
	}

	/** Home set from the current position, viewed on the map, navigated to, deleted; then set from the map. */
	@Test
	public void homeFromPositionViewNavigateDeleteThenFromMap() {
		Activity go = u.gowhere();
		assertFalse(HomeConfig.getInstance().isHasHome());
		Activity setting = u.tap(go, R.id.trHome, HomeSettingActivity.class);
		// The car position comes as "x,y"; it is read before the click so the stored home can be
		// compared with it.
		String[] car = JniQuery.GetCarMapPt().split(",");
		u.click(setting, R.id.trHomeUseCurrentPoint);
		assertTrue(setting.isFinishing());
		assertEquals(Long.parseLong(car[0]), HomeConfig.getInstance().getCX());
		assertEquals(Long.parseLong(car[1]), HomeConfig.getInstance().getCY());
		Activity home = u.open(HomeActivity.class);

		u.click(home, R.id.ivBrowser);
		POIParcel shown = GoUser.onMap(u.open(ExploreMapActivity.class));
		assertEquals(HomeConfig.getInstance().getCX(), shown.getCX());
		u.click(home, R.id.btnNavigate);
		// Navigation gets the home as a POIParcel under the Parcelable extra.
		POIParcel target = u.started(NavigateMapActivity.class).getParcelableExtra("Parcelable");
		assertEquals(HomeConfig.getInstance().getCY(), target.getCY());

		u.click(home, R.id.ivDelete);
		Intent confirmRequest = u.started(ClearRecordActivity.class);
		Activity confirm = u.start(confirmRequest);
		u.click(confirm, R.id.btnYes);
		// A confirmed delete closes the home screen and clears the has-home flag.
		u.back(home, confirmRequest, confirm);
		assertTrue(home.isFinishing());
		assertFalse(HomeConfig.getInstance().isHasHome());

		setting = u.tap(go, R.id.trHome, HomeSettingActivity.class);
		u.click(setting, R.id.trHomeBrowsermap);
		Intent mapRequest = u.started(ExploreMapActivity.class);
		// set_home true makes the map show its home button.
		assertTrue(mapRequest.getBooleanExtra("set_home", false));
		Activity map = u.start(mapRequest);
		assertEquals(View.VISIBLE, map.findViewById(R.id.ivHome).getVisibility());
		u.click(map, R.id.ivHome);
		assertTrue(HomeConfig.getInstance().isHasHome());
		// A home taken from the map is named with the home title string rather than a place name.
		assertEquals(u.host.app.getString(R.string.go_home_title), HomeConfig.getInstance().getName());
		assertTrue(map.isFinishing());
		assertTrue(setting.isFinishing());
		u.open(HomeActivity.class);
	}

	/** Home set through the address search: current city → road → one of its crossroads. */
	@Test
	public void homeFromAddressSearch() {
		Activity go = u.gowhere();
		Activity setting = u.tap(go, R.id.trHome, HomeSettingActivity.class);
		Activity where = u.tap(setting, R.id.trHomeInputAddress, WhereCityActivity.class);
		Activity road = u.tap(where, R.id.trCurrentCity, InputNameActivity.class);
		u.spell(road, "wang", 0);
		u.click(road, R.id.ivOK);
		Activity roads = u.open(QueryResultRoadActivity.class);
		u.pick(roads, "王府井大街");
		Activity crossings = u.open(QueryResultActivity.class);
		u.pick(crossings, "王府井大街与长安街");
		assertEquals(u.host.app.getString(R.string.go_home_title), HomeConfig.getInstance().getName());
		// The crossroad lies midway between the two roads' x coordinates: (11641000 + 11639700) /
		// 2 = 11640350.
		assertEquals((11641000 + 11639700) / 2, HomeConfig.getInstance().getCX());
		assertEquals("东城区长安街", HomeConfig.getInstance().getAddress());
		// Picking the crossroad closes every screen on the way, from home settings to the
		// crossroad list.
		for (Activity a : new Activity[] { setting, where, road, roads, crossings }) {
			assertTrue(a.getClass().getSimpleName() + " still open", a.isFinishing());
		}
		Activity home = u.open(HomeActivity.class);
		assertEquals("东城区长安街", GoUser.shown(home, R.id.tvAddress));
	}
}
