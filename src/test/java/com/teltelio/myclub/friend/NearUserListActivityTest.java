/*
 * Drives the nearby-user screens under Robolectric, with a new Club helper created in setUp and
 * closed in tearDown. Each test writes a last position into the "Teltelio" shared preferences
 * before logging in and places peers relative to it. It then walks from the main screen through
 * the friends screen to the nearby list, and asserts what each screen shows or starts.
 */
package com.teltelio.myclub.friend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.teltelio.android.map.R;
import com.teltelio.myclub.Club;
import com.teltelio.myclub.UserLocationMapActivity;
import com.teltelio.myclub.parcel.UserStatusInfoParcel;
import com.teltelio.stubs.club.ClubState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class NearUserListActivityTest {
	private Club club;

	@Before
	public void setUp() {
		club = new Club();
	}

	@After
	public void tearDown() {
		// Runs even when a test fails, so every Club created in setUp is closed.
		club.close();
	}

	/** Users near the reported position, one's details, adding them (open to anyone) and the map of the nearby users. */
	@Test
	public void nearbyUsersDetailsAddAndMap() {
		// The phone's last position, away from where other tests put their users.
		club.host.app.getSharedPreferences("Teltelio", Context.MODE_PRIVATE).edit()
				.putLong("LastLong", 8761000).putLong("LastLati", 4382000).commit();
		// This peer sits 1000 units from the stored position on each axis (8762000 against
		// 8761000, 4383000 against 4382000). The second peer is 100000 off in longitude only. The
		// list assertions expect the first to count as near and the second not.
		ClubState.Peer gina = club.peer("Gina", false);
		gina.moveTo(8762000, 4383000);
		ClubState.Peer far = club.peer("Hank", false);
		far.moveTo(8861000, 4382000);
		Activity main = club.login("Ivy");
		int me = club.server.userId(club.dev);
		Activity friends = club.open(main, R.id.trfriend, FriendMainActivity.class);
		Activity near = club.open(friends, R.id.trNearUser, NearUserListActivity.class);
		club.settle(1000);
		ListView lv = (ListView) near.findViewById(android.R.id.list);
		assertEquals(1, lv.getAdapter().getCount());
		assertEquals("Gina", Club.rowText(lv, 0, R.id.tvNickName));

		// The map is handed exactly the listed users: one parcel, whose user id is the near peer's
		// id as decimal text.
		near.findViewById(R.id.ivExploreMap).performClick();
		Intent map = club.expect(UserLocationMapActivity.class, 2000);
		ArrayList<UserStatusInfoParcel> onMap = map.getParcelableArrayListExtra("Parcelable");
		assertEquals(1, onMap.size());
		assertEquals(String.valueOf(gina.id()), onMap.get(0).getUserId());

		Activity info = club.start(club.pick(lv, 0));
		assertEquals(NearUserInfoActivity.class, info.getClass());
		assertTrue(((TextView) info.findViewById(R.id.tvNickName)).getText().toString().startsWith("Gina"));
		assertEquals(View.VISIBLE, info.findViewById(R.id.btnMap).getVisibility());
		Activity add = club.open(info, R.id.ivAddFriend, AddFriendActivity.class);
		add.findViewById(R.id.ivOk).performClick();
		club.settle(1000);
		// Unlike the peers created with true in the search tests, this peer has no answer
		// scripted. The friendship must exist after the confirm click alone.
		assertTrue(club.server.areFriends(me, gina.id()));
		assertTrue(add.isFinishing());
	}

	/** A nearby user who gave no real name is shown on the details screen by nickname alone. */
	@Test
	public void nearbyUserDetailsShowNickname() {
		// A different stored position from the first test, with the peer again 1000 off on each
		// axis.
		club.host.app.getSharedPreferences("Teltelio", Context.MODE_PRIVATE).edit()
				.putLong("LastLong", 9761000).putLong("LastLati", 4382000).commit();
		club.peer("Jill", false).moveTo(9762000, 4383000);
		Activity main = club.login("Kim");
		Activity friends = club.open(main, R.id.trfriend, FriendMainActivity.class);
		Activity near = club.open(friends, R.id.trNearUser, NearUserListActivity.class);
		club.settle(1000);
		Activity info = club.start(club.pick((ListView) near.findViewById(android.R.id.list), 0));
		// Exact equality here, not startsWith as in the first test, so nothing may follow the
		// nickname on the details screen.
		assertEquals("Jill", ((TextView) info.findViewById(R.id.tvNickName)).getText().toString());
	}
}
