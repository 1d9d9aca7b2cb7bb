/*
 * Exercises the track screens end to end through Steps, which opens screens, picks up the intent
 * each click starts, and answers it with a result. Tracks come from two sources. GPX files are
 * written to Gou/import/Track and imported through the file list and source chooser. A temporary
 * track is recorded by replaying NMEA sentences through GpsReadDataThread into NavigateMapService.
 * Tests read rows by building views from the list adapter and check toasts, tips and intent
 * extras. Tests that count recorded fixes drop the temporary track first, so fixes left by earlier
 * steps do not count.
 */
package com.teltelio.tracks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.ToggleButton;

import com.teltelio.android.map.ExploreMapActivity;
import com.teltelio.host.ProgramHost;
import com.teltelio.android.map.NaviRig;
import com.teltelio.android.map.NavigateMapActivity;
import com.teltelio.android.map.NavigateMapService;
import com.teltelio.android.map.R;
import com.teltelio.android.test.GpsReadDataThread;
import com.teltelio.gowhere.ClearRecordActivity;
import com.teltelio.gowhere.DlgOperationTip;
import com.teltelio.gowhere.InputNameActivity;
import com.teltelio.gowhere.NavigateStopActivity;
import com.teltelio.point.Steps;
import com.teltelio.settings.SettingListActivity;
import com.teltelio.settings.SettingTrackActivity;
import com.teltelio.settings.configs.TeltelioConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class TrackTest {
	/**
	 * JUnit makes a new test object for every test, so each test gets its own Steps.
	 */
	private final Steps s = new Steps();

	/** Show or hide, rename, reverse, view on the map, delete one and delete all. */
	@Test
	public void manageRecordedTracks() throws IOException {
		// Opens the screen started by the main screen's track button.
		ActivityController<Activity> main = s.open(s.fromMain(R.id.tib_track));
		importTrack(main, "t1ride.gpx", "T1 Ride");
		ActivityController<Activity> set = openTrack(main, "T1 Ride");
		assertEquals(s.str(R.string.navi_state), ProgramHost.text(set.get(), R.id.track_setting_show_track_state));
		s.click(set.get(), R.id.track_setting_show_track);
		Intent show = s.next(SettingListActivity.class);
		// The second of the offered show-state choices is taken as hide; its index, 1, is returned
		// with it.
		String hide = show.getStringArrayListExtra("setting_detail").get(1);
		s.answer(set, show, Activity.RESULT_OK, new Intent().putExtra("setting_result", hide).putExtra("setting_ret_idx", 1));
		// Reopening the track's settings shows the choice was stored, not only displayed.
		assertEquals(hide, ProgramHost.text(openTrack(main, "T1 Ride").get(), R.id.track_setting_show_track_state));

		s.click(set.get(), R.id.track_setting_change_name);
		Intent input = s.next(InputNameActivity.class);
		assertEquals("T1 Ride", input.getStringExtra("track_edit_name_mark"));
		s.answer(set, input, Activity.RESULT_OK, new Intent().putExtra("title_name_new", "T1 Loop"));
		assertEquals(s.str(R.string.filename_rework_success), ShadowToast.getTextOfLatestToast());
		s.click(set.get(), R.id.track_setting_track_reverse);
		// Reversing asks for confirmation; after the yes, the settings screen finishes.
		s.press(set, s.next(ClearRecordActivity.class), R.id.btnYes);
		assertEquals(s.str(R.string.track_setting_reserve_success), ShadowToast.getTextOfLatestToast());
		assertTrue(set.get().isFinishing());
		s.back(main);
		ListView list = ((ListActivity) main.get()).getListView();
		// find gives a row position; above zero means past row 0, which holds the temporary track.
		assertTrue(s.find(list, "!T1 Loop") > 0);

		set = openTrack(main, "T1 Loop");
		s.click(set.get(), R.id.track_setting_map);
		Intent map = s.next(ExploreMapActivity.class);
		assertTrue(map.getBooleanExtra("TrackParaShow", false));
		// The map receives the track's list position less one, because row 0 is the temporary
		// track; a track at row 3 goes as id 2.
		assertEquals(s.find(list, "T1 Loop") - 1, map.getIntExtra("TrackParaId", -1));
		s.click(set.get(), R.id.track_setting_track_delete);
		s.press(set, s.next(ClearRecordActivity.class), R.id.btnYes);
		assertTrue(set.get().isFinishing());
		s.back(main);
		assertTrue(s.gone(list, "T1 Loop"));
		assertTrue(s.find(list, "!T1 Loop") > 0);

		// Delete-all also asks for confirmation before clearing the list.
		s.click(main.get(), R.id.ivDelete);
		s.press(main, s.next(ClearRecordActivity.class), R.id.btnYes);
		// Only the temporary-track row is left.
		assertEquals(1, list.getAdapter().getCount());
		assertEquals(s.str(R.string.track_temp), rowText(list, 0));
	}

	/** The recorded temporary track is viewed, saved as a track, and a new one dropped. */
	@Test
	public void viewSaveOrDropTemporaryTrack() throws IOException {
		ActivityController<Activity> main = s.open(s.fromMain(R.id.tib_track));
		// Records five fixes into the temporary track; row 0 of the track list opens its own list.
		drive(5);
		s.pick(((ListActivity) main.get()).getListView(), 0);
		Intent temp = s.next(TrackTempListActivity.class);
		ActivityController<Activity> tl = s.open(temp);
		ListView rows = ((ListActivity) tl.get()).getListView();
		// Row 0 of the temporary list is the all row; row 1's text is kept to find the saved track
		// later.
		assertEquals(s.str(R.string.all_track_temp), rowText(rows, 0));
		String first = rowText(rows, 1);
		s.pick(rows, 0);
		Intent map = s.next(ExploreMapActivity.class);
		assertTrue(map.getBooleanExtra("TempTrackParaShow", false));
		// The all row goes to the map as id -1.
		assertEquals(-1, map.getIntExtra("TempTrackParaId", 0));
		s.back(tl);

		// The up button saves the temporary track and closes its list.
		s.click(tl.get(), R.id.ivUp);
		assertEquals(s.str(R.string.track_setting_save_success), s.tip());
		assertTrue(tl.get().isFinishing());
		// Delivers the finished list's return to the main screen so its list shows the saved
		// track.
		s.done(main, temp, tl.get());
		assertTrue(s.find(((ListActivity) main.get()).getListView(), first) > 0);

		// A new recording is made after the save, so there is something to delete.
		drive(5);
		tl = s.open(temp);
		s.click(tl.get(), R.id.ivDelete);
		s.press(tl, s.next(ClearRecordActivity.class), R.id.btnYes);
		assertTrue(tl.get().isFinishing());
		tl = s.open(temp);
		// Reopened after the delete, the list shows only its no-data prompt.
		assertEquals(s.str(R.string.track_setting_no_data), ProgramHost.text(tl.get(), R.id.tvPrompt));
	}

	/** A saved track is shown on the map and navigated along: the service starts the track navigation. */
	@Test
	public void navigateAlongTrack() throws IOException {
		ActivityController<Activity> main = s.open(s.fromMain(R.id.tib_track));
		importTrack(main, "t3path.gpx", "T3 Path");
		ActivityController<Activity> set = openTrack(main, "T3 Path");
		// The id is read now, because opening navigation finishes the main screen.
		int id = s.find(((ListActivity) main.get()).getListView(), "T3 Path") - 1;
		s.click(set.get(), R.id.track_setting_map);
		ActivityController<Activity> map = s.open(s.next(ExploreMapActivity.class));
		assertEquals(View.VISIBLE, map.get().findViewById(R.id.btnNavigate).getVisibility());
		s.click(map.get(), R.id.btnNavigate);
		Intent navi = s.next(NavigateMapActivity.class);
		assertTrue(navi.getBooleanExtra("is_track_navi", false));
		assertFalse(navi.getBooleanExtra("TempTrackParaShow", true));
		assertEquals(id, navi.getIntExtra("TrackParaId", -1));
		// The chosen track id is also stored in the shared config.
		assertEquals(id, TeltelioConfig.getInstance().getTrackID());
		assertTrue(main.get().isFinishing());

		// Closed in the finally block, so a failed assertion still closes the rig.
		NaviRig rig = new NaviRig(false);
		try {
			// the navigation screen has the service navigate along the track, from Wangjing about 10 km away
			rig.place(11647500, 3995840);
			NavigateMapActivity nav = rig.start(navi);
			assertTrue(rig.service.get().isNaviing());
			assertTrue(TeltelioConfig.getInstance().getTrackNavigateState());
			assertEquals("km", ProgramHost.text(nav, R.id.tvTurnUnit));
			// Navigation stops through the stop screen's row; 300 ms of pumping lets the service
			// act before it is checked.
			NaviRig.press(rig.start(new Intent(rig.host.app, NavigateStopActivity.class)), R.id.trStopNavigate);
			rig.pump(300);
			assertFalse(rig.service.get().isNaviing());
		} finally {
			rig.close();
		}
	}

	/** GPX tracks are imported once and exported once; a repeat is refused by name. */
	@Test
	public void importAndExportGpxTracks() throws IOException {
		ActivityController<Activity> main = s.open(s.fromMain(R.id.tib_track));
		ActivityController<Activity> importer = importTrack(main, "t4walk.gpx", "T4 Walk");
		assertEquals(s.str(R.string.track_import_success), ShadowToast.getTextOfLatestToast());
		assertTrue(importer.get().isFinishing());
		// A second import of the same file is refused with a toast naming the file, and the
		// importer stays open.
		importer = importTrack(main, "t4walk.gpx", "T4 Walk");
		assertEquals(String.format(s.str(R.string.track_import_repeat_import), "t4walk.gpx"), ShadowToast.getTextOfLatestToast());
		assertFalse(importer.get().isFinishing());

		s.click(main.get(), R.id.ivExport);
		Intent exp = s.next(ExportTrackListActivity.class);
		// Exports go to Gou/export/Track/, passed to the export list as its path.
		assertEquals(TeltelioConfig.PATH_GOU + "/export/Track/", exp.getStringExtra("track_export_path"));
		ActivityController<Activity> export = s.open(exp);
		ListView list = ((ListActivity) export.get()).getListView();
		s.pick(list, s.find(list, "T4 Walk"));
		s.click(export.get(), R.id.ivOK);
		assertEquals(s.str(R.string.track_export_success), ShadowToast.getTextOfLatestToast());
		// The exported file takes the track name plus _export.gpx; its points keep their order and
		// five decimals, one per line.
		String gpx = new String(Files.readAllBytes(new File(TeltelioConfig.PATH_GOU + "/export/Track/T4 Walk_export.gpx").toPath()), "UTF-8");
		assertTrue(gpx, gpx.contains("<trkpt lat=\"39.90000\" lon=\"116.40000\"/>\n<trkpt lat=\"39.91000\" lon=\"116.41000\"/>"));

		// Exporting the same track again is refused with a toast naming the track.
		export = s.open(exp);
		list = ((ListActivity) export.get()).getListView();
		s.pick(list, s.find(list, "T4 Walk"));
		s.click(export.get(), R.id.ivOK);
		assertEquals(String.format(s.str(R.string.track_export_repeat_export), "T4 Walk"), ShadowToast.getTextOfLatestToast());
	}

	/** The screen turning while the source is chosen keeps the checks, so the checked file is imported. */
	@Test
	public void importKeepsChecksWhenScreenTurns() throws IOException {
		ActivityController<Activity> main = s.open(s.fromMain(R.id.tib_track));
		// With turn set, the importer is recreated while the source chooser is still pending, and
		// the chooser's answer then goes to the new instance.
		importTrack(main, "t4turn.gpx", "T4 Turn", true);
		ListView tracks = ((ListActivity) main.get()).getListView();
		assertTrue(s.find(tracks, "T4 Turn") >= 0);
	}

	/** Recording on/off (nothing is recorded while off), the recording mode, and the defaults. */
	@Test
	public void trackRecordingSettings() throws IOException {
		ActivityController<Activity> settings = s.open(s.fromMain(R.id.tib_settings));
		s.click(settings.get(), R.id.setting_main_list_track);
		ActivityController<Activity> track = s.open(s.next(SettingTrackActivity.class));
		// Restoring defaults first gives a known starting state, recording on and self-motion
		// mode, whatever earlier tests set.
		s.click(track.get(), R.id.setting_set_default);
		s.press(track, s.next(ClearRecordActivity.class), R.id.btnYes);
		ToggleButton onOff = (ToggleButton) track.get().findViewById(R.id.tbTrackRecordOnOff);
		assertTrue(onOff.isChecked());
		assertEquals(s.str(R.string.self_motion), ProgramHost.text(track.get(), R.id.setting_track_main_mode_content));

		s.click(track.get(), R.id.setting_track_main_mode);
		Intent mode = s.next(SettingListActivity.class);
		String time = s.str(R.string.setting_track_mode_time);
		assertTrue(mode.getStringArrayListExtra("setting_detail").contains(time));
		// The time mode is returned with its index in the offered list, 2.
		s.answer(track, mode, Activity.RESULT_OK, new Intent().putExtra("setting_result", time).putExtra("setting_ret_idx", 2));
		// A newly opened settings screen shows the stored mode, not a value left in the old
		// screen.
		assertEquals(time, ProgramHost.text(s.open(new Intent(s.host.app, SettingTrackActivity.class)).get(), R.id.setting_track_main_mode_content));

		// The temporary track is dropped first, so only fixes driven while recording is off could
		// fill it.
		dropTemporaryTrack();
		s.click(track.get(), R.id.tbTrackRecordOnOff);
		assertFalse(onOff.isChecked());
		drive(5);
		ActivityController<Activity> temp = s.open(new Intent(s.host.app, TrackTempListActivity.class));
		// A visible prompt means the list has nothing recorded.
		assertEquals(View.VISIBLE, temp.get().findViewById(R.id.tvPrompt).getVisibility());

		s.click(track.get(), R.id.setting_set_default);
		s.press(track, s.next(ClearRecordActivity.class), R.id.btnYes);
		assertTrue(onOff.isChecked());
		drive(5);
		temp = s.open(new Intent(s.host.app, TrackTempListActivity.class));
		// More than one row means the all row plus at least one recording.
		assertTrue(((ListActivity) temp.get()).getListView().getAdapter().getCount() > 1);
	}

	/** Navigating the temporary track needs two points: with one recorded a tip shows, with more it starts. */
	@Test
	public void temporaryTrackNeedsTwoPointsToNavigate() throws IOException {
		ActivityController<Activity> main = s.open(s.fromMain(R.id.tib_track));
		// Dropping first leaves exactly one recorded fix after drive(1).
		dropTemporaryTrack();
		drive(1);
		ActivityController<Activity> map = s.open(temporaryTrackMap(main));
		s.click(map.get(), R.id.btnNavigate);
		// One fix is too few to navigate, so a tip shows instead of the navigation screen.
		assertEquals(s.str(R.string.track_navi_waypoint_too_little), s.tip());

		// Five more fixes are added to the temporary track, now enough to start.
		drive(5);
		map = s.open(temporaryTrackMap(main));
		s.click(map.get(), R.id.btnNavigate);
		Intent navi = s.next(NavigateMapActivity.class);
		assertTrue(navi.getBooleanExtra("is_track_navi", false));
		assertTrue(navi.getBooleanExtra("TempTrackParaShow", false));
	}

	/** A replayed fix is recorded at its place in degrees and on its day: the exported temporary track tells both. */
	@Test
	public void replayedFixesAreRecordedWhereAndWhenTaken() throws IOException {
		ActivityController<Activity> main = s.open(s.fromMain(R.id.tib_track));
		dropTemporaryTrack();
		// Two fixes: the first is taken at 080010 at latitude 3958.50, which is 39 + 58.50/60 =
		// 39.975 degrees, and longitude 11629.96, which is 116 + 29.96/60 = 116.49933 degrees.
		drive(2);
		s.click(main.get(), R.id.ivExport);
		ActivityController<Activity> export = s.open(s.next(ExportTrackListActivity.class));
		ListView list = ((ListActivity) export.get()).getListView();
		s.pick(list, s.find(list, s.str(R.string.all_track_temp)));
		s.click(export.get(), R.id.ivOK);
		assertEquals(s.str(R.string.track_export_success), ShadowToast.getTextOfLatestToast());
		// The export file name is built from the first fix's day and its time, 080010.
		String gpx = new String(Files.readAllBytes(new File(TeltelioConfig.PATH_GOU + "/export/Track/20240315-080010_export.gpx").toPath()), "UTF-8");
		assertTrue(gpx, gpx.contains("<trkpt lat=\"39.97500\" lon=\"116.49933\"/>"));
	}

	/** A replay that starts with a GGA sentence from before the fix (no position, HDOP or altitude) records the fixes after it. */
	@Test
	public void replayGoesOnPastASentenceWithoutFix() throws IOException {
		s.open(s.fromMain(R.id.tib_track));
		dropTemporaryTrack();
		// The sentence has no position, HDOP or altitude; the five fixes after it must still be
		// recorded.
		drive(5, "$GPGGA,080005.00,,,,,0,00,,,M,,M,,*66\n");
		ActivityController<Activity> temp = s.open(new Intent(s.host.app, TrackTempListActivity.class));
		assertTrue(((ListActivity) temp.get()).getListView().getAdapter().getCount() > 1);
	}

	/** From the track list: the temporary track's list, then its "all" row on the map. */
	private Intent temporaryTrackMap(ActivityController<Activity> main) {
		// Row 0 of the track list opens the temporary list, whose row 0 is its all row.
		s.pick(((ListActivity) main.get()).getListView(), 0);
		ActivityController<Activity> temp = s.open(s.next(TrackTempListActivity.class));
		s.pick(((ListActivity) temp.get()).getListView(), 0);
		return s.next(ExploreMapActivity.class);
	}

	/** Imports one GPX file (a track of the given name) from Gou/import/Track, from the plain-GPS source. */
	private ActivityController<Activity> importTrack(ActivityController<Activity> main, String file, String name) throws IOException {
		return importTrack(main, file, name, false);
	}

	/** As above; with turn, the screen turns (and is made anew) while the source chooser is open. */
	private ActivityController<Activity> importTrack(ActivityController<Activity> main, String file, String name, boolean turn) throws IOException {
		// The file is rewritten on every call, so a repeat import finds the same three points.
		File f = new File(TeltelioConfig.PATH_GOU + "/import/Track", file);
		f.getParentFile().mkdirs();
		FileWriter w = new FileWriter(f);
		w.write("<gpx><trk><name>" + name + "</name><trkseg><trkpt lat=\"39.90000\" lon=\"116.40000\"/>"
				+ "<trkpt lat=\"39.91000\" lon=\"116.41000\"/><trkpt lat=\"39.92000\" lon=\"116.42000\"/></trkseg></trk></gpx>");
		w.close();
		s.click(main.get(), R.id.ivImport);
		// The import asks first through an operation tip, confirmed with its make_certain button.
		s.press(main, s.next(DlgOperationTip.class), R.id.make_certain);
		Intent imp = s.next(ImportTrackListActivity.class);
		// The importer is given the directory the file was written to.
		assertEquals(f.getParent(), imp.getStringExtra("track_import_path"));
		ActivityController<Activity> importer = s.open(imp);
		ListView files = ((ListActivity) importer.get()).getListView();
		s.pick(files, s.find(files, file));
		s.click(importer.get(), R.id.ivOK);
		// OK opens the source chooser; its trGou answer is delivered to the importer.
		Intent source = s.next(ChooseTrackSourceActivity.class);
		if (turn) {
			importer.recreate();
		}
		s.press(importer, source, R.id.trGou);
		// Returning to the main screen refreshes its list with the imported track.
		s.back(main);
		// The importer is returned so callers can check whether it finished.
		return importer;
	}

	/** Picks the track of the given name in the track list and opens its settings. */
	private ActivityController<Activity> openTrack(ActivityController<Activity> main, String name) {
		ListView list = ((ListActivity) main.get()).getListView();
		s.pick(list, s.find(list, name));
		Intent set = s.next(TrackSettingActivity.class);
		// The settings screen receives the track's name.
		assertEquals(name, set.getStringExtra("TrackParaName"));
		return s.open(set);
	}

	/** Drops the temporary track from its list, if there is one. */
	private void dropTemporaryTrack() {
		ActivityController<Activity> tl = s.open(new Intent(s.host.app, TrackTempListActivity.class));
		// The delete button shows only when a temporary track exists; otherwise nothing is
		// pressed.
		if (tl.get().findViewById(R.id.ivDelete).getVisibility() == View.VISIBLE) {
			s.click(tl.get(), R.id.ivDelete);
			s.press(tl, s.next(ClearRecordActivity.class), R.id.btnYes);
		}
	}

	/**
	 * A short drive near the map centre, fed to the navigation service as GPS fixes (10 s and about
	 * 55 m apart) through the program's NMEA replay, which takes 200 ms a fix.
	 */
	private void drive(int fixes) throws IOException {
		drive(fixes, "");
	}

	/** The same drive, with the given sentences ahead of its fixes. */
	private void drive(int fixes, String first) throws IOException {
		// One file, overwritten by each drive, feeds the replay.
		File nmea = new File(TeltelioConfig.PATH_GOU, "drive.nmea");
		FileWriter w = new FileWriter(nmea);
		w.write(first);
		for (int i = 0; i < fixes; i++) {
			// Fix i is taken at 0800(i+1)0 and 0.03 minutes of latitude further north: i=0 gives
			// 080010.00 at 3958.50, i=4 gives 080050.00 at 3958.62. Locale.US keeps a dot as the
			// decimal point whatever the default locale.
			w.write(String.format(Locale.US, "$GPRMC,0800%d0.00,A,%.2f,N,11629.96,E,10.0,0.0,150324,,,A*00\n", i + 1, 3958.50 + i * 0.03));
		}
		w.close();
		NavigateMapService service = Robolectric.buildService(NavigateMapService.class).get();
		new GpsReadDataThread(service).startWorker(nmea.getPath());
		// Each fix takes 200 ms in the replay, plus 2000 ms to spare: five fixes wait 3000 ms.
		s.host.settle(fixes * 200 + 2000);
	}

	private static String rowText(ListView list, int i) {
		// Builds a fresh row view from the adapter, so the text is read even for rows not
		// currently on screen.
		return ((android.widget.TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.line1)).getText().toString();
	}
}
