/*
 * Builds the menu screen under Robolectric and presses each of its four buttons in turn, checking
 * after every press that the next activity it started is the navigation map.
 */
package com.teltelio.foursonline;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.teltelio.android.map.NavigateMapActivity;
import com.teltelio.android.map.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FoursOnlineActivityTest {

	/** Each of the four menu buttons opens the navigation map. */
	@Test
	public void eachButtonOpensTheMap() {
		Activity menu = Robolectric.buildActivity(FoursOnlineActivity.class).setup().get();
		for (int id : new int[] { R.id.ivRemote, R.id.ivReserve, R.id.ivClub, R.id.ivShopping }) {
			menu.findViewById(id).performClick();
			// getNextStartedActivity takes the intent off the queue, so each pass sees only what
			// its own press started; a press that starts nothing gives null and fails the
			// comparison.
			Intent next = shadowOf(menu).getNextStartedActivity();
			assertEquals(NavigateMapActivity.class.getName(), next == null ? null : next.getComponent().getClassName());
		}
	}
}
