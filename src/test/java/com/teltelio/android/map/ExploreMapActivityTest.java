package com.teltelio.android.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.teltelio.android.parcel.POIParcel;
import com.teltelio.host.ProgramHost;
import com.teltelio.gowhere.DetailsActivity;
import com.teltelio.settings.configs.TeltelioConfig;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExploreMapActivityTest {
	private NaviRig rig;

	@After
	public void tearDown() {
		if (rig != null) {
			rig.close();
		}
	}

	/** The map of a found point zooms within its limits, pans, shows the point's details, and a tapped point is navigated to. */
	@Test
	public void browsesZoomsPansAndNavigatesToATappedPoint() {
		rig = new NaviRig(true);
		ExploreMapActivity map = rig.start(new Intent(rig.host.app, ExploreMapActivity.class)
				.putExtra("Parcelable", NaviRig.gasStation()));
		assertTrue(NaviRig.shown(map, R.id.ivDetail));
		View zoomIn = map.findViewById(R.id.ivZoomin);
		for (int i = 0; i < 6; i++) {
			zoomIn.performClick();
		}
		assertFalse(zoomIn.isEnabled());
		View zoomOut = map.findViewById(R.id.ivZoomout);
		for (int i = 0; i < 5; i++) {
			zoomOut.performClick();
		}
		assertTrue(zoomIn.isEnabled());

		NaviRig.press(map, R.id.ivDetail);
		Intent details = rig.next(1000);
		assertEquals(DetailsActivity.class.getName(), details.getComponent().getClassName());
		Activity shown = rig.start(details);
		assertEquals("望京加油站", ProgramHost.text(shown, R.id.tvTitle));
		assertEquals("010-64700001", ProgramHost.text(shown, R.id.tvPhone));
		NaviRig.press(shown, R.id.btnNavigate);
		Intent go = rig.next(1000);
		assertEquals(NavigateMapActivity.class.getName(), go.getComponent().getClassName());
		assertEquals(11647500, ((POIParcel) go.getParcelableExtra("Parcelable")).getCX());
		shown.finish();
		rig.pump(300);

		// at scale 6 (9.6 m a pixel) the park lies 62 px east and 301 px north of the gas station
		View mapView = map.findViewById(R.id.mapview);
		NaviRig.drag(mapView, 200, 60, 138, 361);
		NaviRig.tap(mapView, 160, 235);
		NaviRig.press(map, R.id.btnNavigate);
		go = rig.next(1000);
		assertEquals(NavigateMapActivity.class.getName(), go.getComponent().getClassName());
		POIParcel tapped = go.getParcelableExtra("Parcelable");
		assertEquals("望京公园", tapped.getName());
		assertEquals(11648200, tapped.getCX(), 200);
		assertEquals(3998800, tapped.getCY(), 200);
	}

	/** With GPS off the point shown, or a point tapped on the map opened from navigation, becomes the current position. */
	@Test
	public void setsTheSimulatedPositionWhenGpsIsOff() {
		rig = new NaviRig(false);
		ExploreMapActivity map = rig.start(new Intent(rig.host.app, ExploreMapActivity.class).putExtra("Parcelable", NaviRig.park()));
		assertTrue(NaviRig.shown(map, R.id.ivHome));
		NaviRig.press(map, R.id.ivHome);
		map.finish();
		rig.pump(300);
		assertEquals("朝阳区", TeltelioConfig.getInstance().getCurrentCityName());

		final NavigateMapActivity nav = rig.start(new Intent(rig.host.app, NavigateMapActivity.class));
		assertTrue(rig.waitFor(() -> "广顺北大街".equals(ProgramHost.text(nav, R.id.tvNaviBottom)), 3000));
		NaviRig.press(nav, R.id.mapview);
		Intent opened = rig.next(1000);
		assertTrue(opened.getBooleanExtra("is_navi_wnd", false));
		assertEquals(11648200, ((POIParcel) opened.getParcelableExtra("Parcelable")).getCX());

		// the subway station lies 154 px east and 150 px south of the park
		map = rig.start(opened);
		NaviRig.tap(map.findViewById(R.id.mapview), 314, 385);
		NaviRig.press(map, R.id.ivHome);
		map.finish();
		assertTrue(rig.waitFor(() -> "阜通东大街".equals(ProgramHost.text(nav, R.id.tvNaviBottom)), 3000));
	}
}
