package com.teltelio.android.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.iflytek.tts.TtsService.Tts;
import com.teltelio.android.parcel.POIParcel;
import com.teltelio.gowhere.DlgOperationTip;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NavigateMapActivityTest {
	private NaviRig rig;

	@After
	public void tearDown() {
		if (rig != null) {
			rig.close();
		}
	}

	static POIParcel gasStation() {
		return new POIParcel(1003, 110105, 0, 11647500, 3996200, "望京加油站", "朝阳区广顺南大街8号", "010-64700001", 0);
	}

	/** N1: from a found point the route is computed from the GPS position and guidance follows the drive to the end. */
	@Test
	public void navigatesToAPointAlongGpsPositions() {
		rig = new NaviRig(true);
		rig.fix(116.49932, 39.97504);
		rig.pump(1800);
		ExploreMapActivity map = rig.start(new Intent(rig.host.app, ExploreMapActivity.class).putExtra("Parcelable", gasStation()));
		map.findViewById(R.id.btnNavigate).performClick();
		Intent started = rig.next(1000);
		assertEquals(NavigateMapActivity.class.getName(), started.getComponent().getClassName());

		final NavigateMapActivity nav = rig.start(started);
		assertTrue(rig.waitFor(() -> "km".equals(NaviRig.text(nav, R.id.tvTurnUnit)), 5000));
		assertEquals("2.5", NaviRig.text(nav, R.id.tvTurnInfo));
		assertTrue(NaviRig.shown(nav, R.id.ly_Distance));
		assertEquals("阜通东大街", NaviRig.text(nav, R.id.tvNaviBottom));
		assertTrue(NaviRig.text(nav, R.id.tvHeaderTitle).contains("望京加油站"));

		rig.fix(116.4799, 39.9646);
		assertTrue(rig.waitFor(() -> "m".equals(NaviRig.text(nav, R.id.tvTurnUnit)), 5000));
		assertEquals("广顺南大街", NaviRig.text(nav, R.id.tvNaviBottom));
		rig.fix(116.4765, 39.9629);
		rig.pump(1800);
		rig.fix(116.4750, 39.9620);
		Intent tip = rig.next(5000);
		assertEquals(DlgOperationTip.class.getName(), tip.getComponent().getClassName());
		assertEquals(nav.getString(R.string.navi_neardes), tip.getStringExtra(DlgOperationTip.MESSAGE));
		assertFalse(rig.service.get().isNaviing());
		assertTrue(rig.waitFor(() -> Tts.getSpokenTexts().contains("已到达目的地"), 5000));
		assertEquals("开始导航", Tts.getSpokenTexts().get(0));
		assertTrue(Tts.getSpokenTexts().get(1).matches("前方\\d+米到达目的地望京加油站"));
	}
}
