/*
 * Drives the navigation screens end to end through NaviRig. Each test builds a rig with GPS on or
 * off and sets the position either by simulated fixes or by the map's home button. It then starts
 * screens over one another and answers the prompts they open for result. Assertions read view
 * text, visibility and enabled state, the extras of started intents, the navigation service's
 * state and the spoken texts. tearDown closes the rig, which destroys its screens and the service;
 * the club service started in one test is destroyed by that test.
 */
package com.teltelio.android.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.media.AudioManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;

import com.iflytek.tts.TtsService.Tts;
import com.teltelio.gowhere.DlgOperationTip;
import com.teltelio.host.ProgramHost;
import com.teltelio.myclub.MyClubClientService;
import com.teltelio.myclub.group.GroupMessageListActivity;
import com.teltelio.myclub.message.SystemMsgLink;
import com.teltelio.myclub.parcel.GroupBaseInfoParcel;
import com.teltelio.myclub.parcel.GroupInfoParcel;
import com.teltelio.myclub.tcpclient.SocketManager;
import com.teltelio.myclub.tcpclient.StructPnd;
import com.teltelio.routes.RoutesAddIntermediateActivity;
import com.teltelio.tracks.TrackTempListActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NavigateMapActivityTest {
	private NaviRig rig;

	@After
	public void tearDown() {
		if (rig != null) {
			rig.close();
		}
	}

	/** From a found point the route is computed from the GPS position and guidance follows the drive to the end. */
	@Test
	public void navigatesToAPointAlongGpsPositions() {
		rig = new NaviRig(true);
		// driveTo blocks until the service's current position reads "lon×1e5,lat×1e5", so the
		// route below starts from this point.
		rig.driveTo(116.49932, 39.97504, 10);
		ExploreMapActivity map = rig.start(new Intent(rig.host.app, ExploreMapActivity.class).putExtra("Parcelable", NaviRig.gasStation()));
		NaviRig.press(map, R.id.btnNavigate);
		// The map screen does not open navigation itself; the intent it started is read and then
		// started by the rig.
		Intent started = rig.next(1000);
		assertEquals(NavigateMapActivity.class.getName(), started.getComponent().getClassName());

		final NavigateMapActivity nav = rig.start(started);
		// The route is computed asynchronously, so the test polls until the first guidance appears
		// in kilometres; the distance, arrow and road asserted next belong to that first
		// instruction.
		assertTrue(rig.waitFor(() -> "km".equals(ProgramHost.text(nav, R.id.tvTurnUnit)), 5000));
		assertEquals("2.5", ProgramHost.text(nav, R.id.tvTurnInfo));
		assertTrue(NaviRig.shown(nav, R.id.ly_Distance));
		assertEquals(R.drawable.turnarrow_01, shadowOf(nav.findViewById(R.id.ivTurnDirection).getBackground()).getCreatedFromResId());
		assertEquals("阜通东大街", ProgramHost.text(nav, R.id.tvNaviBottom));
		assertTrue(rig.waitFor(() -> ProgramHost.text(nav, R.id.tvHeaderTitle).contains("望京加油站"), 4000));

		rig.driveTo(116.4799, 39.9646, 10);
		// Once the car is near the turn, the distance unit switches from km to m.
		assertTrue(rig.waitFor(() -> "m".equals(ProgramHost.text(nav, R.id.tvTurnUnit)), 3000));
		assertEquals("广顺南大街", ProgramHost.text(nav, R.id.tvNaviBottom));
		rig.driveTo(116.4765, 39.9629, 10);
		// This is a bare fix that does not wait for the service: the arrival prompt, not a
		// position change, is what the test waits for.
		rig.fix(116.4750, 39.9620);
		Intent tip = rig.next(5000);
		assertEquals(DlgOperationTip.class.getName(), tip.getComponent().getClassName());
		assertEquals(nav.getString(R.string.navi_neardes), tip.getStringExtra(DlgOperationTip.MESSAGE));
		// Reaching the destination ends navigation in the service.
		assertFalse(rig.service.get().isNaviing());
		assertTrue(rig.waitFor(() -> Tts.getSpokenTexts().contains("已到达目的地"), 5000));
		// The spoken texts are checked in order; the second carries a metre count, so it is
		// matched by pattern.
		assertEquals("开始导航", Tts.getSpokenTexts().get(0));
		assertTrue(Tts.getSpokenTexts().get(1).matches("前方\\d+米到达目的地望京加油站"));
	}

	/**
	 * Returns the metres shown, or -1 when the unit is not "m", so a km display fails any
	 * comparison with a metre value.
	 */
	private static int metres(Activity nav) {
		return "m".equals(ProgramHost.text(nav, R.id.tvTurnUnit)) ? Integer.parseInt(ProgramHost.text(nav, R.id.tvTurnInfo)) : -1;
	}

	/** With GPS off the route is offered as a simulation; a new destination while navigating is asked about and joins the route. */
	@Test
	public void simulationAndWaypointPrompts() {
		rig = new NaviRig(false);
		// This places the position 360 units south of the gas station in y (3996200 − 3995840);
		// about 400 m is expected below.
		rig.place(11647500, 3995840);
		final NavigateMapActivity nav = rig.start(new Intent(rig.host.app, NavigateMapActivity.class).putExtra("Parcelable", NaviRig.gasStation()));
		Intent ask = rig.next(3000);
		assertEquals(DlgOperationTip.class.getName(), ask.getComponent().getClassName());
		Activity prompt = rig.start(ask);
		assertEquals(nav.getString(R.string.navi_maingroup_simunav), ProgramHost.text(prompt, R.id.destination));
		assertEquals(nav.getString(R.string.go_no), ProgramHost.text(prompt, R.id.cancel));
		// Declining the simulation leaves the route computed but the car still.
		NaviRig.press(prompt, R.id.cancel);
		rig.result(nav, prompt);
		assertEquals(400, metres(nav), 10);
		final int still = metres(nav);
		// After 2.5 s of pumping the distance must be unchanged, proving that nothing moves the
		// position without GPS or simulation.
		rig.pump(2500);
		assertEquals(still, metres(nav));

		NaviRig.press(nav, R.id.ivFinish);
		rig.pump(300);
		// Starting a second navigation while the first route exists asks whether the new point
		// joins the current route; way_point_mark 0 is expected.
		final NavigateMapActivity nav2 = rig.start(new Intent(rig.host.app, NavigateMapActivity.class).putExtra("Parcelable", NaviRig.corner()));
		ask = rig.next(3000);
		assertEquals(RoutesAddIntermediateActivity.class.getName(), ask.getComponent().getClassName());
		assertEquals(0, ask.getIntExtra("way_point_mark", -1));
		prompt = rig.start(ask);
		assertEquals(nav.getString(R.string.current_routes_str), ProgramHost.text(prompt, R.id.current_routes));
		NaviRig.press(prompt, R.id.current_routes);
		// The result goes to nav2, the screen that asked, not to the first screen.
		rig.result(nav2, prompt);
		// Confirming the simulation prompt makes the car move.
		rig.answer(nav2, DlgOperationTip.class, R.id.make_certain);
		final int toCorner = metres(nav2);
		assertEquals(310, toCorner, 15);
		// With the simulation running, the distance to the corner must drop by more than the 15 m
		// tolerance within 4 s.
		assertTrue(rig.waitFor(() -> metres(nav2) < toCorner - 15, 4000));
	}

	/** The turn list holds the way point and the destination; a row opens that turn enlarged, stepped with up and down. */
	@Test
	public void turnListAndEnlargedTurn() {
		rig = new NaviRig(false);
		// viaCorner leaves a route holding the corner as way point and the gas station as
		// destination, with the simulation running.
		NavigateMapActivity nav = rig.viaCorner();
		NaviRig.press(nav, R.id.ly_road);
		Intent started = rig.next(1000);
		assertEquals(NavigateMapTipActivity.class.getName(), started.getComponent().getClassName());
		ListActivity tips = rig.start(started);
		final ListView list = tips.getListView();
		// The list fills asynchronously; the rows are the way point and then the destination, each
		// with a distance in metres.
		assertTrue(rig.waitFor(() -> list.getChildCount() == 2, 3000));
		assertEquals("广顺南大街路口", ProgramHost.text(list.getChildAt(0), R.id.line1));
		assertEquals("望京加油站", ProgramHost.text(list.getChildAt(1), R.id.line1));
		assertTrue(ProgramHost.text(list.getChildAt(0), R.id.line2).endsWith("m"));
		NaviRig.press(tips, R.id.ivEdit);
		started = rig.next(1000);
		assertTrue(started.getBooleanExtra("map_tip_list", false));
		// The edit screen only needs to open with map_tip_list set; it is finished at once.
		rig.start(started).finish();

		// Tapping row 1 opens the enlarged turn for index 1, the last turn.
		list.performItemClick(list.getChildAt(1), 1, 1);
		started = rig.next(1000);
		assertEquals(1, started.getIntExtra(NavigateMapTurnActivity.SELECT_INDEX, -1));
		final Activity turn = rig.start(started);
		assertTrue(rig.waitFor(() -> "望京加油站".equals(ProgramHost.text(turn, R.id.tvRoadName)), 3000));
		assertTrue(ProgramHost.text(turn, R.id.tvTime).matches("00:\\d\\d:\\d\\d"));
		// At the last turn down is disabled; one press of up reaches index 0, where up disables
		// and down enables.
		assertFalse(turn.findViewById(R.id.ivDown).isEnabled());
		NaviRig.press(turn, R.id.ivUp);
		assertTrue(rig.waitFor(() -> "广顺南大街路口".equals(ProgramHost.text(turn, R.id.tvRoadName)), 2000));
		assertFalse(turn.findViewById(R.id.ivUp).isEnabled());
		assertTrue(turn.findViewById(R.id.ivDown).isEnabled());
	}

	/** The status field offers the route values only while navigating and shows the value chosen. */
	@Test
	public void statusFieldChoices() {
		rig = new NaviRig(false);
		rig.place(11647500, 3995840);
		// Without a destination the screen only browses, so the status screen gets Naviing false
		// and hides the remaining-distance row.
		NavigateMapActivity browse = rig.start(new Intent(rig.host.app, NavigateMapActivity.class));
		NaviRig.press(browse, R.id.ly_NaviState);
		Intent started = rig.next(2000);
		assertFalse(started.getBooleanExtra("Naviing", true));
		Activity state = rig.start(started);
		assertFalse(NaviRig.shown(state, R.id.trRemainDis));
		assertTrue(NaviRig.shown(state, R.id.trDriveDir));
		NaviRig.press(state, R.id.trDriveDir);
		rig.result(browse, state);
		assertEquals(browse.getString(R.string.navi_drive_dir), ProgramHost.text(browse, R.id.tvNaviStateTitle));
		NaviRig.press(browse, R.id.ivFinish);
		rig.pump(300);

		final NavigateMapActivity nav = rig.start(new Intent(rig.host.app, NavigateMapActivity.class).putExtra("Parcelable", NaviRig.gasStation()));
		// Declining the simulation still computes the route, so the route values become available.
		rig.answer(nav, DlgOperationTip.class, R.id.cancel);
		NaviRig.press(nav, R.id.ly_NaviState);
		// answer returns the status screen, which is still readable after its result is handed
		// back.
		state = rig.answer(nav, NavigateMapStateActivity.class, R.id.trRemainDis);
		assertEquals(View.VISIBLE, state.findViewById(R.id.trRemainTime).getVisibility());
		assertEquals(nav.getString(R.string.navi_remain_dis), ProgramHost.text(nav, R.id.tvNaviStateTitle));
		// This remaining distance matches the roughly 400 m from the position placed above.
		assertEquals(400, Integer.parseInt(ProgramHost.text(nav, R.id.tvNaviStateInfo)), 10);
		assertEquals("m", ProgramHost.text(nav, R.id.tvNaviStateUnit));
		NaviRig.press(nav, R.id.ly_NaviState);
		rig.answer(nav, NavigateMapStateActivity.class, R.id.trRemainTime);
		assertEquals(nav.getString(R.string.navi_remain_time), ProgramHost.text(nav, R.id.tvNaviStateTitle));
		assertEquals("0:36", ProgramHost.text(nav, R.id.tvNaviStateInfo));
	}

	/** A club group message arriving while navigating shows the badge, which opens that group's messages. */
	@Test
	public void pendingGroupMessageOpensItsGroup() {
		rig = new NaviRig(true);
		// Called before the screen starts so the badge starts hidden, as the next assertion
		// requires.
		SystemMsgLink.unInit();
		NavigateMapActivity nav = rig.start(new Intent(rig.host.app, NavigateMapActivity.class));
		assertFalse(NaviRig.shown(nav, R.id.ivSystemhint));

		// Registers the device's user with the host's club, which lets the client service log in.
		ProgramHost.sClub.addUser("Me", ProgramHost.DEVICE_ID);
		ServiceController<MyClubClientService> club = Robolectric.buildService(MyClubClientService.class).create();
		try {
			// A non-empty user id from the socket manager means the login has completed.
			assertTrue(rig.waitFor(() -> !TextUtils.isEmpty(SocketManager.get().getUserId()), 5000));
			List<GroupBaseInfoParcel> groups = new ArrayList<GroupBaseInfoParcel>();
			// Two groups, 7 and 8, both administered by user "12"; the message below targets group
			// 8, so the test checks that the badge opens that one rather than the first.
			for (int id = 7; id <= 8; id++) {
				GroupBaseInfoParcel g = new GroupBaseInfoParcel();
				g.setGroupId(id);
				g.setGroupName(id == 7 ? "Riders" : "Hikers");
				g.setGroupAdminId("12");
				groups.add(g);
			}
			club.get().OnMsgSckUptMyGroupList(groups);
			rig.pump(500);
			StructPnd.StructGroupMessageInfo message = new StructPnd.StructGroupMessageInfo();
			message.nGroupId = 8;
			message.strGroupName = "Hikers";
			message.MsgInfo = new StructPnd.StructMessageInfo();
			message.MsgInfo.strUserId = "12";
			message.MsgInfo.strNickName = "Ann";
			message.MsgInfo.strMessage = "At the gas station";
			club.get().OnMsgSocketGroupMessage(message);
			rig.pump(300);
			assertTrue(NaviRig.shown(nav, R.id.ivSystemhint));

			NaviRig.press(nav, R.id.ivSystemhint);
			// The group list is opened for result, so it is read from the screen's shadow instead
			// of rig.next.
			Intent opened = shadowOf(nav).getNextStartedActivityForResult().intent;
			assertEquals(GroupMessageListActivity.class.getName(), opened.getComponent().getClassName());
			GroupInfoParcel group = opened.getParcelableExtra("detail");
			assertEquals(8, group.getGroupBaseInfoParcel().getGroupId());
			assertEquals("Hikers", group.getGroupBaseInfoParcel().getGroupName());
			// A cancelled result from the group list clears the badge.
			shadowOf(nav).receiveResult(opened, Activity.RESULT_CANCELED, null);
			assertFalse(NaviRig.shown(nav, R.id.ivSystemhint));
		} finally {
			// Destroyed here because rig.close only destroys the navigation service.
			club.destroy();
		}
	}

	/** A track navigation handed to the running navigation screen runs the temporary track picked from the list. */
	@Test
	public void temporaryTrackNavigationByNewIntent() {
		rig = new NaviRig(true);
		// Four accepted fixes, 0.001° of longitude apart, each waited for by driveTo.
		for (int i = 0; i <= 3; i++) {
			rig.driveTo(116.4900 + 0.001 * i, 39.9700, 10);
		}
		NavigateMapActivity nav = rig.start(new Intent(rig.host.app, NavigateMapActivity.class));
		ListActivity temps = rig.start(new Intent(rig.host.app, TrackTempListActivity.class));
		ListView rows = temps.getListView();
		// Clicks the last row, passing no view, only its position.
		rows.performItemClick(null, rows.getCount() - 1, 0);
		Intent shown = rig.next(1000);
		assertTrue(shown.getIntExtra("TempTrackParaId", -1) >= 0);
		temps.finish();
		ExploreMapActivity map = rig.start(shown);
		NaviRig.press(map, R.id.btnNavigate);
		Intent track = rig.next(1000);
		assertTrue(track.getBooleanExtra("is_track_navi", false));
		map.finish();
		rig.pump(300);

		// The track navigation is handed to the already running screen as a new intent rather than
		// started over it.
		rig.newIntent(nav, track);
		assertTrue(NaviRig.shown(nav, R.id.llTrackNaviInfo));
		assertTrue(rig.waitFor(() -> rig.service.get().isNaviing(), 3000));
		assertTrue(rig.waitFor(() -> ProgramHost.text(nav, R.id.tvYawDistance).length() > 0, 3000));
		// The current position lies on the track, so the yaw distance is expected to read 0
		// metres.
		assertEquals("0" + nav.getString(R.string.metre), ProgramHost.text(nav, R.id.tvYawDistance));
	}

	/** A destination within 50 m is not navigated to: the user is told it is near. */
	@Test
	public void destinationTooNearIsNotNavigated() {
		rig = new NaviRig(false);
		// This places the position 20 units east and 20 north of the gas station, within the near
		// limit.
		rig.place(11647520, 3996220);
		NavigateMapActivity nav = rig.start(new Intent(rig.host.app, NavigateMapActivity.class).putExtra("Parcelable", NaviRig.gasStation()));
		Intent tip = rig.next(3000);
		assertEquals(DlgOperationTip.class.getName(), tip.getComponent().getClassName());
		assertEquals(nav.getString(R.string.navi_maingroup_targetnear), tip.getStringExtra(DlgOperationTip.MESSAGE));
		// The tip is expected with button type 1, and neither navigation nor the distance panel
		// starts.
		assertEquals(1, tip.getIntExtra(DlgOperationTip.BTNTYPE, 0));
		assertFalse(rig.service.get().isNaviing());
		assertFalse(NaviRig.shown(nav, R.id.ly_Distance));
	}

	/** Driving faster than the alarm limit shows the limit beside the map until the speed drops. */
	@Test
	public void speedingShowsTheLimit() {
		rig = new NaviRig(true);
		rig.driveTo(116.49932, 39.97504, 10);
		final NavigateMapActivity nav = rig.start(new Intent(rig.host.app, NavigateMapActivity.class).putExtra("Parcelable", NaviRig.gasStation()));
		assertTrue(rig.waitFor(() -> rig.service.get().isNaviing(), 3000));
		assertFalse(NaviRig.shown(nav, R.id.tvAlarmTip));
		// 25 m/s is 90 km/h, above the limit expected to show as "60".
		rig.fix(116.4970, 39.9740, 25);
		assertTrue(rig.waitFor(() -> NaviRig.shown(nav, R.id.tvAlarmTip), 4000));
		assertEquals("60", ProgramHost.text(nav, R.id.tvAlarmTip));
		// 12 m/s is 43.2 km/h; the whole alarm layout is expected to hide, not only its text.
		rig.fix(116.4950, 39.9730, 12);
		assertTrue(rig.waitFor(() -> !NaviRig.shown(nav, R.id.llAlarmTip), 4000));
	}

	/** Music muted during a call stays muted while a second call waits, and comes back once both calls end. */
	@Test
	public void musicComesBackAfterACallWithACallWaiting() {
		rig = new NaviRig(true);
		AudioManager audio = rig.host.app.getSystemService(AudioManager.class);
		ShadowTelephonyManager phone = shadowOf(rig.host.app.getSystemService(TelephonyManager.class));
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
		// Going off-hook mutes the music stream.
		phone.setCallState(TelephonyManager.CALL_STATE_OFFHOOK, null);
		assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		// A second call rings and is answered while the first is off-hook; the volume comes back
		// only at IDLE, after both calls.
		phone.setCallState(TelephonyManager.CALL_STATE_RINGING, "13800000000");
		phone.setCallState(TelephonyManager.CALL_STATE_OFFHOOK, null);
		phone.setCallState(TelephonyManager.CALL_STATE_IDLE, null);
		assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
	}
}
