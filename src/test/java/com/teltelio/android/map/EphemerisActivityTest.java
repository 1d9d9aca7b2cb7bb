/*
 * Checks the satellite view against a simulated GNSS status: a GPS fix is sent, three satellites
 * then replace the six that fix() reports, and the test polls until the bars show them with their
 * IDs, colours and heights, along with the error estimate and the city.
 */
package com.teltelio.android.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.GnssStatus;

import com.teltelio.host.ProgramHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EphemerisActivityTest {
	private NaviRig rig;

	@After
	public void tearDown() {
		if (rig != null) {
			rig.close();
		}
	}

	/**
	 * Reads the resource id the view's background drawable was created from through Robolectric's
	 * shadow; the bar colours are checked this way.
	 */
	private static int bar(EphemerisActivity a, int id) {
		return shadowOf(a.findViewById(id).getBackground()).getCreatedFromResId();
	}

	/** The satellite view shows one bar per satellite reported, blue when used in the fix, with the fix's error and city. */
	@Test
	public void showsSatellitesFromTheGpsStatus() {
		rig = new NaviRig(true);
		final EphemerisActivity sky = rig.start(new Intent(rig.host.app, EphemerisActivity.class));
		rig.fix(116.49932, 39.97504);
		GnssStatus.Builder b = new GnssStatus.Builder();
		for (int i = 0; i < 3; i++) {
			// The satellites get IDs 11–13, signals 20, 25 and 30, and azimuths 0, 90 and 180;
			// only i < 2 are used in the fix, so bar 1 should be blue and bar 3 red.
			b.addSatellite(GnssStatus.CONSTELLATION_GPS, 11 + i, 20 + 5 * i, 30, 90 * i, true, true, i < 2, false, 0, false, 0);
		}
		// The sky is sent on the next pump and resent each second after that.
		rig.sky(b.build());
		assertTrue(rig.waitFor(() -> "13".equals(ProgramHost.text(sky, R.id.ivSignalId3)), 5000));
		assertEquals("11", ProgramHost.text(sky, R.id.ivSignalId1));
		assertEquals(R.drawable.ephemeris_signal_blue, bar(sky, R.id.ivSignalColumns1));
		assertEquals(R.drawable.ephemeris_signal_red, bar(sky, R.id.ivSignalColumns3));
		// The third satellite has signal 30 and is expected to draw a 60-pixel bar.
		assertEquals(60, sky.findViewById(R.id.ivSignalColumns3).getLayoutParams().height);
		// Only three satellites were reported, so the fourth bar stays hidden.
		assertFalse(NaviRig.shown(sky, R.id.ivSignalColumns4));
		assertEquals("50", ProgramHost.text(sky, R.id.tvEstimationError));
		assertEquals("朝阳区", ProgramHost.text(sky, R.id.tvLocationCity));
	}
}
