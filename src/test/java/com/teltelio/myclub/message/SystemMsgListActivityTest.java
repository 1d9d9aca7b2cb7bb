/*
 * Tests join requests to a group the device user administers, handled from the system message
 * screen. approvalGroup creates the group with 1 as createGroup's last argument, reads its id from
 * the group list's first cursor row and closes both screens. openTopMessage opens the first system
 * message. The peer asks to join after the group exists, the device approves or refuses with a
 * note, and the tests decode the answer the peer receives and check the server's member list.
 */
package com.teltelio.myclub.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.teltelio.android.map.R;
import com.teltelio.myclub.Club;
import com.teltelio.myclub.group.AdditionalInfoActivity;
import com.teltelio.myclub.group.MyGroupListActivity;
import com.teltelio.myclub.parcel.SystemMsgParcel;
import com.teltelio.stubs.club.ClubCodec;
import com.teltelio.stubs.club.ClubState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SystemMsgListActivityTest {
	private Club club;

	@Before
	public void setUp() {
		club = new Club();
	}

	@After
	public void tearDown() {
		club.close();
	}

	/** The admin's group needing approval, created from the group list; returns its id. */
	private int approvalGroup(Activity main, String name) {
		Activity groups = club.open(main, R.id.trGroup, MyGroupListActivity.class);
		Activity create = club.createGroup(groups, name, 1);
		ListView lv = (ListView) groups.findViewById(android.R.id.list);
		// The adapter's items are cursors. Item 0 is taken as the new group, which holds only
		// while the user has no other group.
		android.database.Cursor c = (android.database.Cursor) lv.getAdapter().getItem(0);
		int gid = c.getInt(c.getColumnIndexOrThrow("group_id"));
		create.finish();
		groups.finish();
		return gid;
	}

	/** The system message screen of the top message in the list, opened from MainUI. */
	private Activity openTopMessage(Activity main) {
		Activity messages = club.open(main, R.id.trmessage, MessagesActivity.class);
		Activity list = club.open(messages, R.id.trSystemMsg, SystemMsgListActivity.class);
		club.settle(500);
		// Row 0 is picked, so the request under test must be the top message.
		return club.start(club.pick((ListView) list.findViewById(android.R.id.list), 0));
	}

	/** A join request to the admin's group arrives as a system message with a notification; the admin approves it. */
	@Test
	public void approveGroupJoin() {
		Activity main = club.login("Paul");
		int me = club.server.userId(club.dev);
		int gid = approvalGroup(main, "Club7");
		ClubState.Peer quinn = club.peer("Quinn", false);
		quinn.joinGroup(gid, "Let me in");
		Intent open = club.notification(SystemMsgInfoActivity.class);
		// The notification's parcel carries message type 11 for this request.
		assertEquals(11, ((SystemMsgParcel) open.getParcelableExtra("Parcelable")).getMsgType());

		Activity info = openTopMessage(main);
		assertEquals(SystemMsgInfoActivity.class, info.getClass());
		assertEquals("Let me in", ((TextView) info.findViewById(R.id.tvRemarkContent)).getText().toString());
		assertTrue(((TextView) info.findViewById(R.id.tvMsgTitle)).getText().toString().contains("Quinn"));
		// The refuse and approve buttons are shown for a join request.
		assertEquals(View.VISIBLE, info.findViewById(R.id.rlRefuseApprove).getVisibility());
		info.findViewById(R.id.btnApprove).performClick();
		// Approving first asks for a note through AdditionalInfoActivity; the answer is awaited
		// after its OK result.
		Intent extra = club.expect(AdditionalInfoActivity.class, 2000);
		club.result(info, extra, Activity.RESULT_OK, new Intent().putExtra("message", "Welcome"));
		byte[] answer = quinn.await(0x55, 3000);
		assertNotNull(answer);
		// The kind 0x55 answer reads as an unchecked string, the requester's id as text, the group
		// id via i4, and then one byte, which is 1 for this approval.
		ClubCodec.Reader r = new ClubCodec.Reader(answer);
		r.s();
		assertEquals(String.valueOf(quinn.id()), r.s());
		assertEquals(gid, r.i4());
		assertEquals(1, r.b());
		// The admin comes first and the requester second.
		assertEquals(Arrays.asList(me, quinn.id()), club.server.groupMembers(gid));
		// The message screen closes once it has answered.
		assertTrue(info.isFinishing());
	}

	/** A refused join request: the requester is told so and does not become a member. */
	@Test
	public void refuseGroupJoin() {
		Activity main = club.login("Rob");
		int gid = approvalGroup(main, "Club7b");
		ClubState.Peer sue = club.peer("Sue", false);
		sue.joinGroup(gid, "Me too");
		club.notification(SystemMsgInfoActivity.class);
		Activity info = openTopMessage(main);
		info.findViewById(R.id.btnRefuse).performClick();
		club.result(info, club.expect(AdditionalInfoActivity.class, 2000), Activity.RESULT_OK, new Intent().putExtra("message", "Full"));
		ClubCodec.Reader r = new ClubCodec.Reader(sue.await(0x55, 3000));
		r.s();
		r.s();
		assertEquals(gid, r.i4());
		// Same layout as the approval, with 0 in the byte for a refusal.
		assertEquals(0, r.b());
		// Only the admin remains a member.
		assertEquals(Arrays.asList(club.server.userId(club.dev)), club.server.groupMembers(gid));
	}
}
