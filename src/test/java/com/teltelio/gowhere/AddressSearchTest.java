/*
 * Walks the address and crossroad searches screen by screen as a user would, through GoUser. Each
 * tap or pick must start the expected next screen, which is then opened and read through its list
 * rows. Both tests end on the point the map screen shows. GoUser's constructor and cleanUp reset
 * the settings, favourites and history around each test.
 */
package com.teltelio.gowhere;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.teltelio.android.map.ExploreMapActivity;
import com.teltelio.android.map.R;
import com.teltelio.android.parcel.POIParcel;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AddressSearchTest {
	/**
	 * JUnit makes a new test instance per method, so each test gets a fresh GoUser and fresh
	 * default settings.
	 */
	private final GoUser u = new GoUser();

	@After
	public void cleanUp() {
		u.cleanUp();
	}

	/** City chosen from the province list → road → address on that road, shown on the map. */
	@Test
	public void addressByCityRoadAddress() {
		Activity go = u.gowhere();
		Activity where = u.tap(go, R.id.trAddress, WhereCityActivity.class);
		Activity prov = u.tap(where, R.id.trCitySelect, ProvinceListActivity.class);
		u.pick(prov, "北京市");
		// Picking a province starts its city list, whose first row is the province itself before
		// its districts.
		Activity city = u.open(DiffCityActivity.class);
		assertEquals(Arrays.asList("北京市", "东城区", "朝阳区", "海淀区"), u.rows(city));
		u.pick(city, "东城区");
		Activity road = u.open(InputNameActivity.class);
		// Types the syllable wang on the pinyin panel and takes the first candidate as the road
		// name.
		u.spell(road, "wang", 0);
		u.click(road, R.id.ivOK);
		Activity roads = u.open(QueryResultRoadActivity.class);
		assertEquals(Arrays.asList("王府井大街"), u.rows(roads));
		u.pick(roads, 0);
		Activity addresses = u.open(QueryResultActivity.class);
		// The header tells the address list apart from the crossroad list that the same result
		// screen shows.
		assertEquals(u.host.app.getString(R.string.go_address_list), GoUser.shown(addresses, R.id.tvHeaderTitle));
		assertEquals(Arrays.asList("王府井百货大楼", "全聚德烤鸭店"), u.rows(addresses));
		u.pick(addresses, "全聚德烤鸭店");
		POIParcel shown = GoUser.onMap(u.open(ExploreMapActivity.class));
		assertEquals("全聚德烤鸭店", shown.getName());
		assertEquals("东城区王府井大街9号", shown.getAddress());
	}

	/** A typed city, a first road and a second road give their crossroad on the map. */
	@Test
	public void crossroadOfTwoRoadsInTypedCity() {
		Activity go = u.gowhere();
		Activity where = u.tap(go, R.id.trCrossroads, WhereCityActivity.class);
		Activity cityInput = u.tap(where, R.id.trCityInput, InputNameActivity.class);
		// Switches the panel to English letters and enters the initials C and Y as the city name,
		// which match only 朝阳区.
		u.click(cityInput, R.id.btnFastspell);
		u.click(cityInput, R.id.input_change_english);
		u.click(cityInput, R.id.input_name_english_btn_C);
		u.click(cityInput, R.id.input_name_english_btn_Y);
		u.click(cityInput, R.id.ivOK);
		Activity city = u.open(DiffCityActivity.class);
		assertEquals(Arrays.asList("朝阳区"), u.rows(city));
		u.pick(city, 0);
		Activity first = u.open(InputNameActivity.class);
		u.spell(first, "guang", 0);
		u.click(first, R.id.ivOK);
		Activity roads = u.open(QueryResultRoadActivity.class);
		assertEquals(Arrays.asList("广顺北大街", "广顺南大街"), u.rows(roads));
		u.pick(roads, "广顺南大街");
		// Once the first road is picked, a second name input opens for the crossing road.
		Activity second = u.open(InputNameActivity.class);
		u.spell(second, "jiu", 0);
		u.click(second, R.id.ivOK);
		Activity crossings = u.open(QueryResultActivity.class);
		assertEquals(Arrays.asList("广顺南大街与酒仙桥路"), u.rows(crossings));
		u.pick(crossings, 0);
		assertEquals("广顺南大街与酒仙桥路", GoUser.onMap(u.open(ExploreMapActivity.class)).getName());
	}
}
