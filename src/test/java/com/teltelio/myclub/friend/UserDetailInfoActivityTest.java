/*
 * Checks the own-profile screen reached from the main screen's profile button. It covers values
 * loaded from the server, edits made through the input screen and the date picker, the e-mail
 * check before sending, and the button before the service connects. Each test gets its own Club
 * helper, set up and closed around it.
 */
package com.teltelio.myclub.friend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.Intent;
import android.widget.DatePicker;
import android.widget.EditText;

import com.teltelio.android.map.R;
import com.teltelio.gowhere.InputNameActivity;
import com.teltelio.myclub.Club;
import com.teltelio.myclub.MainUI;
import com.teltelio.settings.configs.MyClubConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UserDetailInfoActivityTest {
	private Club club;

	@Before
	public void setUp() {
		club = new Club();
	}

	@After
	public void tearDown() {
		club.close();
	}

	/** MainUI's profile button shows the own profile from the server, birthday included; a new nickname and birthday are saved and come back on reopening. */
	@Test
	public void editOwnProfile() {
		Activity main = club.login("Bob");
		Activity detail = club.open(main, R.id.ivPersonalDetail, UserDetailInfoActivity.class);
		club.settle(1000);
		EditText nick = (EditText) detail.findViewById(R.id.evNickName);
		assertEquals("Bob", nick.getText().toString());
		assertEquals("13800000001", ((EditText) detail.findViewById(R.id.evPhone)).getText().toString());
		DatePicker birth = (DatePicker) detail.findViewById(R.id.dpBirth);
		// DatePicker months are zero-based, so 1980-0-1 is 1 January 1980.
		assertEquals("1980-0-1", birth.getYear() + "-" + birth.getMonth() + "-" + birth.getDayOfMonth());

		Intent input = club.touch(nick);
		assertEquals(InputNameActivity.class.getName(), input.getComponent().getClassName());
		// The current nickname is passed to the input screen under Existing.
		assertEquals("Bob", input.getStringExtra("Existing"));
		club.result(detail, input, Activity.RESULT_OK, new Intent().putExtra("input_search_user", "Bobby"));
		// Month 11 is December, so the saved birthday is 9 December 1976, read back below as
		// 1976-11-9.
		birth.updateDate(1976, 11, 9);
		detail.findViewById(R.id.ivOK).performClick();
		club.settle(1500);
		assertEquals(detail.getString(R.string.friends_user_info_updated), ShadowToast.getTextOfLatestToast());
		// The new nickname must reach both the server and the local MyClubConfig.
		assertEquals("Bobby", club.server.nick(club.server.userId(club.dev)));
		assertEquals("Bobby", MyClubConfig.get().getNickName());

		// A freshly opened profile screen must show the saved birthday, so the value was stored
		// and not merely left in the old picker.
		Activity again = club.open(main, R.id.ivPersonalDetail, UserDetailInfoActivity.class);
		club.settle(1000);
		birth = (DatePicker) again.findViewById(R.id.dpBirth);
		assertEquals("1976-11-9", birth.getYear() + "-" + birth.getMonth() + "-" + birth.getDayOfMonth());
	}

	/** A malformed e-mail address is refused before anything is sent. */
	@Test
	public void malformedEmailIsRefused() {
		Activity detail = club.open(club.login("Cal"), R.id.ivPersonalDetail, UserDetailInfoActivity.class);
		club.settle(1000);
		Intent nick = club.touch(detail.findViewById(R.id.evNickName));
		club.result(detail, nick, Activity.RESULT_OK, new Intent().putExtra("input_search_user", "Calvin"));
		// The address has no @ sign, and the screen must refuse it.
		Intent email = club.touch(detail.findViewById(R.id.evEmail));
		club.result(detail, email, Activity.RESULT_OK, new Intent().putExtra("input_search_user", "cal.at.home"));
		detail.findViewById(R.id.ivOK).performClick();
		club.settle(500);
		assertEquals(detail.getString(R.string.call_email_input_invalid), ShadowToast.getTextOfLatestToast());
		// The nickname was also changed before the click, yet the server keeps the old one. The
		// refusal therefore blocks the whole save, not just the e-mail.
		assertEquals("Cal", club.server.nick(club.server.userId(club.dev)));
	}

	/** MainUI's profile button, tapped before the club service is connected, opens nothing. */
	@Test
	public void profileButtonBeforeServiceConnects() {
		// Started directly, without club.login, so the service is not yet connected when the
		// button is tapped.
		Activity main = club.start(new Intent(club.host.app, MainUI.class));
		main.findViewById(R.id.ivPersonalDetail).performClick();
		assertNull(club.host.nextStarted(500));
	}
}
