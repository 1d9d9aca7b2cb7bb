/*
 * Exercises the user's own groups: creating and editing one, a peer joining and logging in, the
 * member list and its map, group chat, disbanding, rotation and name checks. Groups are made
 * through club.createGroup. groupId then reads their ids back by display name from the local group
 * table, so a group must exist before it is looked up. Peers act on the server, and tests call
 * settle before reading lists that refresh on their own.
 */
package com.teltelio.myclub.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.teltelio.android.map.R;
import com.teltelio.gowhere.ClearRecordActivity;
import com.teltelio.gowhere.InputNameActivity;
import com.teltelio.myclub.Club;
import com.teltelio.myclub.UserLocationMapActivity;
import com.teltelio.myclub.friend.FriendInfoActivity;
import com.teltelio.myclub.parcel.UserStatusInfoParcel;
import com.teltelio.myclub.provider.MyClubDBGroupInfoManager;
import com.teltelio.stubs.club.ClubCodec;
import com.teltelio.stubs.club.ClubState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MyGroupListActivityTest {
	private Club club;

	@Before
	public void setUp() {
		club = new Club();
	}

	@After
	public void tearDown() {
		club.close();
	}

	/** Create and edit a group, log in to it, its members and their map, group chat, disband. */
	@Test
	public void createLoginMembersChatDisband() {
		Activity main = club.login("Mia");
		int me = club.server.userId(club.dev);
		Activity groups = club.open(main, R.id.trGroup, MyGroupListActivity.class);
		// The last argument is 0 here; SystemMsgListActivityTest passes 1 for a group that needs
		// approval.
		Activity create = club.createGroup(groups, "Riders", 0);
		assertEquals(create.getString(R.string.myclub_create_group_succ), ShadowToast.getTextOfLatestToast());
		int gid = groupId("Riders");
		// Right after creation the creator is the only member.
		assertEquals(Arrays.asList(me), club.server.groupMembers(gid));

		// The same create screen then edits the group: the brief comes back under input, and ivOK
		// saves it as an update.
		Intent brief = club.touch(create.findViewById(R.id.etBrief));
		club.result(create, brief, Activity.RESULT_OK, new Intent().putExtra("input", "Weekend rides"));
		create.findViewById(R.id.ivOK).performClick();
		club.settle(1000);
		assertEquals(create.getString(R.string.myclub_update_group_info_success), ShadowToast.getTextOfLatestToast());
		// Read from the local group table, so the update must be stored on the device as well.
		assertEquals("Weekend rides", MyClubDBGroupInfoManager.query(create, gid).getBrief());
		create.finish();

		ClubState.Peer leo = club.peer("Leo", false);
		leo.moveTo(11650500, 3998000);
		leo.joinGroup(gid, "hi");
		leo.loginGroup(gid);
		club.settle(1000);
		ListView lv = (ListView) groups.findViewById(android.R.id.list);
		assertEquals(1, lv.getAdapter().getCount());
		assertEquals("Riders", Club.rowText(lv, 0, R.id.tvGroupName));
		// tvNumber shows 2 once the peer has joined and logged in.
		assertEquals("2", Club.rowText(lv, 0, R.id.tvNumber));

		Intent members = club.pick(lv, 0);
		assertEquals(MyGroupMemberListActivity.class.getName(), members.getComponent().getClassName());
		Activity memberList = club.start(members);
		club.settle(500);
		ListView mv = (ListView) memberList.findViewById(android.R.id.list);
		assertEquals(2, mv.getAdapter().getCount());
		// The row order is not fixed, so both rows are checked for the peer's name.
		assertTrue(Arrays.asList(Club.rowText(mv, 0, R.id.tvNickName), Club.rowText(mv, 1, R.id.tvNickName)).contains("Leo"));

		assertEquals(View.VISIBLE, memberList.findViewById(R.id.ivBrowser).getVisibility());
		memberList.findViewById(R.id.ivBrowser).performClick();
		Intent map = club.expect(UserLocationMapActivity.class, 2000);
		// The map intent carries the group id (the -1 default would mean it is absent), and its
		// first parcel is the peer's.
		assertEquals(gid, map.getIntExtra("group_id", -1));
		ArrayList<UserStatusInfoParcel> onMap = map.getParcelableArrayListExtra("Parcelable");
		assertEquals(String.valueOf(leo.id()), onMap.get(0).getUserId());

		Activity chat = club.open(memberList, R.id.ivSend, GroupMessageListActivity.class);
		chat.findViewById(R.id.etMessage).performClick();
		Intent text = club.expect(InputNameActivity.class, 2000);
		club.result(chat, text, Activity.RESULT_OK, new Intent().putExtra("input", "Ride at nine"));
		chat.findViewById(R.id.tvSendMsg).performClick();
		// Chat text reaches the peer as kind 0x5B. Its fields are the sender's id as text, one
		// unchecked string, the group id read with i4, and then the text.
		byte[] got = leo.await(0x5B, 3000);
		assertNotNull(got);
		ClubCodec.Reader r = new ClubCodec.Reader(got);
		assertEquals(String.valueOf(me), r.s());
		r.s();
		assertEquals(gid, r.i4());
		assertEquals("Ride at nine", r.s());
		leo.sendGroupMessage(gid, "OK");
		club.settle(1000);
		// Two rows: the line sent and the peer's answer.
		assertEquals(2, ((ListView) chat.findViewById(android.R.id.list)).getAdapter().getCount());
		chat.finish();

		Activity info = club.open(memberList, R.id.ivInfo, CreateUpdateGroupActivity.class);
		// For the creator, delete on the info screen disbands the group once the confirmation
		// screen returns OK.
		info.findViewById(R.id.ivDelete).performClick();
		Intent confirm = club.expect(ClearRecordActivity.class, 2000);
		club.result(info, confirm, Activity.RESULT_OK, new Intent());
		club.settle(1000);
		// Disbanding sends the peer kind 0x5D, empties the server's member list and closes both
		// the info and member screens. The group list, still open, drops its row.
		assertNotNull(leo.await(0x5D, 3000));
		assertTrue(club.server.groupMembers(gid).isEmpty());
		assertTrue(info.isFinishing());
		assertTrue(memberList.isFinishing());
		assertEquals(0, lv.getAdapter().getCount());
	}

	/** Turning the device on the group list, a group's member list and its chat keeps their rows listed and pickable. */
	@Test
	public void membersStayListedWhenTurned() {
		Activity groups = club.open(club.login("Nina"), R.id.trGroup, MyGroupListActivity.class);
		club.createGroup(groups, "Walkers", 0).finish();
		ClubState.Peer ole = club.peer("Ole", false);
		ole.joinGroup(groupId("Walkers"), "hi");
		ole.loginGroup(groupId("Walkers"));
		club.settle(1000);
		// rotate returns the recreated activity, so the variable is replaced and every view is
		// looked up again afterwards.
		groups = club.rotate(groups);
		Activity memberList = club.start(club.pick((ListView) groups.findViewById(android.R.id.list), 0));
		club.settle(500);
		memberList = club.rotate(memberList);
		ListView mv = (ListView) memberList.findViewById(android.R.id.list);
		assertEquals(2, mv.getAdapter().getCount());
		assertTrue(Arrays.asList(Club.rowText(mv, 0, R.id.tvNickName), Club.rowText(mv, 1, R.id.tvNickName)).contains("Ole"));
		// After rotation, picking a member row still yields an intent for FriendInfoActivity.
		assertEquals(FriendInfoActivity.class.getName(), club.pick(mv, 0).getComponent().getClassName());

		Activity chat = club.open(memberList, R.id.ivSend, GroupMessageListActivity.class);
		ole.sendGroupMessage(groupId("Walkers"), "Morning walk?");
		club.settle(1000);
		chat = club.rotate(chat);
		ListView lv = (ListView) chat.findViewById(android.R.id.list);
		// The message arrived before the rotation and must still be the only row afterwards.
		assertEquals(1, lv.getAdapter().getCount());
		assertEquals("Morning walk?", Club.rowText(lv, 0, R.id.line1));
		chat.finish();
		memberList.finish();
		club.settle(300);
	}

	/** Leaving the create screen before the server answers shows no failure afterwards. */
	@Test
	public void leftCreateShowsNoTimeout() {
		Activity groups = club.open(club.login("Rita"), R.id.trGroup, MyGroupListActivity.class);
		Activity create = club.open(groups, R.id.ivCreate, CreateUpdateGroupActivity.class);
		Intent input = club.touch(create.findViewById(R.id.etName));
		club.result(create, input, Activity.RESULT_OK, new Intent().putExtra("input", "Skaters"));
		// The step must yield the activity that is left: here it clicks OK and returns the create
		// screen itself.
		club.leaveBeforeAnswer(() -> {
			create.findViewById(R.id.ivOK).performClick();
			return create;
		});
	}

	/** A group name longer than nine characters is refused on the device; one the server already has is refused with the server's reason. */
	@Test
	public void groupNameRules() {
		// A group with this name already exists on the server, for the duplicate case below.
		club.peer("Tess", false).createGroup("Dup", false);
		Activity groups = club.open(club.login("Ugo"), R.id.trGroup, MyGroupListActivity.class);
		// The name has 13 characters, more than the nine allowed, so the device refuses it with
		// its own toast.
		Activity create = club.createGroup(groups, "Much too long", 0);
		assertEquals(create.getString(R.string.myclub_group_name_max), ShadowToast.getTextOfLatestToast());
		create = club.createGroup(groups, "Dup", 0);
		// The server's reason text is shown as is.
		assertEquals("a group with this name exists", ShadowToast.getTextOfLatestToast());
		// Neither attempt leaves a row in the group list.
		assertEquals(0, ((ListView) groups.findViewById(android.R.id.list)).getAdapter().getCount());
	}

	/**
	 * Queries the local group table by display_name and returns the group_id of the first row,
	 * failing the test if there is none. With duplicate names, whichever row the cursor gives
	 * first wins.
	 */
	private int groupId(String name) {
		android.database.Cursor c = club.host.app.getContentResolver().query(com.teltelio.myclub.provider.MyClubStore.GroupinfoColumns.CONTENT_URI,
				null, "display_name = ?", new String[] { name }, null);
		assertTrue(c.moveToFirst());
		int gid = c.getInt(c.getColumnIndexOrThrow("group_id"));
		c.close();
		return gid;
	}
}
