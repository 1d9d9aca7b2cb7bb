package com.teltelio.routes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ListView;

import com.teltelio.android.map.R;
import com.teltelio.android.provider.TeltelioStore;
import com.teltelio.android.tools.TeltelioPublic;
import com.teltelio.gowhere.GowhereActivity;
import com.teltelio.host.ProgramHost;
import com.teltelio.point.ManageWaypoint;
import com.teltelio.point.Steps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RouteTest {
	@Test
	public void explore() throws Exception {
		Steps s = new Steps();
		String[] names = { "Gate", "Tower", "Lake" };
		for (int i = 0; i < names.length; i++) {
			ContentValues v = new ContentValues();
			v.put("name", names[i]); v.put("longitude", 11640000L + i * 10000); v.put("latitude", 3990000L); v.put("height", 0f); v.put("datetime", 10L - i);
			s.host.app.getContentResolver().insert(TeltelioStore.WaypointColumns.CONTENT_URI, v);
		}
		Intent rl = s.fromMain(R.id.tib_routes);
		ActivityController<Activity> list = s.open(rl);
		System.out.println(ProgramHost.describe(list.get()));
		s.click(list.get(), R.id.ivNew);
		Intent ne = s.next(RouteEditListActivity.class);
		ActivityController<Activity> ed = s.open(ne);
		System.out.println(ProgramHost.describe(ed.get()));
		for (int k = 0; k < 3; k++) {
			s.click(ed.get(), R.id.iv_right_add);
			Intent gw = s.next(GowhereActivity.class);
			System.out.println(gw.getExtras());
			ed.pause().stop();
			ActivityController<Activity> g = s.open(gw);
			s.click(g.get(), R.id.trWayPointList);
			Intent mw = s.next(ManageWaypoint.class);
			ActivityController<Activity> m = s.open(mw);
			s.host.settle(300);
			s.pick(((ListActivity) m.get()).getListView(), k);
			System.out.println("g fin " + g.get().isFinishing() + " m fin " + m.get().isFinishing());
			ed.restart().resume();
			s.idle();
			System.out.println(ProgramHost.describe(ed.get()));
		}
		ListView lv = ((ListActivity) ed.get()).getListView();
		System.out.println("child count " + lv.getChildCount() + " w " + lv.getWidth() + " h " + lv.getHeight());
		// drag row 2 to row 0
		android.view.View r2 = lv.getChildAt(2), r0 = lv.getChildAt(0);
		float x = lv.getWidth() - 5, y2 = r2.getTop() + r2.getHeight() / 2f, y0 = r0.getTop() + r0.getHeight() / 2f;
		touch(lv, MotionEvent.ACTION_DOWN, x, y2);
		touch(lv, MotionEvent.ACTION_MOVE, x, y0);
		touch(lv, MotionEvent.ACTION_UP, x, y0);
		s.idle();
		System.out.println(ProgramHost.describe(ed.get()));
		s.click(ed.get(), R.id.ivOK);
		Intent tip = s.next(2000);
		System.out.println(tip.getExtras() + " fin " + ed.get().isFinishing());
		s.answer(list, ne, Activity.RESULT_OK, null);
		System.out.println(ProgramHost.describe(list.get()));
		ListView rlv = ((ListActivity) list.get()).getListView();
		s.pick(rlv, rlv.getAdapter().getCount() - 1);
		Intent det = s.next(RoutesDetailsActivity.class);
		ActivityController<Activity> d = s.open(det);
		System.out.println(ProgramHost.describe(d.get()));
		s.click(d.get(), R.id.ivEdit);
		Intent em = s.next(RoutesEditMenuActivity.class);
		ActivityController<Activity> e = s.open(em);
		s.click(e.get(), R.id.trUpdateName);
		Intent in = s.next(2000);
		System.out.println(in.getExtras());
		s.answer(e, in, Activity.RESULT_OK, new Intent().putExtra("title_name_new", "Sunday"));
		System.out.println("toast " + ShadowToast.getTextOfLatestToast());
		d.pause().stop().restart().resume();
		System.out.println(ProgramHost.describe(d.get()));
		s.click(d.get(), R.id.ivExploreMap);
		System.out.println(s.next(2000).getExtras());
		s.click(d.get(), R.id.btnNavigate);
		Intent sel = s.next(RoutesSelectListActivity.class);
		ActivityController<Activity> sl = s.open(sel);
		System.out.println(ProgramHost.describe(sl.get()));
		s.pick(((ListActivity) sl.get()).getListView(), 1);
		Intent nav = s.next(2000);
		TeltelioPublic app = (TeltelioPublic) s.host.app;
		System.out.println(nav.getComponent() + " " + app.GetNaviRouteID() + " " + app.GetNaviRouteItemID() + " fin " + sl.get().isFinishing() + d.get().isFinishing());
	}

	private static void touch(ListView lv, int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		MotionEvent ev = MotionEvent.obtain(t, t, action, x, y, 0);
		lv.dispatchTouchEvent(ev);
		ev.recycle();
	}
}
