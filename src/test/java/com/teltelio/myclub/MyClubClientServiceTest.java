package com.teltelio.myclub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.teltelio.myclub.message.MessagesDetail;
import com.teltelio.myclub.parcel.MessagesParcel;
import com.teltelio.stubs.club.ClubState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MyClubClientServiceTest {
	private Club club;

	@Before
	public void setUp() {
		club = new Club();
	}

	@After
	public void tearDown() {
		club.close();
	}

	/** Waits up to the time given for the server to hold a position for the user. */
	private int[] position(int uid, long millis) {
		long end = System.currentTimeMillis() + millis;
		int[] p;
		while ((p = club.server.position(uid)) == null && System.currentTimeMillis() < end)
			club.settle(100);
		return p;
	}

	private boolean waitLogin(boolean in) {
		long end = System.currentTimeMillis() + 15000;
		while (club.service.get().isLoginSNS() != in && System.currentTimeMillis() < end)
			club.settle(50);
		return club.service.get().isLoginSNS() == in;
	}

	/** The service of a device that used the club before reports the last position once connected; when the link drops it reconnects and restores the club session. */
	@Test
	public void reportsPositionAndReconnects() {
		club.host.app.getSharedPreferences("Teltelio", Context.MODE_PRIVATE).edit()
				.putLong("LastLong", 12147000).putLong("LastLati", 3123000).commit();
		ClubState.Peer uma = club.peer("Uma", false);
		int me = club.server.addUser("Tom", club.dev, "13800000001");
		uma.requestFriend(me, "hi");
		// The club was used on this device before: the service starts with the user's id.
		club.host.app.getSharedPreferences("MyClub", Context.MODE_PRIVATE).edit().putString("userId", String.valueOf(me)).commit();
		club.login("Tom");
		int[] p = position(me, 5000);
		assertNotNull("no position reported", p);
		assertEquals(12147000, p[0], 2);
		assertEquals(3123000, p[1], 2);

		club.server.drop(me);
		assertTrue("still logged in", waitLogin(false));
		assertTrue("club session not restored", waitLogin(true));
		uma.sendMessage(me, "Back again?");
		assertEquals("Back again?", ((MessagesParcel) club.notification(MessagesDetail.class).getParcelableExtra("Parcelable")).getBody());
	}
}
