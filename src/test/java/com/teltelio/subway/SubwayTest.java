package com.teltelio.subway;

import static com.teltelio.host.ProgramHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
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

import java.util.HashMap;
import java.util.Map;

/** U1-U6: the subway screens, from the main screen's subway button. */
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

	/** U1: the subway home names the city; switch city lists the cities and the chosen one becomes the subway city. */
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

	/** U2: the line map opens as a map view with zoom buttons and closes. */
	@Test
	public void lineMapZoomsAndCloses() {
		Activity map = host.open(subway, R.id.trSubwayMap, SubwayMapActivity.class);
		assertTrue(map.findViewById(R.id.mapview) instanceof SubwayMapView);
		map.findViewById(R.id.syZoomin).performClick();
		map.findViewById(R.id.syZoomout).performClick();
		map.findViewById(R.id.ivFinish).performClick();
		assertTrue(map.isFinishing());
	}

	/** U3: stations screen, its query results, and one station's name and lines. */
	@Test
	public void stationsQueryAndStationInfo() {
		Activity site = host.open(subway, R.id.trSubSite, SubwaySiteActivity.class);
		assertEquals(host.app.getString(R.string.subway_site), text(site, R.id.tvHeaderTitle));
		Activity results = host.open(site, R.id.ivEdit, StationQueryResults.class);
		assertEquals(host.app.getString(R.string.go_queryresult), text(results, R.id.tvHeaderTitle));

		// a tapped result row travels as {station}
		Map<String, Object> row = new HashMap<String, Object>();
		row.put("name", "望京");
		row.put("address", "14号线, 15号线");
		Activity info = host.start(new Intent(results, StationInfo.class).putExtra("station", new HashMap<String, Object>(row)));
		assertEquals(host.app.getString(R.string.station_name), text(info, R.id.tvHeaderTitle));
		assertEquals("望京", text(info, R.id.tvName));
		assertEquals("14号线, 15号线", text(info, R.id.tvAddress));
		info.findViewById(R.id.ivFinish).performClick();
		assertTrue(info.isFinishing());
	}

	/** U4: the line list. */
	@Test
	public void lineList() {
		Activity lines = host.open(subway, R.id.trSubwayLine, SubwayCircuitry.class);
		assertEquals(host.app.getString(R.string.subway_line), text(lines, R.id.tvHeaderTitle));
		lines.findViewById(R.id.ivFinish).performClick();
		assertTrue(lines.isFinishing());
	}

	private void chooseStation(Activity transfer, int row, String name) {
		transfer.findViewById(row).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.etName)).setText(name);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.settle(100);
	}

	/** U5: a transfer query needs a start and an end station, then shows the transfer results. */
	@Test
	public void transferBetweenTwoStations() {
		Activity transfer = host.open(subway, R.id.trSubwaySwitch, SubwayTransfer.class);
		transfer.findViewById(R.id.compute).performClick();
		assertEquals(host.app.getString(R.string.choose_starting_point), ShadowToast.getTextOfLatestToast());
		chooseStation(transfer, R.id.trAddStartPoint, "望京");
		assertEquals("望京", text(transfer, R.id.tvAddStartPoint));
		transfer.findViewById(R.id.compute).performClick();
		assertEquals(host.app.getString(R.string.choose_end_point), ShadowToast.getTextOfLatestToast());
		chooseStation(transfer, R.id.trAddEndPoint, " 国贸 ");
		assertEquals("国贸", text(transfer, R.id.tvAddEndPoint));
		Activity results = host.open(transfer, R.id.compute, TransferResults.class);
		assertEquals(host.app.getString(R.string.transfer_results), text(results, R.id.tvHeaderTitle));
	}

	/** U6: help shows the help pages, about shows the version. */
	@Test
	public void helpAndAbout() {
		Activity help = host.open(subway, R.id.ivHelp, SubwayHelpActivity.class);
		WebView page = (WebView) help.findViewById(R.id.idWebView);
		assertEquals("file:///android_asset/help/Catalog.htm", shadowOf(page).getLastLoadedUrl());
		help.findViewById(R.id.ivFinish).performClick();
		assertTrue(help.isFinishing());
		Activity about = host.open(subway, R.id.ivAbout, SubwayAboutActivity.class);
		assertEquals("Version: 1.0", text(about, R.id.tvSoftVersion));
		assertEquals(host.app.getString(R.string.setting_about), text(about, R.id.tvHeaderTitle));
	}
}
