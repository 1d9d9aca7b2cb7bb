package com.teltelio.myclub.friend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.teltelio.android.map.R;
import com.teltelio.gowhere.InputNameActivity;
import com.teltelio.myclub.Club;
import com.teltelio.myclub.provider.MyClubDBUserManager;
import com.teltelio.stubs.club.ClubCodec;
import com.teltelio.stubs.club.ClubState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SearchUserActivityTest {
	private Club club;

	@Before
	public void setUp() {
		club = new Club();
	}

	@After
	public void tearDown() {
		club.close();
	}

	/** K4: search users by nickname, open one, ask to add them; the peer approves and becomes a friend. */
	@Test
	public void searchAndAddFriendWithApproval() {
		ClubState.Peer erin = club.peer("Erin", true);
		Activity main = club.login("Finn");
		int me = club.server.userId(club.dev);
		Activity friends = club.open(main, R.id.trfriend, FriendMainActivity.class);
		Activity search = club.open(friends, R.id.trSearchUser, SearchUserActivity.class);
		Intent input = club.touch(search.findViewById(R.id.etNickName));
		assertEquals(InputNameActivity.class.getName(), input.getComponent().getClassName());
		club.result(search, input, Activity.RESULT_OK, new Intent().putExtra("input_search_user", "Erin"));

		Activity list = club.open(search, R.id.ivOk, SearchUserListActivity.class);
		club.settle(1000);
		ListView lv = (ListView) list.findViewById(android.R.id.list);
		assertEquals(1, lv.getAdapter().getCount());
		assertEquals("Erin", Club.rowText(lv, 0, R.id.tvNickName));

		Activity info = club.start(club.pick(lv, 0));
		assertEquals(SearchUserInfoActivity.class, info.getClass());
		assertTrue(((TextView) info.findViewById(R.id.tvNickName)).getText().toString().startsWith("Erin"));
		Activity add = club.open(info, R.id.ivAddFriend, AddFriendActivity.class);
		add.findViewById(R.id.etVerificationInfomation).performClick();
		Intent text = club.expect(InputNameActivity.class, 2000);
		assertTrue(text.getBooleanExtra("is_add_friend", false));
		club.result(add, text, Activity.RESULT_OK, new Intent().putExtra("verification_information", "I am Finn"));
		add.findViewById(R.id.ivOk).performClick();
		assertEquals(add.getString(R.string.success_add_friend), ShadowToast.getTextOfLatestToast());

		byte[] request = erin.await(0x43, 3000);
		assertNotNull(request);
		ClubCodec.Reader r = new ClubCodec.Reader(request);
		assertEquals(String.valueOf(me), r.s());
		assertEquals("Finn", r.s());
		r.s();
		assertEquals("I am Finn", r.s());
		erin.answerFriend(me, true, "welcome");
		club.settle(1500);
		assertTrue(club.server.areFriends(me, erin.id()));
		assertEquals("Erin", MyClubDBUserManager.query(club.host.app, erin.id()).getNick_name());
	}
}
