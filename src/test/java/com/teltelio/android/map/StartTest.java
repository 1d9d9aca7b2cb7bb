/*
 * From a fresh ProgramHost with no map data and no licence, the launcher intent must name
 * WelcomeActivity, and FriendlyTipActivity must follow within eight seconds. After 1.5 seconds of
 * settling, the tip screen must show the host's device id, the activate-code button and a price
 * containing 18. No TestPhone is used, so storage and config stay as the host sets them.
 */
package com.teltelio.android.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.teltelio.host.ProgramHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	/** From the launcher, with no map data and no licence, the program shows FriendlyTipActivity. */
	@Test
	public void launcherWithoutLicenceShowsFriendlyTip() {
		ProgramHost host = new ProgramHost();
		Intent launch = host.launcherIntent();
		assertEquals(WelcomeActivity.class.getName(), launch.getComponent().getClassName());
		host.start(launch);
		Intent next = host.nextStarted(8000);
		assertEquals(FriendlyTipActivity.class.getName(), next.getComponent().getClassName());

		Activity tip = host.start(next);
		host.settle(1500);
		assertEquals(ProgramHost.DEVICE_ID, ((TextView) tip.findViewById(R.id.tvDeviceId)).getText().toString());
		assertEquals(View.VISIBLE, tip.findViewById(R.id.btnActivateCode).getVisibility());
		assertTrue(((TextView) tip.findViewById(R.id.tvPrice)).getText().toString().contains("18"));
	}
}
