/*
 * Checks the destination search at its edges: the near-point destination row while compass
 * navigation runs, a map screen reused with a new intent, refusal of empty input, name search with
 * the nation map, and deleting a favourite after declining once. Each test drives screens through
 * GoUser and reads the outcome from settings, toasts, started intents or list rows. cleanUp turns
 * compass navigation off before GoUser resets preferences and tables.
 */
package com.teltelio.gowhere;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.teltelio.android.jni.JniNavigate;
import com.teltelio.android.jni.JniQuery;
import com.teltelio.android.map.ExploreMapActivity;
import com.teltelio.android.map.R;
import com.teltelio.android.parcel.POIParcel;
import com.teltelio.android.provider.TeltelioDBManager;
import com.teltelio.settings.configs.TeltelioConfig;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class GowhereRulesTest {
	private final GoUser u = new GoUser();

	/**
	 * One fixed point serves as history entry, favourite and the parcel of the redelivered intent.
	 */
	private static final POIParcel TIANANMEN = new POIParcel(1009, 110101, 0, 11639700, 3990850, "天安门", "东城区长安街", "");

	@After
	public void cleanUp() {
		TeltelioConfig.getInstance().setCompassNavigateState(false);
		u.cleanUp();
	}

	/** While compass navigation runs the destination row shows; with no route destination it leaves the centre as it was. */
	@Test
	public void destinationRowWithoutDestination() {
		Activity go = u.gowhere();
		// Set after the search screen opens, so the near-point screen finds navigation running and
		// a known city id to compare with.
		TeltelioConfig.getInstance().setCompassNavigateState(true);
		TeltelioConfig.getInstance().setNearPointCityId(330100);
		Activity near = u.tap(go, R.id.ivNearPoint, NearPointActivity.class);
		// Read before the click: with no route destination the id must stay 330100, otherwise it
		// becomes the city of the destination point.
		POIParcel dest = JniNavigate.GetDestInfo();
		u.click(near, R.id.trDestPoint);
		assertTrue(near.isFinishing());
		assertEquals(dest == null ? 330100 : JniQuery.QueryCityIdFromPt(dest.getCX(), dest.getCY()),
				TeltelioConfig.getInstance().getNearPointCityId());
	}

	/** A map screen brought back with a new intent (as DetailsFavoriteActivity does, CLEAR_TOP) acts on the new extras. */
	@Test
	public void reusedMapActsOnNewIntent() {
		TeltelioDBManager.deleteHistoryAll(u.host.app);
		TeltelioDBManager.insertHistory(u.host.app, TIANANMEN);
		Activity go = u.gowhere();
		Activity history = u.tap(go, R.id.trHistoryRecord, HistoryRecordActivity.class);
		u.pick(history, 0);
		Activity map = u.open(ExploreMapActivity.class);
		Intent favourite = new Intent(u.host.app, ExploreMapActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
				.putExtra("details_type", 1).putExtra("Parcelable", TIANANMEN);
		// deliver hands the intent to the existing map through its controller's newIntent, as a
		// CLEAR_TOP start of a singleTop screen would; the details button must then carry the new
		// details_type 1.
		u.deliver(map, favourite);
		u.click(map, R.id.ivDetail);
		assertEquals(1, u.started(DetailsFavoriteActivity.class).getIntExtra("details_type", -1));
	}

	/** OK on an empty name, a blank city or an empty road only says what is missing. */
	@Test
	public void emptyInputIsRefused() {
		Activity go = u.gowhere();
		Activity name = u.tap(go, R.id.trInputName, InputNameActivity.class);
		u.click(name, R.id.ivOK);
		assertEquals(u.host.app.getString(R.string.go_name_empty), ShadowToast.getTextOfLatestToast());
		Activity where = u.tap(go, R.id.trAddress, WhereCityActivity.class);
		Activity city = u.tap(where, R.id.trCityInput, InputNameActivity.class);
		u.click(city, R.id.btnFastspell);
		u.click(city, R.id.input_change_english);
		// A single blank letter counts as an empty city name.
		u.click(city, R.id.input_name_english_btn_blank);
		u.click(city, R.id.ivOK);
		assertEquals(u.host.app.getString(R.string.go_name_empty_city), ShadowToast.getTextOfLatestToast());
		// The current-city row goes straight to road input, so OK with nothing typed must report
		// the road as missing.
		Activity road = u.tap(where, R.id.trCurrentCity, InputNameActivity.class);
		u.click(road, R.id.ivOK);
		assertEquals(u.host.app.getString(R.string.go_name_empty_road), ShadowToast.getTextOfLatestToast());
		// None of the three refusals started a screen.
		assertNull(u.host.nextStarted(300));
	}

	/** With the nation map the province row is gone and a name search covers every province. */
	@Test
	public void nationMapSearchesAllProvinces() {
		Activity go = u.gowhere();
		Activity input = u.tap(go, R.id.trInputName, InputNameActivity.class);
		// Without provinceMaps the defaults hold the nation map, so the city switch row is hidden.
		assertEquals(View.GONE, input.findViewById(R.id.lySwitchCity).getVisibility());
		u.spell(input, "xi", 0);
		u.spell(input, "hu", 0);
		u.click(input, R.id.ivOK);
		Activity result = u.open(QueryResultActivity.class);
		assertEquals(Arrays.asList("西湖"), u.rows(result));
	}

	/** Declining the confirmation keeps the favourites; the edit screen's delete removes one and closes its map. */
	@Test
	public void favouriteDeleteDeclinedThenOne() {
		TeltelioDBManager.deleteFavoriteAll(u.host.app);
		TeltelioDBManager.insertFavorite(u.host.app, TIANANMEN);
		Activity go = u.gowhere();
		Activity favourites = u.tap(go, R.id.trFavorite, FavoriteActivity.class);
		u.click(favourites, R.id.ivDelete);
		Intent clearRequest = u.started(ClearRecordActivity.class);
		Activity clear = u.start(clearRequest);
		// No finishes the confirmation without deleting; after back the list still shows the
		// entry.
		u.click(clear, R.id.btnNo);
		u.back(favourites, clearRequest, clear);
		assertEquals(Arrays.asList("天安门"), u.rows(favourites));

		u.pick(favourites, 0);
		Activity map = u.open(ExploreMapActivity.class);
		u.click(map, R.id.ivDetail);
		Intent detailsRequest = u.started(DetailsFavoriteActivity.class);
		Activity details = u.start(detailsRequest);
		u.click(details, R.id.ivEdit);
		Intent editRequest = u.started(FavoriteEditActivity.class);
		Activity edit = u.start(editRequest);
		// Delete on the edit screen asks again. Yes results go back down the chain confirm to
		// edit, edit to details, details to map, and the map then finishes because its point is
		// gone.
		u.click(edit, R.id.ivDelete);
		Intent confirmRequest = u.started(ClearRecordActivity.class);
		Activity confirm = u.start(confirmRequest);
		u.click(confirm, R.id.btnYes);
		u.back(edit, confirmRequest, confirm);
		u.back(details, editRequest, edit);
		u.back(map, detailsRequest, details);
		assertTrue(map.isFinishing());
		assertEquals(Arrays.asList(), u.rows(favourites));
	}
}
