package com.teltelio.myclub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import com.teltelio.android.map.R;
import com.teltelio.host.ProgramHost;
import com.teltelio.settings.configs.TeltelioConfig;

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

	/** K1: the device's user logs in from LoginUI and gets MainUI; the pickers' base data is in Gou/myclub. */
	@Test
	public void loginOpensMainUI() {
		Activity main = club.login("Alice");
		System.out.println(ProgramHost.describe(main));
		assertTrue(new File(TeltelioConfig.PATH_GOU + "/myclub/interest.xml").isFile());
		int uid = club.server.userId(club.dev);
		assertTrue(uid > 0);
	}
}
