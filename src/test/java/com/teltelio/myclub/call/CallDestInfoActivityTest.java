/*
 * Checks the two call-centre paths of the club against the stub server held by Club. In one test a
 * destination the server pushes opens the destination screen. That screen shows the pushed fields,
 * keeps the place as a favourite and passes it on to navigation. The other test dials the
 * call-centre number the server was given before login. Each test starts from a fresh Club and
 * closes it afterwards.
 */
package com.teltelio.myclub.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import com.teltelio.android.map.NavigateMapActivity;
import com.teltelio.android.map.R;
import com.teltelio.android.parcel.POIParcel;
import com.teltelio.android.provider.TeltelioDBManager;
import com.teltelio.myclub.Club;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class CallDestInfoActivityTest {
	private Club club;

	@Before
	public void setUp() {
		club = new Club();
	}

	@After
	public void tearDown() {
		club.close();
	}

	/** A destination the call centre pushes opens its screen from the main screen and is kept as a favourite; navigating to it. */
	@Test
	public void pushedDestinationOpensAndNavigates() {
		club.login("Vic");
		// The push needs the id the server gave this device's user at login.
		int me = club.server.userId(club.dev);
		club.server.pushDestination(me, 77, "Museum", "010-12345678", "1 Main St", "Open 9-5", 11639123, 3990691);
		Intent pushed = club.expect(CallDestInfoActivity.class, 5000);
		Activity dest = club.start(pushed);
		assertEquals("Museum", ((TextView) dest.findViewById(R.id.tvPoiName)).getText().toString());
		assertEquals("010-12345678", ((TextView) dest.findViewById(R.id.tvPoiPhone)).getText().toString());
		assertEquals("11639123", ((TextView) dest.findViewById(R.id.tvPoiLong)).getText().toString());
		assertEquals("3990691", ((TextView) dest.findViewById(R.id.tvPoiLati)).getText().toString());
		assertEquals("Open 9-5", ((TextView) dest.findViewById(R.id.tvPoiDescrip)).getText().toString());
		// The favourite lookup uses a parcel built from the same id, coordinates, name, address
		// and phone as the push.
		POIParcel poi = new POIParcel(77, -1, -1, 11639123, 3990691, "Museum", "1 Main St", "010-12345678");
		assertTrue(TeltelioDBManager.queryFavorite(dest, poi));

		dest.findViewById(R.id.btnNavigate).performClick();
		Intent navi = club.expect(NavigateMapActivity.class, 2000);
		// Navigation gets the place as the "Parcelable" extra, and its coordinates must equal the
		// pushed ones unchanged.
		POIParcel to = navi.getParcelableExtra("Parcelable");
		assertEquals("Museum", to.getName());
		assertEquals(11639123, to.getCX());
		assertEquals(3990691, to.getCY());
	}

	/** The main screen's call-centre button dials the number the club server gave. */
	@Test
	public void callCentreIsCalled() {
		club.server.setCallCenter("4001234567");
		club.login("Wes");
		club.map.findViewById(R.id.tib_myclub).performClick();
		// The call-centre button first asks for confirmation; only its positive button dials.
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The wait lets the dial intent be started before the host is polled for it.
		club.settle(100);
		Intent call = club.host.nextStarted(2000);
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:4001234567", call.getDataString());
	}
}
