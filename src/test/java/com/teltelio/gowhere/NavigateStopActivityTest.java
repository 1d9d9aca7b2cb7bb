/*
 * Drives NavigateStopActivity against a navigation that NaviRig keeps running: its titles, the row
 * that looks for another place, and stopping the navigation. Each of these actions finishes the
 * screen, so it is started three times and the navigation service's state is checked between
 * starts.
 */
package com.teltelio.gowhere;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.teltelio.android.map.NaviRig;
import com.teltelio.host.ProgramHost;
import com.teltelio.android.map.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NavigateStopActivityTest {
	private NaviRig rig;

	@After
	public void tearDown() {
		// The rig is null if the test failed before building it.
		if (rig != null) {
			rig.close();
		}
	}

	/** The stop screen names the destination and the way point ahead, looks for another place, and stops the navigation once. */
	@Test
	public void namesTheRouteAndStopsTheNavigation() {
		rig = new NaviRig(false);
		NaviRig.press(rig.viaCorner(), R.id.ivFinish);
		rig.pump(300);

		Activity stop = rig.start(new Intent(rig.host.app, NavigateStopActivity.class));
		assertEquals(stop.getString(R.string.navigate_title_format, "望京加油站"), ProgramHost.text(stop, R.id.tvHeaderTitle));
		assertEquals(stop.getString(R.string.navigate_current_dest) + "广顺南大街路口", ProgramHost.text(stop, R.id.tvCurrentDest));
		NaviRig.press(stop, R.id.trFoundOther);
		assertEquals(GowhereActivity.class.getName(), rig.next(1000).getComponent().getClassName());
		assertTrue(stop.isFinishing());
		// Looking for another place leaves the navigation running.
		assertTrue(rig.service.get().isNaviing());

		stop = rig.start(new Intent(rig.host.app, NavigateStopActivity.class));
		NaviRig.press(stop, R.id.trStopNavigate);
		rig.pump(300);
		assertFalse(rig.service.get().isNaviing());

		stop = rig.start(new Intent(rig.host.app, NavigateStopActivity.class));
		assertEquals(stop.getString(R.string.navigate_title_format, "望京加油站"), ProgramHost.text(stop, R.id.tvHeaderTitle));
		// Once stopped, the title still names the destination but the current way point line is
		// hidden.
		assertFalse(NaviRig.shown(stop, R.id.tvCurrentDest));
		NaviRig.press(stop, R.id.trStopNavigate);
		// A second stop starts no service, so the navigation is stopped only once.
		assertNull(shadowOf(rig.host.app).getNextStartedService());
		assertTrue(stop.isFinishing());
	}
}
