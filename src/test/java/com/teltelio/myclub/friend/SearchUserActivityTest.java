/*
 * Covers searching users by nickname and asking to add them as friends, with peers whose answers
 * the tests script. search goes from the main screen through the friends screen to the search
 * screen, feeds the nickname back as the input screen's result and opens the result list.
 * askFriend builds on search: it sends a request with a note and decodes the leading fields the
 * peer receives, returning the reader positioned at the note. The tests then check the server, the
 * local user table, notifications and toasts.
 */
package com.teltelio.myclub.friend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.ListView;
import android.widget.TextView;

import com.teltelio.android.map.R;
import com.teltelio.gowhere.InputNameActivity;
import com.teltelio.myclub.Club;
import com.teltelio.myclub.message.SystemMsgInfoActivity;
import com.teltelio.myclub.parcel.SystemMsgParcel;
import com.teltelio.myclub.provider.MyClubDBUserManager;
import com.teltelio.settings.configs.TeltelioConfig;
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

	/** Searches users by nickname from MainUI and returns the result list. */
	private Activity search(Activity main, String nick) {
		Activity friends = club.open(main, R.id.trfriend, FriendMainActivity.class);
		Activity search = club.open(friends, R.id.trSearchUser, SearchUserActivity.class);
		// Touching the nickname field starts a separate input screen instead of editing in place.
		// The nickname arrives only through the result delivered next, under input_search_user.
		Intent input = club.touch(search.findViewById(R.id.etNickName));
		assertEquals(InputNameActivity.class.getName(), input.getComponent().getClassName());
		club.result(search, input, Activity.RESULT_OK, new Intent().putExtra("input_search_user", nick));
		Activity list = club.open(search, R.id.ivOk, SearchUserListActivity.class);
		club.settle(1000);
		return list;
	}

	/** Finds the peer, opens them from the result list and asks to add them with a note; returns the request the peer gets. */
	private ClubCodec.Reader askFriend(ClubState.Peer peer, String nick, String me) {
		ListView lv = (ListView) search(club.login(me), nick).findViewById(android.R.id.list);
		assertEquals(1, lv.getAdapter().getCount());
		assertEquals(nick, Club.rowText(lv, 0, R.id.tvNickName));
		Activity info = club.start(club.pick(lv, 0));
		assertEquals(SearchUserInfoActivity.class, info.getClass());
		assertTrue(((TextView) info.findViewById(R.id.tvNickName)).getText().toString().startsWith(nick));
		Activity add = club.open(info, R.id.ivAddFriend, AddFriendActivity.class);
		add.findViewById(R.id.etVerificationInfomation).performClick();
		// The note field also opens the input screen, flagged with is_add_friend; the note comes
		// back under verification_information.
		Intent text = club.expect(InputNameActivity.class, 2000);
		assertTrue(text.getBooleanExtra("is_add_friend", false));
		club.result(add, text, Activity.RESULT_OK, new Intent().putExtra("verification_information", "I am " + me));
		add.findViewById(R.id.ivOk).performClick();
		// The success toast is checked right after the click, before any wait for the peer.
		assertEquals(add.getString(R.string.success_add_friend), ShadowToast.getTextOfLatestToast());
		// Null here means nothing of kind 0x43 reached the peer within the 3000 limit.
		byte[] request = peer.await(0x43, 3000);
		assertNotNull(request);
		ClubCodec.Reader r = new ClubCodec.Reader(request);
		// The request's strings are read in order: the sender's id as decimal text, the sender's
		// nickname, one field this helper does not check, and then the note, which callers read
		// from the returned reader.
		assertEquals(String.valueOf(club.server.userId(club.dev)), r.s());
		assertEquals(me, r.s());
		r.s();
		return r;
	}

	/** Search users by nickname, open one, ask to add them; the peer approves and becomes a friend. */
	@Test
	public void searchAndAddFriendWithApproval() {
		ClubState.Peer erin = club.peer("Erin", true);
		assertEquals("I am Finn", askFriend(erin, "Erin", "Finn").s());
		int me = club.server.userId(club.dev);
		erin.answerFriend(me, true, "welcome");
		// The peer's approval arrives on its own, so the test waits before checking the server and
		// the local user table.
		club.settle(1500);
		assertTrue(club.server.areFriends(me, erin.id()));
		assertEquals("Erin", MyClubDBUserManager.query(club.host.app, erin.id()).getNick_name());
	}

	/** A refused request leaves no friend, and the refusal comes as a system message. */
	@Test
	public void refusedRequestMakesNoFriend() {
		ClubState.Peer gus = club.peer("Gustav", true);
		askFriend(gus, "Gustav", "Hal");
		int me = club.server.userId(club.dev);
		gus.answerFriend(me, false, "sorry");
		// The refusal must surface as a notification that opens the system message screen; the
		// parcel's message type is compared with 7.
		assertEquals(7, ((SystemMsgParcel) club.notification(SystemMsgInfoActivity.class).getParcelableExtra("Parcelable")).getMsgType());
		assertFalse(club.server.areFriends(me, gus.id()));
		// No local record exists for the refusing peer.
		assertNull(MyClubDBUserManager.query(club.host.app, gus.id()));
	}

	/** A search nobody matches says so. */
	@Test
	public void searchWithoutResult() {
		Activity list = search(club.login("Iris"), "Nobody-like-this");
		assertEquals(0, ((ListView) list.findViewById(android.R.id.list)).getAdapter().getCount());
		// An empty result reuses the nearby screen's no-user prompt string.
		assertEquals(list.getString(R.string.myclub_near_no_user), ((TextView) list.findViewById(R.id.tvPrompt)).getText().toString());
	}

	/** With the phone's own keyboard on, the note typed into the add-friend field is the one the peer gets. */
	@Test
	public void typedNoteIsSent() {
		ClubState.Peer jo = club.peer("Jo", true);
		Activity main = club.login("Kim");
		// Set after login and before the search. With it on, the test types the note straight into
		// the field with setText instead of going through the input screen as askFriend does.
		TeltelioConfig.getInstance().setInputSystem(true);
		ListView lv = (ListView) search(main, "Jo").findViewById(android.R.id.list);
		Activity info = club.start(club.pick(lv, 0));
		Activity add = club.open(info, R.id.ivAddFriend, AddFriendActivity.class);
		((TextView) add.findViewById(R.id.etVerificationInfomation)).setText("Kim here");
		add.findViewById(R.id.ivOk).performClick();
		ClubCodec.Reader r = new ClubCodec.Reader(jo.await(0x43, 3000));
		// Skips the sender id, the nickname and the unchecked third string; the fourth string is
		// the note.
		r.s();
		r.s();
		r.s();
		assertEquals("Kim here", r.s());
	}

	/** Offline no search runs; the result list's map button then opens nothing. */
	@Test
	public void mapButtonWithoutResult() {
		// The default network is marked inactive before the service starts, and the list is then
		// opened directly with no search text.
		shadowOf(club.host.app.getSystemService(ConnectivityManager.class)).setDefaultNetworkActive(false);
		club.startService();
		Activity list = club.start(new Intent(club.host.app, SearchUserListActivity.class));
		list.findViewById(R.id.ivExploreMap).performClick();
		// Null from nextStarted means no activity was started within the 500 wait.
		assertNull(club.host.nextStarted(500));
	}
}
