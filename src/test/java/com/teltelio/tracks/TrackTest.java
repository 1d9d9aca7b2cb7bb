package com.teltelio.tracks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.widget.ListView;

import com.teltelio.android.map.NavigateMapService;
import com.teltelio.android.map.R;
import com.teltelio.host.ProgramHost;
import com.teltelio.point.Steps;
import com.teltelio.settings.configs.TeltelioConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;

@RunWith(RobolectricTestRunner.class)
public class TrackTest {
	@Test
	public void explore() throws Exception {
		Steps s = new Steps();
		Intent tm = s.fromMain(R.id.tib_track);
		File dir = new File(TeltelioConfig.PATH_GOU + "/import/Track");
		dir.mkdirs();
		FileWriter w = new FileWriter(new File(dir, "walk.gpx"));
		w.write("<gpx><trk><name>Walk</name><trkseg><trkpt lat=\"39.90000\" lon=\"116.40000\"/><trkpt lat=\"39.91000\" lon=\"116.41000\"/><trkpt lat=\"39.92000\" lon=\"116.42000\"/></trkseg></trk></gpx>");
		w.close();
		ActivityController<Activity> main = s.open(tm);
		System.out.println(ProgramHost.describe(main.get()));
		s.click(main.get(), R.id.ivImport);
		Intent dlg = s.next(2000);
		s.answer(main, dlg, Activity.RESULT_OK, null);
		Intent imp = s.next(ImportTrackListActivity.class);
		System.out.println(imp.getExtras());
		ActivityController<Activity> im = s.open(imp);
		System.out.println(ProgramHost.describe(im.get()));
		s.pick(((ListActivity) im.get()).getListView(), 0);
		s.click(im.get(), R.id.ivOK);
		Intent ch = s.next(ChooseTrackSourceActivity.class);
		s.answer(im, ch, Activity.RESULT_OK, new Intent().putExtra("data_source_type", 1));
		System.out.println("toast " + ShadowToast.getTextOfLatestToast() + " " + im.get().isFinishing());
		main.pause().resume();
		System.out.println(ProgramHost.describe(main.get()));
		ListView lv = ((ListActivity) main.get()).getListView();
		s.pick(lv, 1);
		Intent set = s.next(TrackSettingActivity.class);
		System.out.println(set.getExtras());
		ActivityController<Activity> ts = s.open(set);
		System.out.println(ProgramHost.describe(ts.get()));
		s.click(ts.get(), R.id.track_setting_show_track);
		Intent sl = s.next(2000);
		System.out.println(sl.getComponent() + " " + sl.getExtras());
		s.answer(ts, sl, Activity.RESULT_OK, new Intent().putExtra("setting_result", sl.getStringArrayListExtra("setting_detail").get(1)).putExtra("setting_ret_idx", 1));
		System.out.println(ProgramHost.describe(ts.get()));
		s.click(ts.get(), R.id.track_setting_change_name);
		Intent in = s.next(2000);
		System.out.println(in.getComponent() + " " + in.getExtras());
		s.answer(ts, in, Activity.RESULT_OK, new Intent().putExtra("title_name_new", "Hike"));
		System.out.println("toast " + ShadowToast.getTextOfLatestToast());
		s.click(ts.get(), R.id.track_setting_track_reverse);
		Intent rv = s.next(2000);
		s.answer(ts, rv, Activity.RESULT_OK, null);
		System.out.println("toast " + ShadowToast.getTextOfLatestToast() + " fin " + ts.get().isFinishing());
		s.answer(main, set, Activity.RESULT_CANCELED, null);
		System.out.println(ProgramHost.describe(main.get()));

		// export
		s.click(main.get(), R.id.ivExport);
		Intent ex = s.next(ExportTrackListActivity.class);
		System.out.println(ex.getExtras());
		ActivityController<Activity> exa = s.open(ex);
		System.out.println(ProgramHost.describe(exa.get()));
		s.pick(((ListActivity) exa.get()).getListView(), 0);
		s.click(exa.get(), R.id.ivOK);
		System.out.println("toast " + ShadowToast.getTextOfLatestToast() + " " + java.util.Arrays.toString(new File(TeltelioConfig.PATH_GOU + "/export/Track").list()));

		// view + navigate
		s.pick(lv, 1);
		set = s.next(TrackSettingActivity.class);
		ts = s.open(set);
		s.click(ts.get(), R.id.track_setting_map);
		Intent map = s.next(2000);
		System.out.println(map.getComponent() + " " + map.getExtras());
		ActivityController<Activity> em = s.open(map);
		System.out.println(ProgramHost.describe(em.get()));
		s.click(em.get(), R.id.btnNavigate);
		Intent nav = s.next(2000);
		System.out.println(nav.getComponent() + " " + nav.getExtras());

		// temp track via replay
		NavigateMapService svc = Robolectric.buildService(NavigateMapService.class).get();
		File nmea = new File(TeltelioConfig.PATH_GOU, "walk.nmea");
		FileWriter nw = new FileWriter(nmea);
		for (int i = 0; i < 5; i++) nw.write("$GPRMC,0800" + (10 + i) + ".00,A,3954.00" + i + ",N,11624.00" + i + ",E,10.0,90.0,150324,,,A*00\n");
		nw.close();
		new com.teltelio.android.test.GpsReadDataThread(svc).startWorker(nmea.getPath());
		s.host.settle(1500);
		ActivityController<Activity> tl = s.open(new Intent(s.host.app, TrackTempListActivity.class));
		System.out.println(ProgramHost.describe(tl.get()));
		s.pick(((ListActivity) tl.get()).getListView(), 0);
		System.out.println(s.next(2000).getExtras());
		s.click(tl.get(), R.id.ivUp);
		Intent tip = s.next(2000);
		System.out.println(tip.getExtras() + " fin " + tl.get().isFinishing());
		main.pause().resume();
		System.out.println(ProgramHost.describe(main.get()));
	}
}
