/*
 * Checks the nearby search: a centre chosen on the near-point screen is stored as TeltelioConfig's
 * near-point city id, and a category search then lists places around it. Screens opened for result
 * are started with GoUser.start, and their results go back with GoUser.back, which pauses, stops
 * and restarts the parent before it receives the result. centreFrom and gasStations bundle the two
 * halves so one test can move the centre twice.
 */
package com.teltelio.gowhere;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.teltelio.android.map.ExploreMapActivity;
import com.teltelio.android.map.R;
import com.teltelio.android.parcel.POIParcel;
import com.teltelio.android.provider.TeltelioDBManager;
import com.teltelio.settings.configs.TeltelioConfig;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CategorySearchTest {
	private final GoUser u = new GoUser();

	@After
	public void cleanUp() {
		u.cleanUp();
	}

	/** Chooses a search centre on NearPointActivity through the row that opens a list for result. */
	private void centreFrom(Activity go, int rowId, Class<?> listCls, String row) {
		Activity near = u.tap(go, R.id.ivNearPoint, NearPointActivity.class);
		u.click(near, rowId);
		// The request intent is kept so back can pair the list's result with the request that
		// opened it.
		Intent request = u.started(listCls);
		Activity list = u.start(request);
		u.pick(list, row);
		u.back(near, request, list);
		// Choosing a centre closes the near-point screen itself.
		assertTrue(near.isFinishing());
	}

	/** The gas stations the category search lists around the current search centre. */
	private List<String> gasStations(Activity go) {
		Activity interest = u.tap(go, R.id.trInterestPoint, InterestPointActivity.class);
		Activity sub = u.tap(interest, R.id.trGasStation, InterestSubActivity.class);
		u.pick(sub, "加油站");
		return u.rows(u.open(QueryResultActivity.class));
	}

	/** Category → sub-category lists what lies nearest the chosen centre first; the filter narrows it. */
	@Test
	public void categoryAroundCentreThenFilter() {
		Activity go = u.gowhere();
		Activity near = u.tap(go, R.id.ivNearPoint, NearPointActivity.class);
		u.click(near, R.id.trDiffCity);
		Intent provRequest = u.started(ProvinceListActivity.class);
		Activity prov = u.start(provRequest);
		u.pick(prov, "北京市");
		Intent cityRequest = u.started(DiffCityActivity.class);
		Activity city = u.start(cityRequest);
		u.pick(city, "海淀区");
		// Results go back in reverse order of opening: city list to province list, then province
		// list to the near-point screen.
		u.back(prov, cityRequest, city);
		u.back(near, provRequest, prov);
		assertTrue(near.isFinishing());
		// 110108 is the city id the history fixture below also carries for 海淀区.
		assertEquals(110108, TeltelioConfig.getInstance().getNearPointCityId());

		Activity interest = u.tap(go, R.id.trInterestPoint, InterestPointActivity.class);
		Activity sub = u.tap(interest, R.id.trTraffic, InterestSubActivity.class);
		assertEquals(Arrays.asList("地铁站", "火车站"), u.rows(sub));
		u.pick(sub, "地铁站");
		Activity result = u.open(QueryResultActivity.class);
		// Rows come nearest first from the chosen centre.
		assertEquals(Arrays.asList("中关村地铁站", "北京首都国际机场线三元桥站", "望京地铁站"), u.rows(result));

		u.click(result, R.id.ivInput);
		Intent filterRequest = u.started(InputNameActivity.class);
		Activity filter = u.start(filterRequest);
		// Candidate 1 takes the second character offered for wang.
		u.spell(filter, "wang", 1);
		u.click(filter, R.id.ivOK);
		// back hands the typed filter to the result list, whose rows are then read again.
		u.back(result, filterRequest, filter);
		assertEquals(Arrays.asList("望京地铁站"), u.rows(result));
		u.pick(result, 0);
		assertEquals("望京地铁站", GoUser.onMap(u.open(ExploreMapActivity.class)).getName());
	}

	/** A favourite, then a history entry, become the search centre of the category search. */
	@Test
	public void centreFromFavouriteAndHistory() {
		// Emptying both tables leaves the two fixtures as the only rows, so picking by name is
		// unambiguous.
		TeltelioDBManager.deleteFavoriteAll(u.host.app);
		TeltelioDBManager.deleteHistoryAll(u.host.app);
		TeltelioDBManager.insertFavorite(u.host.app,
				new POIParcel(1029, 330100, 0, 12014600, 3025200, "西湖", "西湖区北山街", ""));
		TeltelioDBManager.insertHistory(u.host.app,
				new POIParcel(1016, 110108, 0, 11631700, 3998300, "中关村地铁站", "海淀区中关村大街", ""));
		Activity go = u.gowhere();

		centreFrom(go, R.id.trMyFavorite, FavoriteActivity.class, "西湖");
		assertEquals(330100, TeltelioConfig.getInstance().getNearPointCityId());
		// With the centre in the favourite's city 330100, a different station is listed than
		// around the history entry below.
		assertEquals(Arrays.asList("武林广场加油站"), gasStations(go));

		centreFrom(go, R.id.trHistoryRecord, HistoryRecordActivity.class, "中关村地铁站");
		assertEquals(110108, TeltelioConfig.getInstance().getNearPointCityId());
		assertEquals(Arrays.asList("海淀加油站", "望京加油站"), gasStations(go));
	}
}
