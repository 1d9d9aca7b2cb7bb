package com.teltelio.subway;

import static com.teltelio.host.ProgramHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.teltelio.android.map.R;
import com.teltelio.android.map.TeltelioMap;
import com.teltelio.host.ProgramHost;
import com.teltelio.settings.configs.TeltelioConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

/** The subway screens, from the main screen's subway button. */
@RunWith(RobolectricTestRunner.class)
public class SubwayTest {
	private ProgramHost host;
	private Activity subway;

	@Before
	public void openSubway() {
		host = new ProgramHost();
		Activity main = host.start(new Intent(host.app, TeltelioMap.class));
		subway = host.open(main, R.id.tib_subway, SubwayActivity.class);
	}

	/** The subway home names the city; switch city lists the cities and the chosen one becomes the subway city. */
	@Test
	public void chooseSubwayCity() {
		String city = TeltelioConfig.getInstance().getCityName();
		long cityId = TeltelioConfig.getInstance().getCityId();
		assertEquals(city.substring(0, city.length() - 1) + " subway", text(subway, R.id.subway_title));
		try {
			ChooseCityActivity choose = (ChooseCityActivity) host.open(subway, R.id.ivSwitchCity, ChooseCityActivity.class);
			assertEquals(host.app.getString(R.string.choose_city), text(choose, R.id.tvHeaderTitle));
			ListView list = choose.getListView();
			int guangzhou = -1;
			for (int i = 0; i < list.getCount(); i++) {
				if ("广州市".equals(((Map<?, ?>) list.getItemAtPosition(i)).get("name"))) {
					guangzhou = i;
				}
			}
			assertTrue(list.getCount() >= 8);
			list.performItemClick(null, guangzhou, guangzhou);
			Intent back = host.nextStarted(3000);
			assertEquals(SubwayActivity.class.getName(), back.getComponent().getClassName());
			assertEquals("广州 subway", text(host.start(back), R.id.subway_title));
			assertEquals(440100, TeltelioConfig.getInstance().getCityId());
		} finally {
			TeltelioConfig.getInstance().setCityId(cityId);
			TeltelioConfig.getInstance().setCityName(city);
		}
	}

	/** In the city and the station lists the down button shows the rows below, the up button the first rows again. */
	@Test
	public void upAndDownButtonsPageTheLists() {
		ListActivity choose = (ListActivity) host.open(subway, R.id.ivSwitchCity, ChooseCityActivity.class);
		ListActivity site = (ListActivity) host.open(subway, R.id.trSubSite, SubwaySiteActivity.class);
		for (ListActivity list : new ListActivity[] {choose, site}) {
			assertTrue(list.getListView().getLastVisiblePosition() < list.getListView().getCount() - 1);
			list.findViewById(R.id.ivDown).performClick();
			host.settle(200);
			assertTrue(list.getListView().getFirstVisiblePosition() > 0);
			list.findViewById(R.id.ivUp).performClick();
			host.settle(200);
			assertEquals(0, list.getListView().getFirstVisiblePosition());
		}
	}

	/** What the line map draws, as Robolectric describes a drawing: a "Path [...]" row per line drawn. */
	private static String drawn(SubwayMapView view) {
		view.freeBitmap();
		Bitmap b = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(b));
		return shadowOf(b).getDescription();
	}

	/** The line map draws a path per line of the city; zoom in and a drag draw it anew, zoom out as at first. */
	@Test
	public void lineMapZoomsAndMoves() {
		Activity map = host.open(subway, R.id.trSubwayMap, SubwayMapActivity.class);
		SubwayMapView view = (SubwayMapView) map.findViewById(R.id.mapview);
		String first = drawn(view);
		assertEquals(3, first.split("\nPath \\[").length - 1);
		map.findViewById(R.id.syZoomin).performClick();
		String zoomed = drawn(view);
		assertNotEquals(first, zoomed);
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 200, 160, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 200, 160, 0));
		assertNotEquals(zoomed, drawn(view));
		map.findViewById(R.id.syZoomout).performClick();
		assertEquals(first, drawn(view));
		map.findViewById(R.id.ivFinish).performClick();
		assertTrue(map.isFinishing());
	}

	/** The city's stations with their lines, the same in the query results, and one station's name and lines. */
	@Test
	public void stationsQueryAndStationInfo() {
		ListActivity site = (ListActivity) host.open(subway, R.id.trSubSite, SubwaySiteActivity.class);
		assertEquals(host.app.getString(R.string.subway_site), text(site, R.id.tvHeaderTitle));
		assertEquals(59, site.getListView().getCount());
		assertEquals("苹果园", text(site.getListView().getChildAt(0), R.id.line1));
		assertEquals("1号线, 2号线", ((Map<?, ?>) site.getListView().getItemAtPosition(11)).get("address"));
		ListActivity results = (ListActivity) host.open(site, R.id.ivEdit, StationQueryResults.class);
		assertEquals(host.app.getString(R.string.go_queryresult), text(results, R.id.tvHeaderTitle));
		assertEquals(59, results.getListView().getCount());

		// a tapped result row travels as {station}: 东单
		results.getListView().performItemClick(null, 16, 16);
		Activity info = host.start(host.nextStarted(3000));
		assertEquals(host.app.getString(R.string.station_name), text(info, R.id.tvHeaderTitle));
		assertEquals("东单", text(info, R.id.tvName));
		assertEquals("1号线, 5号线", text(info, R.id.tvAddress));
		info.findViewById(R.id.ivFinish).performClick();
		assertTrue(info.isFinishing());
	}

	/** The line list, each line with its first and last station; then 上海's. */
	@Test
	public void lineList() {
		ListActivity lines = (ListActivity) host.open(subway, R.id.trSubwayLine, SubwayCircuitry.class);
		assertEquals(host.app.getString(R.string.subway_line), text(lines, R.id.tvHeaderTitle));
		assertEquals(3, lines.getListView().getCount());
		assertEquals("1号线", text(lines.getListView().getChildAt(0), R.id.line1));
		assertEquals("苹果园 - 四惠东", text(lines.getListView().getChildAt(0), R.id.line2));
		lines.findViewById(R.id.ivFinish).performClick();
		assertTrue(lines.isFinishing());
		String city = TeltelioConfig.getInstance().getCityName();
		TeltelioConfig.getInstance().setCityName("上海市");
		try {
			lines = (ListActivity) host.open(subway, R.id.trSubwayLine, SubwayCircuitry.class);
			assertEquals("富锦路 - 莘庄", text(lines.getListView().getChildAt(0), R.id.line2));
		} finally {
			TeltelioConfig.getInstance().setCityName(city);
		}
	}

	private void chooseStation(Activity transfer, int row, String name) {
		transfer.findViewById(row).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.etName)).setText(name);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.settle(100);
	}

	/** A transfer query needs a start and an end station, then lists the route with the fewest stops and of those the fewest changes, a row per ride. */
	@Test
	public void transferBetweenTwoStations() {
		Activity transfer = host.open(subway, R.id.trSubwaySwitch, SubwayTransfer.class);
		transfer.findViewById(R.id.compute).performClick();
		assertEquals(host.app.getString(R.string.choose_starting_point), ShadowToast.getTextOfLatestToast());
		chooseStation(transfer, R.id.trAddStartPoint, "天通苑北");
		assertEquals("天通苑北", text(transfer, R.id.tvAddStartPoint));
		transfer.findViewById(R.id.compute).performClick();
		assertEquals(host.app.getString(R.string.choose_end_point), ShadowToast.getTextOfLatestToast());
		chooseStation(transfer, R.id.trAddEndPoint, " 前门 ");
		assertEquals("前门", text(transfer, R.id.tvAddEndPoint));
		ListActivity results = (ListActivity) host.open(transfer, R.id.compute, TransferResults.class);
		assertEquals(host.app.getString(R.string.transfer_results), text(results, R.id.tvHeaderTitle));
		ListView rides = results.getListView();
		assertEquals(2, rides.getCount());
		assertEquals("5号线", text(rides.getChildAt(0), R.id.line1));
		assertEquals("天通苑北 → 雍和宫, 11 stops", text(rides.getChildAt(0), R.id.line2));
		assertEquals("2号线", text(rides.getChildAt(1), R.id.line1));
		assertEquals("雍和宫 → 前门, 7 stops", text(rides.getChildAt(1), R.id.line2));
	}

	/** A station the city does not have gets a toast, not an empty list. */
	@Test
	public void transferFromUnknownStation() {
		Activity transfer = host.open(subway, R.id.trSubwaySwitch, SubwayTransfer.class);
		chooseStation(transfer, R.id.trAddStartPoint, "西单");
		chooseStation(transfer, R.id.trAddEndPoint, "火星");
		Activity results = host.open(transfer, R.id.compute, TransferResults.class);
		assertEquals(host.app.getString(R.string.not_found_data), ShadowToast.getTextOfLatestToast());
		assertTrue(results.isFinishing());
	}

	/** Help shows the help pages, about shows the version and the copyright with the year. */
	@Test
	public void helpAndAbout() {
		Activity help = host.open(subway, R.id.ivHelp, SubwayHelpActivity.class);
		WebView page = (WebView) help.findViewById(R.id.idWebView);
		assertEquals("file:///android_asset/help/Catalog.htm", shadowOf(page).getLastLoadedUrl());
		help.findViewById(R.id.ivFinish).performClick();
		assertTrue(help.isFinishing());
		Activity about = host.open(subway, R.id.ivAbout, SubwayAboutActivity.class);
		assertEquals("Version: 1.0", text(about, R.id.tvSoftVersion));
		assertTrue(text(about, R.id.tvCopyright).matches("Copyright © \\d{4} Teltelio"));
		assertEquals(host.app.getString(R.string.setting_about), text(about, R.id.tvHeaderTitle));
	}
}
