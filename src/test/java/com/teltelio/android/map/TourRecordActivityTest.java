/*
 * Checks the trip computer two ways: through TourRecordActivity driven by a NaviRig that feeds it
 * positions, reading the digit images and labels it shows, and through TourRecordConfig's static
 * CalcTourRecord, reading the totals it keeps. The screen test clears the record through the
 * ClearRecordActivity confirmation before driving and again at the end, so its figures start from
 * zero.
 */
package com.teltelio.android.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.teltelio.gowhere.ClearRecordActivity;
import com.teltelio.host.ProgramHost;
import com.teltelio.settings.configs.TourRecordConfig;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class TourRecordActivityTest {
	private NaviRig rig;

	@After
	public void tearDown() {
		if (rig != null) {
			rig.close();
		}
	}

	/** The digit image a view shows, n_0 to n_9, or -1. */
	private static int digit(Activity a, int id) {
		View v = a.findViewById(id);
		// Subtracting R.drawable.n_0 yields the digit only while n_0 to n_9 have consecutive
		// resource ids; a hidden view stands for a leading place with no digit.
		return v.getVisibility() == View.VISIBLE ? shadowOf(v.getBackground()).getCreatedFromResId() - R.drawable.n_0 : -1;
	}

	private void reset(TourRecordActivity tour) {
		// Resetting asks first: the tour screen starts ClearRecordActivity, the test presses yes
		// there and hands that result back to the tour screen.
		NaviRig.press(tour, R.id.setting_set_default);
		Intent ask = rig.next(1000);
		assertEquals(ClearRecordActivity.class.getName(), ask.getComponent().getClassName());
		Activity confirm = rig.start(ask);
		NaviRig.press(confirm, R.id.btnYes);
		rig.result(tour, confirm);
	}

	/** The trip computer counts speed, distance and times from the positions, and resets on confirmation. */
	@Test
	public void tripFromPositionsAndReset() {
		rig = new NaviRig(true);
		final TourRecordActivity tour = rig.start(new Intent(rig.host.app, TourRecordActivity.class));
		reset(tour);
		assertEquals("0", ProgramHost.text(tour, R.id.tvMaxSpeed));
		assertEquals("00:00", ProgramHost.text(tour, R.id.tvAllTime));

		// The fix moves 0.0012 degrees of longitude at latitude 39.97, about 111320 × cos 39.97° ×
		// 0.0012 ≈ 102 m; the top speed of 36 checked below equals 10 m/s.
		rig.driveTo(116.4900, 39.9700, 10);
		rig.fix(116.4912, 39.9700);
		assertTrue(rig.waitFor(() -> !"00:00".equals(ProgramHost.text(tour, R.id.tvAllTime)), 4000));
		assertEquals("36", ProgramHost.text(tour, R.id.tvMaxSpeed));
		// Units sit in ivCurrentSpeed, tens in ivCurrentSpeed1 and hundreds in ivCurrentSpeed2, so
		// 36 shows 6 and 3 with the hundreds image hidden.
		assertEquals(6, digit(tour, R.id.ivCurrentSpeed));
		assertEquals(3, digit(tour, R.id.ivCurrentSpeed1));
		assertEquals(-1, digit(tour, R.id.ivCurrentSpeed2));
		assertTrue(ProgramHost.text(tour, R.id.tvAllTime).matches("00:0[1-9]"));
		assertEquals("km", ProgramHost.text(tour, R.id.tvMaxSpeedKM));

		NaviRig.press(tour, R.id.tour_show_speed);
		// about 102 m
		assertEquals(1, digit(tour, R.id.ivJourney2));
		assertEquals(0, digit(tour, R.id.ivJourney1));
		assertEquals(-1, digit(tour, R.id.ivJourney3));
		assertEquals("m", ProgramHost.text(tour, R.id.tvJourneyKM));

		reset(tour);
		assertEquals(0, digit(tour, R.id.ivJourney));
		assertEquals(-1, digit(tour, R.id.ivJourney1));
		assertEquals("00:00", ProgramHost.text(tour, R.id.tvAllTime));
	}

	/**
	 * The stored trip statistics: each move counts its distance and run time once, and a fix that
	 * moves less than RunDis counts as stop time.
	 */
	@Test
	public void storedTripCountsMovesAndStops() {
		ReflectionHelpers.setStaticField(TourRecordConfig.class, "mConfig", null);
		TourRecordConfig.initPreferences(RuntimeEnvironment.getApplication());
		TourRecordConfig trip = TourRecordConfig.getInstance();
		trip.setRunDis(5);
		long t = 1700000000000L;
		// The first fix, with distance 0, adds no time; each later call comes 10 s after the one
		// before, giving journey 100 + 0 + 50 = 150, run time 10 + 10 = 20 s, and, because the
		// third call's 0 is under RunDis 5, stop time 10 s.
		TourRecordConfig.CalcTourRecord(11640000, 3990000, 0, t);
		TourRecordConfig.CalcTourRecord(11640100, 3990000, 100, t + 10000); // 10 m/s, a new max
		TourRecordConfig.CalcTourRecord(11640100, 3990000, 0, t + 20000); // a stop
		TourRecordConfig.CalcTourRecord(11640150, 3990000, 50, t + 30000); // 5 m/s
		assertEquals(150f, trip.getJourney(), 0.001f);
		assertEquals(20, trip.getRunTime());
		assertEquals(10, trip.getStopTime());
		assertEquals(10f, trip.getMaxSpeed(), 0.001f);
		// The moving average is 150 / 20 = 7.5, while the total average divides by all 30 s: 150 /
		// 30 = 5.
		assertEquals(7.5f, trip.getAveSpeed(), 0.001f);
		assertEquals(5f, trip.getTotalAveSpeed(), 0.001f);
	}
}
