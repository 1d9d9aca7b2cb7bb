package com.teltelio.myclub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.teltelio.settings.configs.TeltelioConfig;
import com.teltelio.stubs.club.ClubCodec;
import com.teltelio.stubs.club.ClubState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
	private Club club;

	@Before
	public void setUp() {
		club = new Club();
	}

	@After
	public void tearDown() {
		club.close();
	}

	/** Logs in with the hide box as given and returns the online flag the friend is told (0x46). */
	private int onlineSeenByFriend(String nick, boolean hide) {
		ClubState.Peer friend = club.peer("Zoe", false);
		int me = club.server.addUser(nick, club.dev, "13800000001");
		friend.requestFriend(me, "hi");
		club.login(nick, hide);
		assertTrue(club.service.get().isLoginSNS());
		ClubCodec.Reader r = new ClubCodec.Reader(friend.await(0x46, 3000));
		assertEquals(String.valueOf(me), r.s());
		return r.b();
	}

	/** My club on the main screen, OK on the login screen: MainUI, friends see the user online, the pickers' base data is in Gou/myclub. */
	@Test
	public void loginOpensMainUI() {
		assertEquals(1, onlineSeenByFriend("Ann", false));
		for (String f : new String[] { "interest", "vochice", "industry", "age" })
			assertTrue(f, new File(TeltelioConfig.PATH_GOU + "/myclub/" + f + ".xml").isFile());
	}

	/** A hidden login keeps the user logged in but shown offline to friends. */
	@Test
	public void hiddenLoginShowsOffline() {
		assertEquals(0, onlineSeenByFriend("Bea", true));
	}
}
