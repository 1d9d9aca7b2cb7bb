package com.teltelio.myclub.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.teltelio.android.map.ExploreMapActivity;
import com.teltelio.android.map.NaviRig;
import com.teltelio.android.map.NavigateMapActivity;
import com.teltelio.android.map.R;
import com.teltelio.android.parcel.POIParcel;
import com.teltelio.host.ProgramHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class CallDestInfoActivityTest {
	/** The extras the main screen puts for a destination pushed by the club server. */
	private static Intent pushed(ProgramHost host, int id, String name, long lon, long lat) {
		return new Intent(host.app, CallDestInfoActivity.class).putExtra("id", id).putExtra("name", name)
				.putExtra("phone", "010-64700009").putExtra("address", "朝阳区广顺北大街").putExtra("longitude", lon)
				.putExtra("latitude", lat).putExtra("descrip", "Meet at the gate");
	}

	private static String text(Activity a, int id) {
		return ((android.widget.TextView) a.findViewById(id)).getText().toString();
	}

	/** A pushed destination is shown, replaced by the next push, and navigated to or browsed on the map. */
	@Test
	public void showsAPushedDestinationAndNavigatesOrBrowses() {
		ProgramHost host = new ProgramHost();
		ActivityController<CallDestInfoActivity> c = Robolectric.buildActivity(CallDestInfoActivity.class,
				pushed(host, 501, "望京公园", 11648200, 3998800)).setup();
		Activity dest = c.get();
		assertEquals("501", text(dest, R.id.tvPoiNumber));
		assertEquals("望京公园", text(dest, R.id.tvPoiName));
		assertEquals("11648200", text(dest, R.id.tvPoiLong));
		assertEquals("Meet at the gate", text(dest, R.id.tvPoiDescrip));
		NaviRig.press(dest, R.id.btnNavigate);
		Intent go = shadowOf(host.app).getNextStartedActivity();
		assertEquals(NavigateMapActivity.class.getName(), go.getComponent().getClassName());
		POIParcel poi = go.getParcelableExtra("Parcelable");
		assertEquals("望京公园", poi.getName());
		assertEquals(3998800, poi.getCY());
		assertTrue(dest.isFinishing());

		c = Robolectric.buildActivity(CallDestInfoActivity.class, pushed(host, 501, "望京公园", 11648200, 3998800)).setup();
		c.newIntent(pushed(host, 502, "望京加油站", 11647500, 3996200));
		dest = c.get();
		assertEquals("502", text(dest, R.id.tvPoiNumber));
		assertEquals("3996200", text(dest, R.id.tvPoiLati));
		NaviRig.press(dest, R.id.ivBrowser);
		go = shadowOf(host.app).getNextStartedActivity();
		assertEquals(ExploreMapActivity.class.getName(), go.getComponent().getClassName());
		poi = go.getParcelableExtra("Parcelable");
		assertEquals("望京加油站", poi.getName());
		assertEquals(11647500, poi.getCX());
	}
}
