/*
 * Exercises the waypoint screens: marking the current position, editing and renaming, listing and
 * deleting, and importing and exporting GPX files. Waypoints are seeded straight into the
 * TeltelioStore provider with addWaypoint and read back with waypoint(), which fails when no row
 * matches. Stored coordinates are longs of degrees times 100000, so longitude 116.40 is 11640000.
 * Screens started for a result, such as name input, confirmation and source choice, are answered
 * through Steps.answer, press or done. Each of these stops the caller, delivers the result and
 * restarts it, and the caller's reaction is checked afterwards. GPX files are written under
 * PATH_GOU/import/Waypoint and read back from PATH_GOU/export/Waypoint.
 */
package com.teltelio.point;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.LocationManager;
import android.view.View;
import android.widget.ListView;

import com.teltelio.android.map.ExploreMapActivity;
import com.teltelio.host.ProgramHost;
import com.teltelio.android.map.R;
import com.teltelio.android.parcel.POIParcel;
import com.teltelio.android.provider.TeltelioStore;
import com.teltelio.gowhere.ClearRecordActivity;
import com.teltelio.gowhere.DlgOperationTip;
import com.teltelio.gowhere.InputNameActivity;
import com.teltelio.settings.configs.TeltelioConfig;
import com.teltelio.tracks.ChooseTrackSourceActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class WaypointTest {
	private final Steps s = new Steps();

	/** Mark the current position under the next number, open the editor, rename it and save. */
	@Test
	public void markCurrentPositionAndEditIt() {
		// fromMain opens the main screen, drains any screen it started with next(0), clicks the
		// button and returns the next started intent.
		Intent mark = s.fromMain(R.id.marker_point);
		assertEquals(MarkerWaypoint.class.getName(), mark.getComponent().getClassName());
		// The last known position is set before the marker opens. The saved row must carry these
		// values, as checked against the longitude and latitude columns below.
		TeltelioConfig.getInstance().setLastLong(11640000);
		TeltelioConfig.getInstance().setLastLati(3990000);
		int number = TeltelioConfig.getInstance().getPontName();
		// The next waypoint number is zero-padded to four digits, so 7 becomes 0007.
		String name = String.format("%04d", number);
		ActivityController<Activity> marker = s.open(mark);
		assertEquals(name, ProgramHost.text(marker.get(), R.id.waypoint_id));

		s.click(marker.get(), R.id.save_editing);
		Intent edit = s.next(EditWaypoint.class);
		// Saving a mark uses up one number from the counter.
		assertEquals(number + 1, TeltelioConfig.getInstance().getPontName());
		ActivityController<Activity> editor = s.open(edit);
		assertEquals(name, ProgramHost.text(editor.get(), R.id.edit_waypoint_title));
		s.click(editor.get(), R.id.editing_name);
		Intent input = s.next(InputNameActivity.class);
		assertEquals(name, input.getStringExtra("WaypointName"));
		// Delivers RESULT_OK with the new name under WaypointName, as the input screen does. The
		// editor's title must show it right away.
		s.answer(editor, input, Activity.RESULT_OK, new Intent().putExtra("WaypointName", "W1 Camp"));
		assertEquals("W1 Camp", ProgramHost.text(editor.get(), R.id.edit_waypoint_title));

		s.click(editor.get(), R.id.ivOk);
		// tip() asserts that the next started screen is DlgOperationTip and returns its message.
		assertEquals(s.str(R.string.waypoint_save_edit), s.tip());
		// The editor's id extra is the row id. The fallback of -1 matches no row, so waypoint()
		// fails the test.
		Cursor c = waypoint("_id = " + edit.getLongExtra("id", -1));
		assertEquals("W1 Camp", c.getString(c.getColumnIndexOrThrow("name")));
		assertEquals(11640000, c.getLong(c.getColumnIndexOrThrow("longitude")));
		assertEquals(3990000, c.getLong(c.getColumnIndexOrThrow("latitude")));
		c.close();
	}

	/** List the waypoints, view one on the map, rename it, delete it, then delete all. */
	@Test
	public void listRenameViewAndDeleteWaypoints() {
		addWaypoint("W2 Lake", 11641000, 3991000);
		addWaypoint("W2 Hill", 11642000, 3992000);
		ActivityController<Activity> manage = s.open(s.fromMain(R.id.manager_point));
		ListView list = ((ListActivity) manage.get()).getListView();
		assertTrue(s.find(list, "W2 Hill") >= 0);

		s.pick(list, s.find(list, "W2 Lake"));
		Intent edit = s.next(EditWaypoint.class);
		// The manageWaypoint flag is what makes the delete button visible, as asserted next.
		assertTrue(edit.getBooleanExtra("manageWaypoint", false));
		ActivityController<Activity> editor = s.open(edit);
		assertEquals(View.VISIBLE, editor.get().findViewById(R.id.delete_waypoint_id).getVisibility());
		s.click(editor.get(), R.id.browseing_map);
		Intent map = s.next(ExploreMapActivity.class);
		assertTrue(map.getBooleanExtra("from_track_point", false));
		assertEquals(11641000, ((POIParcel) map.getParcelableExtra("Parcelable")).getCX());
		// Simulates returning from the map so the editor is resumed before the rename.
		s.back(editor);
		s.click(editor.get(), R.id.editing_name);
		s.answer(editor, s.next(InputNameActivity.class), Activity.RESULT_OK, new Intent().putExtra("WaypointName", "W2 Pond"));
		s.click(editor.get(), R.id.ivOk);
		assertTrue(editor.get().isFinishing());
		// The finished editor's result goes back to the list. The old name must then disappear.
		s.done(manage, edit, editor.get());
		assertTrue(s.gone(list, "W2 Lake"));

		s.pick(list, s.find(list, "W2 Pond"));
		edit = s.next(EditWaypoint.class);
		editor = s.open(edit);
		s.click(editor.get(), R.id.delete_waypoint_id);
		s.press(editor, s.next(ClearRecordActivity.class), R.id.btnYes);
		assertEquals(s.str(R.string.go_delete_sucess), ShadowToast.getTextOfLatestToast());
		s.done(manage, edit, editor.get());
		assertTrue(s.gone(list, "W2 Pond"));
		assertTrue(s.find(list, "W2 Hill") >= 0);

		// Deleting all waypoints also resets the waypoint counter to 0.
		s.click(manage.get(), R.id.ivDelete);
		s.press(manage, s.next(ClearRecordActivity.class), R.id.btnYes);
		assertTrue(s.until(() -> list.getAdapter().getCount() == 0));
		assertEquals(0, TeltelioConfig.getInstance().getPontName());
	}

	/** Import the waypoints of a GPX file under Gou/import/Waypoint, as offset coordinates. */
	@Test
	public void importWaypointsFromGpx() throws IOException {
		ActivityController<Activity> manage = s.open(s.fromMain(R.id.manager_point));
		// The file is written after the manage screen is open, so the importer must see files
		// added later.
		write(new File(TeltelioConfig.PATH_GOU + "/import/Waypoint", "w3trip.gpx"), "<gpx>"
				+ "<wpt lat=\"31.23000\" lon=\"121.47000\"><name>W3 Bund</name></wpt>"
				+ "<wpt lat=\"31.22000\" lon=\"121.46000\"><name>W3 Temple</name></wpt></gpx>");
		s.click(manage.get(), R.id.ivImport);
		// Import first asks for confirmation. make_certain accepts it and the import screen starts
		// with the folder path.
		s.press(manage, s.next(DlgOperationTip.class), R.id.make_certain);
		Intent imp = s.next(ImportWayPointActivity.class);
		assertEquals(new File(TeltelioConfig.PATH_GOU + "/import/Waypoint").getPath(), imp.getStringExtra("waypoint_import_path"));

		ActivityController<Activity> importer = s.open(imp);
		ListView files = ((ListActivity) importer.get()).getListView();
		s.pick(files, s.find(files, "w3trip.gpx"));
		s.click(importer.get(), R.id.ivOK);
		Intent choose = s.next(ChooseTrackSourceActivity.class);
		// Choosing the Google Earth source imports the chosen file and finishes the importer.
		s.press(importer, choose, R.id.trGoogleEarth);
		assertEquals(s.str(R.string.waypoint_import_success), ShadowToast.getTextOfLatestToast());
		assertTrue(importer.get().isFinishing());

		Cursor c = waypoint("name = 'W3 Bund'");
		// Longitude 121.47000 is stored as 12147000 and latitude 31.23000 as 3123000.
		assertEquals(12147000, c.getLong(c.getColumnIndexOrThrow("longitude")));
		assertEquals(3123000, c.getLong(c.getColumnIndexOrThrow("latitude")));
		c.close();
		// Pause and resume, not back, is used to make the manage list reload. The list view is
		// fetched again afterwards.
		manage.pause().resume();
		s.host.settle(300);
		assertTrue(s.find(((ListActivity) manage.get()).getListView(), "W3 Temple") >= 0);
	}

	/** Export the chosen waypoints to a named GPX file under Gou/export/Waypoint. */
	@Test
	public void exportChosenWaypoints() throws IOException {
		addWaypoint("W4 Gate", 11643000, 3993000);
		addWaypoint("W4 Hall", 11644000, 3994000);
		ActivityController<Activity> manage = s.open(s.fromMain(R.id.manager_point));
		s.click(manage.get(), R.id.ivExport);
		ActivityController<Activity> export = s.open(s.next(ExportWayPointActivity.class));
		ListView list = ((ListActivity) export.get()).getListView();
		// Picking a row marks only W4 Hall for export. W4 Gate must not appear in the file.
		s.pick(list, s.find(list, "W4 Hall"));
		s.click(export.get(), R.id.ivOK);
		Intent input = s.next(InputNameActivity.class);
		assertTrue(input.getBooleanExtra("way_point_export", false));
		// The export name comes back under the input extra, not under WaypointName as in the
		// rename case.
		s.answer(export, input, Activity.RESULT_OK, new Intent().putExtra("input", "w4mine"));

		assertEquals(s.str(R.string.waypoint_export_success), ShadowToast.getTextOfLatestToast());
		String gpx = new String(Files.readAllBytes(new File(TeltelioConfig.PATH_GOU + "/export/Waypoint/w4mine.gpx").toPath()), "UTF-8");
		// Stored coordinates are written as degrees with five decimals: 3994000 becomes 39.94000
		// and 11644000 becomes 116.44000.
		assertTrue(gpx, gpx.contains("<wpt lat=\"39.94000\" lon=\"116.44000\"><name>W4 Hall</name>"));
		assertFalse(gpx.contains("W4 Gate"));
	}

	/** Without GPS the mark is asked for first: cancel stores nothing, OK stores and opens the editor. */
	@Test
	public void markWithoutGpsAsksFirst() {
		LocationManager lm = (LocationManager) s.host.app.getSystemService(Context.LOCATION_SERVICE);
		// With the GPS provider disabled, opening the marker first starts a question screen
		// instead of marking.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		Intent mark = s.fromMain(R.id.marker_point);
		int number = TeltelioConfig.getInstance().getPontName();
		ActivityController<Activity> marker = s.open(mark);
		Intent ask = s.next(DlgOperationTip.class);
		assertEquals(3, ask.getIntExtra(DlgOperationTip.BTNTYPE, 0));
		s.press(marker, ask, R.id.cancel);
		assertTrue(marker.get().isFinishing());
		// Cancel finishes the marker without using up a waypoint number.
		assertEquals(number, TeltelioConfig.getInstance().getPontName());

		// The same mark intent is opened a second time to take the other answer.
		marker = s.open(mark);
		ask = s.next(DlgOperationTip.class);
		s.press(marker, ask, R.id.make_certain);
		Intent edit = s.next(EditWaypoint.class);
		Cursor c = waypoint("_id = " + edit.getLongExtra("id", -1));
		// Accepting stores the waypoint under the number that cancel left unused.
		assertEquals(String.format("%04d", number), c.getString(c.getColumnIndexOrThrow("name")));
		c.close();
	}

	/** Import and export refuse an empty choice; a file without waypoints is named and nothing is stored. */
	@Test
	public void importAndExportRefusals() throws IOException {
		// The file holds a track but no wpt element.
		write(new File(TeltelioConfig.PATH_GOU + "/import/Waypoint", "w5empty.gpx"), "<gpx><trk><name>x</name></trk></gpx>");
		// Opens the importer directly with the folder path, skipping the manage screen and its
		// confirmation.
		Intent imp = new Intent(s.host.app, ImportWayPointActivity.class).putExtra("waypoint_import_path", TeltelioConfig.PATH_GOU + "/import/Waypoint");
		ActivityController<Activity> importer = s.open(imp);
		// Pressing OK with no file chosen only shows a toast.
		s.click(importer.get(), R.id.ivOK);
		assertEquals(s.str(R.string.waypoint_import_choose_change_data), ShadowToast.getTextOfLatestToast());
		ListView files = ((ListActivity) importer.get()).getListView();
		s.pick(files, s.find(files, "w5empty.gpx"));
		s.click(importer.get(), R.id.ivOK);
		s.press(importer, s.next(ChooseTrackSourceActivity.class), R.id.trGou);
		// The toast names the file that had no waypoints, and the importer stays open for another
		// choice.
		assertEquals(String.format(s.str(R.string.waypoint_import_no_waypoint), "w5empty.gpx"), ShadowToast.getTextOfLatestToast());
		assertFalse(importer.get().isFinishing());

		addWaypoint("W5 Dock", 11645000, 3995000);
		ActivityController<Activity> manage = s.open(s.fromMain(R.id.manager_point));
		s.click(manage.get(), R.id.ivExport);
		ActivityController<Activity> export = s.open(s.next(ExportWayPointActivity.class));
		// Export with nothing chosen is refused. Check-all then chooses every row.
		s.click(export.get(), R.id.ivOK);
		assertEquals(s.str(R.string.waypoint_export_choose_change_data), ShadowToast.getTextOfLatestToast());
		s.click(export.get(), R.id.ivCheckAll);
		s.click(export.get(), R.id.ivOK);
		// An empty name makes the export pick its own name, which is checked by pattern below.
		s.answer(export, s.next(InputNameActivity.class), Activity.RESULT_OK, new Intent().putExtra("input", ""));
		String prefix = s.str(R.string.go_waypointlist) + "_";
		boolean named = false;
		// Scans every exported file for the go_waypointlist prefix, an underscore, 14 digits and
		// .gpx. list() returns null if the folder is missing.
		for (String f : new File(TeltelioConfig.PATH_GOU + "/export/Waypoint").list()) {
			named |= f.startsWith(prefix) && f.substring(prefix.length()).matches("\\d{14}\\.gpx");
		}
		assertTrue(named);
	}

	/**
	 * x is stored as longitude and y as latitude, both already in stored units of degrees times
	 * 100000. Height is 0 and the time is now.
	 */
	private void addWaypoint(String name, long x, long y) {
		ContentValues v = new ContentValues();
		v.put("name", name);
		v.put("longitude", x);
		v.put("latitude", y);
		v.put("height", 0f);
		v.put("datetime", System.currentTimeMillis());
		s.host.app.getContentResolver().insert(TeltelioStore.WaypointColumns.CONTENT_URI, v);
	}

	private Cursor waypoint(String where) {
		Cursor c = s.host.app.getContentResolver().query(TeltelioStore.WaypointColumns.CONTENT_URI, null, where, null, null);
		// Asserts that at least one row matches and leaves the cursor on the first one. The caller
		// closes it.
		assertTrue(where, c.moveToFirst());
		return c;
	}

	/**
	 * Creates missing parent folders and replaces any existing file with the text.
	 */
	static void write(File f, String text) throws IOException {
		f.getParentFile().mkdirs();
		FileWriter w = new FileWriter(f);
		w.write(text);
		w.close();
	}
}
