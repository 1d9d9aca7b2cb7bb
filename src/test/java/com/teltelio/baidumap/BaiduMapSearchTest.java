/*
 * Drives BaiduMapSearchActivity through GoUser: choosing the search centre from favourites or the
 * current point, then searching by sub-category and by a typed keyword and checking the map of
 * results. chooser() and favouriteCentre() open the centre screens and hand each result back in
 * turn, from the innermost screen outward, while placeCar() moves the current position by way of
 * ExploreMapActivity. The keyword test saves the position beforehand and puts it back in a finally
 * block.
 */
package com.teltelio.baidumap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.location.LocationManager;
import android.view.View;

import com.baidu.mapapi.MapView;
import com.baidu.mapapi.PoiOverlay;
import com.teltelio.android.jni.JniQuery;
import com.teltelio.android.map.ExploreMapActivity;
import com.teltelio.android.map.NaviRig;
import com.teltelio.android.map.R;
import com.teltelio.android.parcel.POIParcel;
import com.teltelio.android.provider.TeltelioDBManager;
import com.teltelio.gowhere.FavoriteActivity;
import com.teltelio.gowhere.GoUser;
import com.teltelio.gowhere.InputNameActivity;
import com.teltelio.gowhere.NearPointActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class BaiduMapSearchTest {
	private final GoUser u = new GoUser();

	@After
	public void cleanUp() {
		u.cleanUp();
	}

	private Activity search() {
		return u.tap(u.startMain(), R.id.tib_baidumap, BaiduMapSearchActivity.class);
	}

	/** Opens the centre chooser from the search screen; returns it with the request that opened it. */
	private Object[] chooser(Activity search) {
		u.click(search, R.id.etSearchCenter);
		Intent request = u.started(NearPointActivity.class);
		assertTrue(request.getBooleanExtra("baidumap_search", false));
		// Index 0 holds the request and index 1 the started NearPointActivity; both are needed
		// later to hand its result back to the search screen.
		return new Object[] { request, u.start(request) };
	}

	private void favouriteCentre(Activity search, String name) {
		Object[] c = chooser(search);
		Activity near = (Activity) c[1];
		u.click(near, R.id.trMyFavorite);
		Intent favRequest = u.started(FavoriteActivity.class);
		Activity favourites = u.start(favRequest);
		u.pick(favourites, name);
		// Results are returned innermost first: the favourite reaches the centre chooser, and only
		// then does the chooser's result reach the search screen.
		u.back(near, favRequest, favourites);
		u.back(search, (Intent) c[0], near);
	}

	/** With GPS off, the point a map opens on, tapped and made the current position. */
	private void placeCar(long x, long y) {
		// Turns the GPS provider off before the map opens; nothing here turns it back on.
		shadowOf(u.host.app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		Activity map = u.start(new Intent(u.host.app, ExploreMapActivity.class).putExtra("Parcelable", new POIParcel(0, 0, 0, x, y, "", "", "", 0)));
		View view = map.findViewById(R.id.mapview);
		// Tapping the middle of the map view selects the point the map was opened on; ivHome then
		// makes it the current position.
		NaviRig.tap(view, view.getWidth() / 2f, view.getHeight() / 2f);
		u.click(map, R.id.ivHome);
		map.finish();
	}

	private static boolean showsResults(Activity display) {
		MapView map = (MapView) display.findViewById(R.id.bmapsView);
		// Results count as shown when the map holds exactly one overlay and that overlay is a
		// PoiOverlay.
		return map.getOverlays().size() == 1 && map.getOverlays().get(0) instanceof PoiOverlay;
	}

	/** The centre is picked from the favourites, then set back to my location. */
	@Test
	public void pickCentre() {
		TeltelioDBManager.deleteFavoriteAll(u.host.app);
		TeltelioDBManager.insertFavorite(u.host.app,
				new POIParcel(1011, 110101, 0, 11641000, 3991500, "王府井百货大楼", "东城区王府井大街255号", ""));
		Activity search = search();
		assertEquals(u.host.app.getString(R.string.baidu_map_my_location), GoUser.shown(search, R.id.etSearchCenter));
		favouriteCentre(search, "王府井百货大楼");
		assertEquals("王府井百货大楼", GoUser.shown(search, R.id.etSearchCenter));

		Object[] c = chooser(search);
		Activity near = (Activity) c[1];
		assertEquals(u.host.app.getString(R.string.baidu_map_search_center), GoUser.shown(near, R.id.tvHeaderTitle));
		u.click(near, R.id.trCurrentPoint);
		u.back(search, (Intent) c[0], near);
		assertEquals(u.host.app.getString(R.string.baidu_map_my_location), GoUser.shown(search, R.id.etSearchCenter));
	}

	/** A sub-category searched near a far centre finds only other cities; a keyword near my location (the car) finds places. */
	@Test
	public void searchByCategoryAndKeyword() {
		TeltelioDBManager.deleteFavoriteAll(u.host.app);
		TeltelioDBManager.insertFavorite(u.host.app,
				new POIParcel(1029, 330100, 0, 12014600, 3025200, "西湖", "西湖区北山街", ""));
		Activity search = search();
		favouriteCentre(search, "西湖");
		Activity sub = u.tap(search, R.id.trStay, BaiduMapSearchSubActivity.class);
		assertEquals(Arrays.asList("Hotel", "Hostel", "Guest house"), u.rows(sub));
		u.pick(sub, "Hotel");
		Intent shown = u.started(BaiduMapDisplayActivity.class);
		// The default of true makes a missing extra fail as well; the centre here is a favourite
		// rather than my location.
		assertFalse(shown.getBooleanExtra("center_type", true));
		Activity display = u.start(shown);
		assertFalse(showsResults(display));
		// No result overlay is drawn, and the toast names another city instead.
		assertTrue(ShadowToast.getTextOfLatestToast().contains("北京"));

		// The current position comes as x,y text; it is saved so the finally block can restore it
		// whatever the test outcome.
		String[] car = JniQuery.GetCarMapPt().split(",");
		placeCar(11641300, 3992400);
		try {
			Object[] c = chooser(search);
			u.click((Activity) c[1], R.id.trCurrentPoint);
			u.back(search, (Intent) c[0], (Activity) c[1]);
			u.click(search, R.id.trOther);
			Intent inputRequest = u.started(InputNameActivity.class);
			Activity input = u.start(inputRequest);
			u.click(input, R.id.btnFastspell);
			u.click(input, R.id.input_change_english);
			// After btnFastspell and input_change_english, presses C, I, N, E, M, A on the English
			// keys, so the keyword arrives as cinema in some letter case.
			for (int id : new int[] { R.id.input_name_english_btn_C, R.id.input_name_english_btn_I,
					R.id.input_name_english_btn_N, R.id.input_name_english_btn_E, R.id.input_name_english_btn_M,
					R.id.input_name_english_btn_A }) {
				u.click(input, id);
			}
			u.click(input, R.id.ivOK);
			u.back(search, inputRequest, input);
			Intent keyword = u.started(BaiduMapDisplayActivity.class);
			assertEquals("cinema", keyword.getStringExtra("title_name").toLowerCase());
			// the only cinema is 300 m from the car, far from where the engine starts
			assertTrue(showsResults(u.start(keyword)));
		} finally {
			placeCar(Long.parseLong(car[0]), Long.parseLong(car[1]));
		}
	}
}
