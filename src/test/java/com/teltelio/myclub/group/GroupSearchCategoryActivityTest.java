/*
 * Follows a group search by interest from the group list through joining and quitting, and checks
 * leaving the results before the server answers. A peer creates the group before the device logs
 * in. The device picks an interest in a multi-choice dialog, opens the results, joins from the
 * details screen and later quits from the group info screen. The server's member list, the
 * messages the owner receives and the still-open group list are checked after each step.
 */
package com.teltelio.myclub.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.teltelio.android.map.R;
import com.teltelio.gowhere.ClearRecordActivity;
import com.teltelio.myclub.Club;
import com.teltelio.stubs.club.ClubState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class GroupSearchCategoryActivityTest {
	private Club club;

	@Before
	public void setUp() {
		club = new Club();
	}

	@After
	public void tearDown() {
		club.close();
	}

	/** Search groups by interest, see the group's interests, ask to join an open one (joined at once), then quit it. */
	@Test
	public void searchJoinAndQuit() {
		ClubState.Peer nora = club.peer("Nora", false);
		int gid = nora.createGroup("Hikers", false, "Trails", Arrays.asList("1"), "000000", "000000", "000000");
		Activity main = club.login("Omar");
		int me = club.server.userId(club.dev);
		Activity groups = club.open(main, R.id.trGroup, MyGroupListActivity.class);
		Activity search = club.open(groups, R.id.ivFind, GroupSearchCategoryActivity.class);
		// The interest field opens a dialog, read back as the latest AlertDialog, so no started
		// intent is collected here.
		club.touchOnly(search.findViewById(R.id.etInterest));
		AlertDialog interests = ShadowAlertDialog.getLatestAlertDialog();
		// The item is found by its label rather than a fixed position in the dialog.
		shadowOf(interests).clickOnItem(Arrays.asList(shadowOf(interests).getItems()).indexOf("Travel"));
		interests.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		club.settle(100);
		// Chosen interests are joined with a trailing comma, so a single choice shows as
		// "Travel,".
		assertEquals("Travel,", ((TextView) search.findViewById(R.id.etInterest)).getText().toString());

		Activity results = club.open(search, R.id.ivOK, GroupSearchResultListActivity.class);
		club.settle(1000);
		ListView lv = (ListView) results.findViewById(android.R.id.list);
		assertEquals(1, lv.getAdapter().getCount());
		Activity details = club.start(club.pick(lv, 0));
		assertEquals(GroupDetailsActivity.class, details.getClass());
		assertEquals("Hikers", ((TextView) details.findViewById(R.id.tvHeaderTitle)).getText().toString());
		assertEquals("Travel,", ((TextView) details.findViewById(R.id.etInterest)).getText().toString());
		details.findViewById(R.id.ivAdd).performClick();
		Intent ask = club.expect(AdditionalInfoActivity.class, 2000);
		club.result(details, ask, Activity.RESULT_OK, new Intent().putExtra("message", "Can I join?"));
		club.settle(1000);
		// Order matters: the owner first, then the joiner, with no owner answer scripted.
		assertEquals(Arrays.asList(nora.id(), me), club.server.groupMembers(gid));
		// After the join the owner also receives a message of kind 0x56.
		assertNotNull(nora.await(0x56, 3000));
		// The group list opened earlier is still alive and must show the joined group without
		// being reopened.
		ListView mine = (ListView) groups.findViewById(android.R.id.list);
		assertEquals(1, mine.getAdapter().getCount());
		assertEquals("Hikers", Club.rowText(mine, 0, R.id.tvGroupName));

		Activity members = club.start(club.pick(mine, 0));
		assertEquals(MyGroupMemberListActivity.class, members.getClass());
		Activity info = club.open(members, R.id.ivInfo, CreateUpdateGroupActivity.class);
		// Here the delete button on the info screen quits the group, after the ClearRecordActivity
		// confirmation returns OK.
		info.findViewById(R.id.ivDelete).performClick();
		Intent confirm = club.expect(ClearRecordActivity.class, 2000);
		club.result(info, confirm, Activity.RESULT_OK, new Intent());
		club.settle(1000);
		assertEquals(Arrays.asList(nora.id()), club.server.groupMembers(gid));
		assertNotNull(nora.await(0x57, 3000));
		assertTrue(info.isFinishing());
		// The same earlier list empties again once the quit is done.
		assertEquals(0, mine.getAdapter().getCount());
	}

	/** Closing the result list before the server answers shows no failure afterwards. */
	@Test
	public void closedResultsShowNoTimeout() {
		Activity groups = club.open(club.login("Pavel"), R.id.trGroup, MyGroupListActivity.class);
		Activity search = club.open(groups, R.id.ivFind, GroupSearchCategoryActivity.class);
		// leaveBeforeAnswer is given the step that opens the result list; the test passes if no
		// failure is shown afterwards.
		club.leaveBeforeAnswer(() -> club.open(search, R.id.ivOK, GroupSearchResultListActivity.class));
	}
}
