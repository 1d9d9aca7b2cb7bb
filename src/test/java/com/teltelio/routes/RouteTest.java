/*
 * Drives the route screens end to end in Robolectric. Each test first inserts waypoints through
 * the content resolver, then opens the route list from the main screen and builds a route by
 * adding each point through the destination search and the waypoint list. The shared Steps helper
 * carries the flow from one screen to the next. The tests then check list order, tips, dialog
 * messages, and what the route list or navigation state holds afterwards. The private helpers at
 * the end add waypoints, add route points, build a saved route and replay finger gestures on the
 * point list.
 */
package com.teltelio.routes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.ListActivity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.teltelio.android.map.ExploreMapActivity;
import com.teltelio.host.ProgramHost;
import com.teltelio.android.map.NaviRig;
import com.teltelio.android.map.NavigateMapActivity;
import com.teltelio.android.map.R;
import com.teltelio.android.provider.TeltelioStore;
import com.teltelio.android.tools.TeltelioPublic;
import com.teltelio.gowhere.ClearRecordActivity;
import com.teltelio.gowhere.DlgOperationTip;
import com.teltelio.gowhere.GowhereActivity;
import com.teltelio.gowhere.InputNameActivity;
import com.teltelio.gowhere.NavigateStopActivity;
import com.teltelio.point.ManageWaypoint;
import com.teltelio.point.Steps;
import com.teltelio.settings.configs.TeltelioConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RouteTest {
	/**
	 * JUnit 4 creates a new test instance for every test method, so each test gets its own Steps
	 * helper.
	 */
	private final Steps s = new Steps();

	/** Ten points picked from the waypoint search (no eleventh), reordered by drag, removed, saved. */
	@Test
	public void buildRouteOfUpToTenPoints() {
		// Longitudes 11640000, 11641000 … 11649000 give ten distinct waypoints, 1000 units apart,
		// on one parallel.
		for (int i = 0; i < 10; i++) {
			addWaypoint("R1 P" + i, 11640000 + i * 1000);
		}
		ActivityController<Activity> list = s.open(s.fromMain(R.id.tib_routes));
		s.click(list.get(), R.id.ivNew);
		Intent create = s.next(RouteEditListActivity.class);
		ActivityController<Activity> edit = s.open(create);
		assertEquals(s.str(R.string.route_new), ProgramHost.text(edit.get(), R.id.tvHeaderTitle));
		for (int i = 0; i < 10; i++) {
			addPoint(edit, "R1 P" + i);
		}
		ListView points = ((ListActivity) edit.get()).getListView();
		assertEquals(10, points.getAdapter().getCount());
		// With ten points already listed, the add button shows the maximum-count tip instead of
		// opening the search.
		s.click(edit.get(), R.id.iv_right_add);
		assertEquals(s.str(R.string.waypoint_number_max_clue_on), s.tip());

		// Dragging row 2 onto row 0 gives P2, P0, P1, P3 … P9, which the next two asserts check.
		drag(points, 2, 0, false);
		assertEquals(0, s.find(points, "R1 P2"));
		assertEquals(1, s.find(points, "R1 P0"));
		// Sliding the last row away removes P9 and leaves nine points; P8 is then last, so
		// removing it asks the destination question.
		drag(points, 9, 9, true);
		assertTrue(s.gone(points, "R1 P9"));
		s.pick(points, s.find(points, "R1 P8"));
		s.click(edit.get(), R.id.iv_right_reduce);
		Intent ask = s.next(DlgOperationTip.class);
		assertEquals(s.str(R.string.if_delete_destination), ask.getStringExtra(DlgOperationTip.MESSAGE));
		s.press(edit, ask, R.id.make_certain);
		// Trace: P2, P0, P1, P3 … P7 remain, so the saved route is named after its first point,
		// P2, and its last point, P7.
		assertEquals(8, points.getAdapter().getCount());

		s.click(edit.get(), R.id.ivOK);
		assertEquals(s.str(R.string.route_save_success), s.tip());
		s.done(list, create, edit.get());
		assertTrue(s.find(((ListActivity) list.get()).getListView(), "R1 P2 to R1 P7") >= 0);
	}

	/** Rules: a point too close to the one before is refused, one point can't be saved, leaving asks to save. */
	@Test
	public void routeEditingRules() {
		addWaypoint("R1b West", 11630000);
		addWaypoint("R1b East", 11635000);
		ActivityController<Activity> list = s.open(s.fromMain(R.id.tib_routes));
		s.click(list.get(), R.id.ivNew);
		Intent create = s.next(RouteEditListActivity.class);
		ActivityController<Activity> edit = s.open(create);
		addPoint(edit, "R1b West");
		// The same waypoint twice in a row is refused, so the list still holds one point.
		addPoint(edit, "R1b West");
		assertEquals(s.str(R.string.route_way_point_near_prev), s.tip());
		assertEquals(1, ((ListActivity) edit.get()).getListView().getAdapter().getCount());
		s.click(edit.get(), R.id.ivOK);
		assertEquals(s.str(R.string.waypoint_number_clue_on), s.tip());
		assertFalse(edit.get().isFinishing());

		addPoint(edit, "R1b East");
		// Leaving with unsaved changes goes through DlgOperationTip; confirming saves and closes
		// the editor, and the list entry below proves the save.
		s.click(edit.get(), R.id.ivFinish);
		Intent save = s.next(DlgOperationTip.class);
		assertEquals(s.str(R.string.route_change_save), save.getStringExtra(DlgOperationTip.MESSAGE));
		s.press(edit, save, R.id.make_certain);
		assertTrue(edit.get().isFinishing());
		s.done(list, create, edit.get());
		assertTrue(s.find(((ListActivity) list.get()).getListView(), "R1b West to R1b East") >= 0);
	}

	/** Sliding away a point above the selected one keeps the selection, so "-" removes the selected point. */
	@Test
	public void slideAwayPointAboveSelection() {
		addWaypoint("R1c A", 11640000);
		addWaypoint("R1c B", 11641000);
		addWaypoint("R1c C", 11642000);
		ActivityController<Activity> list = s.open(s.fromMain(R.id.tib_routes));
		s.click(list.get(), R.id.ivNew);
		ActivityController<Activity> edit = s.open(s.next(RouteEditListActivity.class));
		addPoint(edit, "R1c A");
		addPoint(edit, "R1c B");
		addPoint(edit, "R1c C");
		ListView points = ((ListActivity) edit.get()).getListView();
		// B is selected at index 1; sliding A away from index 0 moves B to index 0, and "-" still
		// acts on B, which is now the first point, hence the starting-point message.
		s.pick(points, s.find(points, "R1c B"));
		drag(points, 0, 0, true);
		assertTrue(s.gone(points, "R1c A"));
		s.click(edit.get(), R.id.iv_right_reduce);
		Intent ask = s.next(DlgOperationTip.class);
		assertEquals(s.str(R.string.if_delete_jumping_off), ask.getStringExtra(DlgOperationTip.MESSAGE));
		s.press(edit, ask, R.id.make_certain);
		assertTrue(s.gone(points, "R1c B"));
		assertEquals(0, s.find(points, "R1c C"));
	}

	/** A saved route's details, rename, its points for editing, the map, and delete. */
	@Test
	public void routeDetailsRenameViewAndDelete() {
		ActivityController<Activity> list = buildRoute("R2 A", "R2 B", "R2 C");
		ListView routes = ((ListActivity) list.get()).getListView();
		// The row position found for the route name is also the value the details intent carries
		// as route_id_selected.
		int id = s.find(routes, "R2 A to R2 C");
		s.pick(routes, id);
		Intent details = s.next(RoutesDetailsActivity.class);
		assertEquals(id, details.getIntExtra("route_id_selected", -1));
		ActivityController<Activity> d = s.open(details);
		assertEquals("R2 A to R2 C", ProgramHost.text(d.get(), R.id.tvTitle));
		assertEquals(s.str(R.string.route_startpoint) + "R2 A", ProgramHost.text(d.get(), R.id.tvStartPoint));
		assertEquals(s.str(R.string.route_endpoint) + "R2 C", ProgramHost.text(d.get(), R.id.tvEndPoint));
		// Each through point ends with a semicolon, so the single through point reads "R2 B;".
		assertEquals(s.str(R.string.route_throughpoint) + "R2 B;", ProgramHost.text(d.get(), R.id.tvThroughPoint));
		assertTrue(ProgramHost.text(d.get(), R.id.tvDistance).matches(s.str(R.string.route_distance) + "1\\.7k?m"));

		s.click(d.get(), R.id.ivEdit);
		ActivityController<Activity> menu = s.open(s.next(RoutesEditMenuActivity.class));
		s.click(menu.get(), R.id.trUpdateName);
		Intent input = s.next(InputNameActivity.class);
		assertEquals("R2 A to R2 C", input.getStringExtra("route_edit_name_mark"));
		// Hands RESULT_OK with title_name_new to the menu, as the rename screen does once a name
		// is confirmed.
		s.answer(menu, input, Activity.RESULT_OK, new Intent().putExtra("title_name_new", "R2 Sunday"));
		assertEquals(s.str(R.string.filename_rework_success), ShadowToast.getTextOfLatestToast());
		s.click(menu.get(), R.id.trUpdateRoute);
		Intent points = s.next(RouteEditListActivity.class);
		ActivityController<Activity> edit = s.open(points);
		assertEquals(s.str(R.string.route_edit), ProgramHost.text(edit.get(), R.id.tvHeaderTitle));
		// Opened for an existing route, the editor lists the saved points in order, so the middle
		// point sits at index 1.
		assertEquals(1, s.find(((ListActivity) edit.get()).getListView(), "R2 B"));
		// The new title is checked only after the details screen is back in front.
		s.back(d);
		assertEquals("R2 Sunday", ProgramHost.text(d.get(), R.id.tvTitle));

		s.click(d.get(), R.id.ivExploreMap);
		assertEquals(id, s.next(ExploreMapActivity.class).getIntExtra("route_id_selected", -1));
		s.back(d);
		s.click(d.get(), R.id.ivDelete);
		// The yes button on ClearRecordActivity deletes the route and finishes the details screen.
		s.press(d, s.next(ClearRecordActivity.class), R.id.btnYes);
		assertTrue(d.get().isFinishing());
		s.done(list, details, d.get());
		assertTrue(s.gone(routes, "R2 Sunday"));
	}

	/** Navigate a route from the chosen point (the service routes through the rest); during a track navigation the user confirms first. */
	@Test
	public void navigateRouteFromChosenPoint() {
		ActivityController<Activity> list = buildRoute("R3 A", "R3 B", "R3 C");
		ListView routes = ((ListActivity) list.get()).getListView();
		int id = s.find(routes, "R3 A to R3 C");
		s.pick(routes, id);
		ActivityController<Activity> d = s.open(s.next(RoutesDetailsActivity.class));
		s.click(d.get(), R.id.btnNavigate);
		Intent select = s.next(RoutesSelectListActivity.class);
		assertEquals(id, select.getIntExtra("route_id_for_navi", -1));
		ActivityController<Activity> from = s.open(select);
		ListView stops = ((ListActivity) from.get()).getListView();
		assertEquals(3, stops.getAdapter().getCount());
		// Picking R3 B, at index 1, stores 1 as the navigation item, so only R3 B and R3 C appear
		// as turns later.
		s.pick(stops, s.find(stops, "R3 B"));
		Intent navi = s.next(NavigateMapActivity.class);
		TeltelioPublic app = (TeltelioPublic) s.host.app;
		assertEquals(id, app.GetNaviRouteID());
		assertEquals(1, app.GetNaviRouteItemID());
		assertTrue(d.get().isFinishing());
		assertTrue(from.get().isFinishing());
		// the navigation screen has the service route through R3 B to R3 C (GPS off: offered as a simulation)
		NaviRig rig = new NaviRig(false);
		rig.place(11647500, 3995840);
		NavigateMapActivity nav = rig.start(navi);
		rig.answer(nav, DlgOperationTip.class, R.id.cancel);
		NaviRig.press(nav, R.id.ly_road);
		ListView turns = ((ListActivity) rig.start(rig.next(1000))).getListView();
		// The turn list fills asynchronously, so the test polls for up to 3000 ms until both rows
		// exist.
		assertTrue(rig.waitFor(() -> turns.getChildCount() == 2, 3000));
		assertEquals("R3 B", ProgramHost.text(turns.getChildAt(0), R.id.line1));
		assertEquals("R3 C", ProgramHost.text(turns.getChildAt(1), R.id.line1));
		NaviRig.press(rig.start(new Intent(rig.host.app, NavigateStopActivity.class)), R.id.trStopNavigate);
		// The service state is read only after the stop has been given time to take effect.
		rig.pump(300);
		assertFalse(rig.service.get().isNaviing());
		rig.close();

		// With a track navigation marked as running, picking a start point first asks for
		// confirmation; confirming clears that state and starts from index 0.
		TeltelioConfig.getInstance().setTrackNavigateState(true);
		from = s.open(select);
		s.pick(((ListActivity) from.get()).getListView(), 0);
		s.press(from, s.next(ClearRecordActivity.class), R.id.btnYes);
		s.next(NavigateMapActivity.class);
		assertFalse(TeltelioConfig.getInstance().getTrackNavigateState());
		assertEquals(0, app.GetNaviRouteItemID());
	}

	/** Saves a route of the given waypoints (picked in order) and returns the refreshed route list. */
	private ActivityController<Activity> buildRoute(String... names) {
		for (int i = 0; i < names.length; i++) {
			addWaypoint(names[i], 11640000 + i * 1000);
		}
		ActivityController<Activity> list = s.open(s.fromMain(R.id.tib_routes));
		s.click(list.get(), R.id.ivNew);
		Intent create = s.next(RouteEditListActivity.class);
		ActivityController<Activity> edit = s.open(create);
		for (String n : names) {
			addPoint(edit, n);
		}
		s.click(edit.get(), R.id.ivOK);
		// Saving starts a DlgOperationTip, which is taken here before the list is brought back.
		s.next(DlgOperationTip.class);
		s.done(list, create, edit.get());
		return list;
	}

	/** "+": the destination search opens in route mode; the waypoint list hands the picked point back. */
	private void addPoint(ActivityController<Activity> edit, String name) {
		s.click(edit.get(), R.id.iv_right_add);
		Intent gowhere = s.next(GowhereActivity.class);
		// The search intent must carry route_add_way_point_mark equal to 127; any other value
		// fails here.
		assertEquals(127, gowhere.getIntExtra("route_add_way_point_mark", 0));
		// The editor is paused and stopped, as it would be behind the search screen, and is
		// restarted and resumed afterwards, so it runs the same lifecycle on return before its
		// list is read.
		edit.pause().stop();
		ActivityController<Activity> search = s.open(gowhere);
		assertEquals(View.VISIBLE, search.get().findViewById(R.id.trWayPointList).getVisibility());
		s.click(search.get(), R.id.trWayPointList);
		ActivityController<Activity> waypoints = s.open(s.next(ManageWaypoint.class));
		ListView rows = ((ListActivity) waypoints.get()).getListView();
		s.pick(rows, s.find(rows, name));
		// Picking a waypoint finishes both the waypoint list and the search, returning straight to
		// the editor.
		assertTrue(waypoints.get().isFinishing());
		assertTrue(search.get().isFinishing());
		edit.restart().resume();
		s.idle();
	}

	/** A waypoint marked earlier on the 39.9° parallel. */
	private void addWaypoint(String name, long x) {
		// Longitude and latitude are stored as long integers; every waypoint gets the same
		// latitude, so only x separates them, with height 0 and the current time.
		ContentValues v = new ContentValues();
		v.put("name", name);
		v.put("longitude", x);
		v.put("latitude", 3990000L);
		v.put("height", 0f);
		v.put("datetime", System.currentTimeMillis());
		s.host.app.getContentResolver().insert(TeltelioStore.WaypointColumns.CONTENT_URI, v);
	}

	/**
	 * Drags a row by its grabber onto another row, or (slide) a half width to the left to remove it,
	 * as a finger on the TouchInterceptor does.
	 */
	private void drag(ListView list, int from, int to, boolean slide) {
		// A ListView has children only for visible rows, so positions are offset by the first
		// visible one; a row that is off screen is scrolled into view and laid out first.
		View src = list.getChildAt(from - list.getFirstVisiblePosition());
		if (src == null) {
			list.setSelection(from);
			s.idle();
			src = list.getChildAt(from - list.getFirstVisiblePosition());
		}
		// The target row is looked up after any scroll, so its offset is current.
		View dst = list.getChildAt(to - list.getFirstVisiblePosition());
		// The finger goes down 4 px from the right edge, where the grabber is, at the vertical
		// middle of the source row.
		float x = list.getWidth() - 4, y = src.getTop() + src.getHeight() / 2f;
		touch(list, MotionEvent.ACTION_DOWN, x, y);
		// A slide moves the finger to x = 4 on the same row; otherwise it stays at the grabber and
		// moves to the middle of the target row. UP is sent where the move ended.
		touch(list, MotionEvent.ACTION_MOVE, slide ? 4 : x, slide ? y : dst.getTop() + dst.getHeight() / 2f);
		touch(list, MotionEvent.ACTION_UP, slide ? 4 : x, slide ? y : dst.getTop() + dst.getHeight() / 2f);
		s.idle();
	}

	private static void touch(ListView list, int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		// Down time and event time are equal and meta state is 0; the event is recycled after
		// dispatch because obtain takes it from the pool.
		MotionEvent ev = MotionEvent.obtain(t, t, action, x, y, 0);
		list.dispatchTouchEvent(ev);
		ev.recycle();
	}
}
