/*
 * Walks the club's friend screens against the stub server held by Club. Friendships are made on
 * the server before login, so each list opens with exactly one friend. The first test goes from
 * the friend list to a friend's details, then to a message, the map with its call bar, a direct
 * call and finally the delete confirmation. The second test lets the friend start the deletion and
 * checks both the open details screen and the friends kept on the device. Each test starts from a
 * fresh Club and closes it afterwards.
 */
package com.teltelio.myclub.friend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.teltelio.android.map.R;
import com.teltelio.gowhere.ClearRecordActivity;
import com.teltelio.myclub.Club;
import com.teltelio.myclub.UserLocationMapActivity;
import com.teltelio.myclub.message.MessagesDetail;
import com.teltelio.myclub.provider.MyClubDBUserManager;
import com.teltelio.stubs.club.ClubState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FriendsListActivityTest {
	private Club club;

	@Before
	public void setUp() {
		club = new Club();
	}

	@After
	public void tearDown() {
		club.close();
	}

	/** The friend list from the server, a friend's details, call, message, the map with the friend, delete. */
	@Test
	public void friendListDetailsMapAndDelete() {
		ClubState.Peer carol = club.peer("Carol", false);
		// The friend is given a position before the login, and the details screen is later
		// expected to offer the map button.
		carol.moveTo(11639123, 3990691);
		int me = club.server.addUser("Dave", club.dev, "13800000001");
		carol.requestFriend(me, "hello");
		Activity main = club.login("Dave");
		Activity friends = club.open(main, R.id.trfriend, FriendMainActivity.class);
		Activity list = club.open(friends, R.id.trFriends, FriendsListActivity.class);
		// The wait lets the friend list arrive from the server before the row count is checked.
		club.settle(1000);
		ListView lv = (ListView) list.findViewById(android.R.id.list);
		assertEquals(1, lv.getAdapter().getCount());
		assertEquals("Carol", Club.rowText(lv, 0, R.id.tvNickName));

		Activity info = club.start(club.pick(lv, 0));
		assertEquals(FriendInfoActivity.class, info.getClass());
		assertEquals("Carol", ((TextView) info.findViewById(R.id.tvNickName)).getText().toString());

		info.findViewById(R.id.ivMessage).performClick();
		Intent msg = club.host.nextStarted(2000);
		assertEquals(MessagesDetail.class.getName(), msg.getComponent().getClassName());
		// The message screen is addressed by the friend's server id, passed as a long extra named
		// "id".
		assertEquals(carol.id(), msg.getLongExtra("id", 0));

		assertEquals(View.VISIBLE, info.findViewById(R.id.btnMap).getVisibility());
		Activity map = club.open(info, R.id.btnMap, UserLocationMapActivity.class);
		// Down and up are sent 50 ms apart at the screen centre, half the display size in pixels
		// (a 480 by 800 screen gives 240, 400). The call and message bar must be visible after the
		// tap.
		DisplayMetrics dm = map.getResources().getDisplayMetrics();
		View userView = map.findViewById(R.id.userView);
		long t = SystemClock.uptimeMillis();
		userView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, dm.widthPixels / 2, dm.heightPixels / 2, 0));
		userView.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, dm.widthPixels / 2, dm.heightPixels / 2, 0));
		club.settle(500);
		assertEquals(View.VISIBLE, map.findViewById(R.id.llNaviCallMsg).getVisibility());
		assertEquals(View.VISIBLE, map.findViewById(R.id.btnCall).getVisibility());
		map.findViewById(R.id.btnCall).performClick();
		// The dialled number is the friend's own phone, not the user's 13800000001.
		assertEquals("tel:13900000002", club.host.nextStarted(2000).getDataString());

		// The details screen asked the server for the friend's profile, with the phone number to call.
		info.findViewById(R.id.btnPhone).performClick();
		Intent call = club.host.nextStarted(2000);
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:13900000002", call.getDataString());

		info.findViewById(R.id.ivDelete).performClick();
		Intent confirm = club.host.nextStarted(2000);
		assertEquals(ClearRecordActivity.class.getName(), confirm.getComponent().getClassName());
		// The confirmation screen is answered with OK and an empty intent, as if the user had
		// agreed to delete.
		club.result(info, confirm, Activity.RESULT_OK, new Intent());
		// The wait lets the delete reach the server before friendship and the screen's finishing
		// state are checked.
		club.settle(1500);
		assertFalse(club.server.areFriends(me, carol.id()));
		assertTrue(info.isFinishing());
	}

	/** A friend who deletes the user is removed from the friends kept on the device, and their open details close. */
	@Test
	public void deletedByFriend() {
		ClubState.Peer cora = club.peer("Cora", false);
		int me = club.server.addUser("Dan", club.dev, "13800000001");
		cora.requestFriend(me, "hello");
		Activity main = club.login("Dan");
		Activity list = club.open(club.open(main, R.id.trfriend, FriendMainActivity.class), R.id.trFriends, FriendsListActivity.class);
		Activity info = club.start(club.pick((ListView) list.findViewById(android.R.id.list), 0));
		// The deletion comes from the friend's side while the user has that friend's details open.
		cora.deleteFriend(me);
		club.settle(1000);
		assertTrue(info.isFinishing());
		// The friend's row is gone from the local club user store, so the query returns null.
		assertNull(MyClubDBUserManager.query(club.host.app, cora.id()));
	}
}
