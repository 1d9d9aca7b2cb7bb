/*
 * Drives the go-where screens through a GoUser to check the records a user keeps: sharing a
 * searched place, saving it as a favourite, storing the car's position, browsing and deleting
 * history, and editing and clearing favourites. Most tests begin by emptying the favourite or
 * history table, so their assertions see only rows made in that test. The tests check results in
 * two ways: through the text the screens show and the toasts, and through direct content-provider
 * queries made by stored.
 */
package com.teltelio.gowhere;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.database.Cursor;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.teltelio.android.jni.JniQuery;
import com.teltelio.android.map.ExploreMapActivity;
import com.teltelio.android.map.NaviRig;
import com.teltelio.android.map.NavigateMapActivity;
import com.teltelio.android.map.R;
import com.teltelio.android.parcel.POIParcel;
import com.teltelio.android.provider.TeltelioDBManager;
import com.teltelio.android.provider.TeltelioStore;
import com.teltelio.settings.configs.TeltelioConfig;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RecordsTest {
	/**
	 * JUnit makes a new test instance for each test method, so every test gets its own GoUser, and
	 * cleanUp releases it after the test.
	 */
	private final GoUser u = new GoUser();

	@After
	public void cleanUp() {
		u.cleanUp();
	}

	/**
	 * The fixed points are written straight into the tables, so a test can start with a known row
	 * and skip the search screens.
	 */
	private static final POIParcel TIANANMEN = new POIParcel(1009, 110101, 0, 11639700, 3990850, "天安门", "东城区长安街", "");
	private static final POIParcel QUANJUDE = new POIParcel(1013, 110101, 0, 11640800, 3991200, "全聚德烤鸭店",
			"东城区王府井大街9号", "010-65120002");

	/** Names (and phones) stored in a table, newest first. */
	private List<String> stored(android.net.Uri uri) {
		// Each row becomes "name|phone". Java string concatenation would turn a null phone into
		// the text "null", so an expected "天安门|" means the phone column holds an empty string.
		List<String> out = new ArrayList<String>();
		// The "datetime DESC" sort puts the row written last first. Tests compare whole lists, so
		// this order is part of what they assert.
		Cursor c = u.host.app.getContentResolver().query(uri, null, null, null, "datetime DESC");
		while (c.moveToNext()) {
			out.add(c.getString(c.getColumnIndexOrThrow("name")) + "|" + c.getString(c.getColumnIndexOrThrow("phone")));
		}
		c.close();
		return out;
	}

	/** Opens a point from the name search on the map. */
	private Activity searchedPointOnMap(String syllable, int candidate) {
		// The search path is: open the go-where screen, type the syllable, take the candidate at
		// the given index, confirm, open the result list, take its first row, and open the map
		// that row starts.
		Activity go = u.gowhere();
		Activity input = u.tap(go, R.id.trInputName, InputNameActivity.class);
		u.spell(input, syllable, candidate);
		u.click(input, R.id.ivOK);
		Activity result = u.open(QueryResultActivity.class);
		u.pick(result, 0);
		return u.open(ExploreMapActivity.class);
	}

	/** Opens a point from the name search on the map, then its details. */
	private Activity detailsOfSearchedPoint(String syllable, int candidate) {
		return u.tap(searchedPointOnMap(syllable, candidate), R.id.ivDetail, DetailsActivity.class);
	}

	/** The details screen shows a point and shares it as text. */
	@Test
	public void detailsSharedAsText() {
		// The syllable "tian" with candidate 0 is the search that the assertions below expect to
		// find 天安门.
		Activity details = detailsOfSearchedPoint("tian", 0);
		assertEquals("天安门", GoUser.shown(details, R.id.tvTitle));
		assertEquals("东城区长安街", GoUser.shown(details, R.id.tvAddress));
		u.click(details, R.id.ivShare);
		// Sharing starts a send activity instead of a screen inside the program. The test waits up
		// to 1000 ms for it.
		Intent send = u.host.nextStarted(1000);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		// The shared text holds the name, an empty field, the address and the two coordinates, in
		// that order. These coordinates are the same as TIANANMEN's.
		assertEquals("天安门, , 东城区长安街, 11639700, 3990850", send.getStringExtra(Intent.EXTRA_TEXT));
		// The same text is also put in the "sms_body" extra, so a messaging app gets it too.
		assertEquals(send.getStringExtra(Intent.EXTRA_TEXT), send.getStringExtra("sms_body"));
	}

	/** Saving from the details screen stores the favourite once; saving again only says it exists. */
	@Test
	public void detailsSavedAsFavourite() {
		TeltelioDBManager.deleteFavoriteAll(u.host.app);
		Activity details = detailsOfSearchedPoint("tian", 0);
		u.click(details, R.id.ivSave);
		assertEquals(u.host.app.getString(R.string.go_favorite_set_sucess), ShadowToast.getTextOfLatestToast());
		u.click(details, R.id.ivSave);
		// The second save must only show the "exists" toast. The list check on the next line shows
		// that no second row was written.
		assertEquals(u.host.app.getString(R.string.go_favorite_exist), ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList("天安门|"), stored(TeltelioStore.FavoriteColumns.CONTENT_URI));
	}

	/**
	 * With GPS off the searched point becomes the car's position (map's position button); the map the
	 * navigation screen opens on that position (GPS on) saves it as a favourite under the place's name.
	 */
	@Test
	public void mapFromNavigationSavesCarPosition() {
		TeltelioDBManager.deleteFavoriteAll(u.host.app);
		LocationManager lm = (LocationManager) u.host.app.getSystemService(Context.LOCATION_SERVICE);
		// GPS is turned off in the shadow location manager before the map opens, so the map's
		// position button takes the searched point instead of a fix.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		Activity details = detailsOfSearchedPoint("tian", 0);
		Activity map = u.tap(details, R.id.ivExploreMap, ExploreMapActivity.class);
		u.click(map, R.id.ivHome);
		// The car point is read back as "x,y" in the same units as the parcel coordinates.
		assertEquals("11639700,3990850", JniQuery.GetCarMapPt());

		// GPS is turned on in two places: the system provider and the program's own config flag.
		// This test sets both before opening the navigation map.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		TeltelioConfig.getInstance().setGpsStatus(true);
		// The parcel is given only the coordinates, yet the row checked below has the place's name
		// and an empty phone.
		POIParcel car = new POIParcel();
		car.setCX(11639700);
		car.setCY(3990850);
		Activity naviMap = u.start(new Intent(u.host.app, ExploreMapActivity.class).putExtra("Parcelable", car)
				.putExtra("is_navi_wnd", true));
		u.click(naviMap, R.id.ivHome);
		assertEquals(u.host.app.getString(R.string.go_favorite_set_sucess), ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList("天安门|"), stored(TeltelioStore.FavoriteColumns.CONTENT_URI));
		((ExploreMapActivity) map).SetToCurrentPos(11649932, 3997504); // the default position again
	}

	/** Navigating to a found place writes history; it lists newest first, reopens an entry on the map, saves it as favourite, deletes it from its details, then clears all. */
	@Test
	public void historyBrowseReopenDeleteAndClear() {
		TeltelioDBManager.deleteHistoryAll(u.host.app);
		TeltelioDBManager.deleteFavoriteAll(u.host.app);
		// the navigation screen records each destination it starts for: a found place navigated to, then one more
		Activity found = searchedPointOnMap("tian", 0);
		// The rig runs the navigation screen that the map's navigate button starts, then stops it
		// from the stop screen. It must be closed before later screens bind again.
		NaviRig rig = new NaviRig(false);
		u.click(found, R.id.btnNavigate);
		rig.start(u.started(NavigateMapActivity.class));
		NaviRig.press(rig.start(new Intent(u.host.app, NavigateStopActivity.class)), R.id.trStopNavigate);
		// Pumping gives the navigation screen time to write its history row before the rig closes.
		rig.pump(300);
		rig.close();
		// later screens' binds get no binder again, as before the rig
		shadowOf(u.host.app).setComponentNameAndServiceForBindService(null, null);
		// QUANJUDE is inserted after the navigation, so it is the newest entry and lists first.
		TeltelioDBManager.insertHistory(u.host.app, QUANJUDE);
		Activity go = u.gowhere();
		Activity history = u.tap(go, R.id.trHistoryRecord, HistoryRecordActivity.class);
		assertEquals(Arrays.asList("全聚德烤鸭店", "天安门"), u.rows(history));

		u.pick(history, "天安门");
		Intent mapIntent = u.started(ExploreMapActivity.class);
		// A history entry opens the map with details_type 0, and a favourite opens it with 1. The
		// default of -1 tells a missing extra apart from both.
		assertEquals(0, mapIntent.getIntExtra("details_type", -1));
		Activity map = u.start(mapIntent);
		assertEquals("天安门", GoUser.onMap(map).getName());
		u.click(map, R.id.ivDetail);
		Intent detailsRequest = u.started(DetailsFavoriteActivity.class);
		Activity details = u.start(detailsRequest);
		assertEquals("东城区长安街", GoUser.shown(details, R.id.tvAddress));
		// On the details screen reached from history, the home button saves the entry as a
		// favourite, as the next check confirms.
		u.click(details, R.id.ivHome);
		assertEquals(Arrays.asList("天安门|"), stored(TeltelioStore.FavoriteColumns.CONTENT_URI));
		u.click(details, R.id.ivEdit);
		Intent confirmRequest = u.started(ClearRecordActivity.class);
		Activity confirm = u.start(confirmRequest);
		u.click(confirm, R.id.btnYes);
		// The confirmation's result is handed back to the details screen first, and then the
		// details screen's result to the map. After that the map is finishing, and only QUANJUDE
		// is left in history.
		u.back(details, confirmRequest, confirm);
		u.back(map, detailsRequest, details);
		assertTrue(map.isFinishing());
		assertEquals(Arrays.asList("全聚德烤鸭店|010-65120002"), stored(TeltelioStore.HistoryColumns.CONTENT_URI));

		u.click(history, R.id.ivDelete);
		Intent clearRequest = u.started(ClearRecordActivity.class);
		Activity clear = u.start(clearRequest);
		u.click(clear, R.id.btnYes);
		u.back(history, clearRequest, clear);
		assertEquals(Collections.emptyList(), u.rows(history));
		// Once the list is empty, the delete button is hidden.
		assertEquals(View.INVISIBLE, history.findViewById(R.id.ivDelete).getVisibility());
	}

	/** A favourite reopened on the map, its name and phone edited through the input screen, then all cleared. */
	@Test
	public void favouriteEditNamePhoneThenClearAll() {
		TeltelioDBManager.deleteFavoriteAll(u.host.app);
		TeltelioDBManager.insertFavorite(u.host.app, TIANANMEN);
		Activity go = u.gowhere();
		Activity favourites = u.tap(go, R.id.trFavorite, FavoriteActivity.class);
		assertEquals(Arrays.asList("天安门"), u.rows(favourites));
		u.pick(favourites, 0);
		Intent mapIntent = u.started(ExploreMapActivity.class);
		assertEquals(1, mapIntent.getIntExtra("details_type", -1));
		Activity map = u.start(mapIntent);
		Activity details = u.tap(map, R.id.ivDetail, DetailsFavoriteActivity.class);
		u.click(details, R.id.ivEdit);
		Intent editRequest = u.started(FavoriteEditActivity.class);
		Activity edit = u.start(editRequest);
		u.click(edit, R.id.trFavoriteEdit);
		Intent dlgRequest = u.started(DlgFavoriteEdit.class);
		Activity dlg = u.start(dlgRequest);

		touch(dlg, R.id.etName);
		Intent nameRequest = u.started(InputNameActivity.class);
		// The name field's input screen receives the current name in "Existing" and starts from
		// it. Spelling "guang" with candidate 0 then adds 广, which gives "天安门广".
		assertEquals("天安门", nameRequest.getStringExtra("Existing"));
		Activity name = u.start(nameRequest);
		assertEquals("天安门", GoUser.shown(name, R.id.etInputName));
		u.spell(name, "guang", 0);
		u.click(name, R.id.ivOK);
		u.back(dlg, nameRequest, name);
		assertEquals("天安门广", GoUser.shown(dlg, R.id.etName));

		touch(dlg, R.id.etPhone);
		Intent phoneRequest = u.started(InputNameActivity.class);
		// The phone field opens the same input screen with "Number" set. Pressing the digits one
		// and two gives "12".
		assertTrue(phoneRequest.getBooleanExtra("Number", false));
		Activity phone = u.start(phoneRequest);
		u.click(phone, R.id.input_name_digit_btn_one);
		u.click(phone, R.id.input_name_digit_btn_two);
		u.click(phone, R.id.ivOK);
		u.back(dlg, phoneRequest, phone);
		assertEquals("12", GoUser.shown(dlg, R.id.etPhone));

		u.click(dlg, R.id.ok);
		u.back(edit, dlgRequest, dlg);
		u.back(details, editRequest, edit);
		// After the results go back through the dialog and the edit screen, the details screen and
		// the stored row both show the new name and phone.
		assertEquals("天安门广", GoUser.shown(details, R.id.tvTitle));
		assertEquals("12", GoUser.shown(details, R.id.tvPhone));
		assertEquals(Arrays.asList("天安门广|12"), stored(TeltelioStore.FavoriteColumns.CONTENT_URI));

		// The favourites list opened at the start is still available here, and clearing it empties
		// both the list and the table.
		u.click(favourites, R.id.ivDelete);
		Intent clearRequest = u.started(ClearRecordActivity.class);
		Activity clear = u.start(clearRequest);
		u.click(clear, R.id.btnYes);
		u.back(favourites, clearRequest, clear);
		assertEquals(Collections.emptyList(), u.rows(favourites));
		assertEquals(Collections.emptyList(), stored(TeltelioStore.FavoriteColumns.CONTENT_URI));
	}

	private void touch(Activity a, int id) {
		View v = a.findViewById(id);
		// The view must be visible. The dialog's fields act on touch rather than click, so a
		// hidden field would give no started screen.
		assertTrue(v.isShown());
		long t = SystemClock.uptimeMillis();
		// A down at (5,5) followed by an up 10 ms later makes a tap. The settle then gives the
		// field time to start its input screen.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, 5, 5, 0));
		u.host.settle(100);
	}
}
