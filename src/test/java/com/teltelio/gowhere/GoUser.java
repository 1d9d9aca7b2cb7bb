package com.teltelio.gowhere;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.teltelio.android.map.ExploreMapView;
import com.teltelio.android.map.R;
import com.teltelio.android.map.TeltelioMap;
import com.teltelio.android.parcel.POIParcel;
import com.teltelio.host.ProgramHost;
import com.teltelio.settings.configs.HomeConfig;
import com.teltelio.settings.configs.TeltelioConfig;
import com.teltelio.android.provider.TeltelioDBManager;
import com.teltelio.settings.configs.TeltelioHwnd;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** A user of the program in the place-search tests: starts the main screen, presses views, follows started screens. */
public class GoUser {
	public final ProgramHost host = new ProgramHost();
	public Activity main;
	private final Map<Activity, ActivityController<? extends Activity>> mScreens =
			new HashMap<Activity, ActivityController<? extends Activity>>();

	public GoUser() {
		// A fresh process and install: no province or city list screen open, settings at their defaults.
		TeltelioHwnd.setProvWnd(true);
		TeltelioHwnd.setCityWnd(true);
		freshSettings();
	}

	/** The config singletons keep their preferences for the whole test run: empty them and reload the defaults. */
	private void freshSettings() {
		TeltelioConfig.initPreferences(host.app);
		TeltelioConfig.getInstance().getEditor().clear().commit();
		TeltelioConfig.initPreferences(host.app);
		HomeConfig.initPreferences(host.app);
		HomeConfig.getInstance().getEditor().clear().commit();
		HomeConfig.initPreferences(host.app);
	}

	/** Leaves the settings and tables as a fresh install has them. */
	public void cleanUp() {
		freshSettings();
		TeltelioDBManager.deleteFavoriteAll(host.app);
		TeltelioDBManager.deleteHistoryAll(host.app);
	}

	/** Starts the screen the intent names, as ProgramHost.start does, keeping it so it can be destroyed. */
	public Activity start(Intent intent) {
		try {
			Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent).setup();
			mScreens.put(c.get(), c);
			host.settle(500);
			return c.get();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The main screen, started behind the licence check as the tests may. */
	public Activity startMain() {
		main = start(new Intent(host.app, TeltelioMap.class));
		return main;
	}

	/** Brings the started screen back to the front with a new intent (singleTop, CLEAR_TOP). */
	public void deliver(Activity a, Intent intent) {
		mScreens.get(a).newIntent(intent);
		host.settle(200);
	}

	/** The device holds province maps instead of the nation map (as the map download screen records it). */
	public void provinceMaps() {
		TeltelioConfig.initPreferences(host.app);
		TeltelioConfig.getInstance().setNationMap(false);
	}

	/** The destination search screen, opened from the main screen's "Go to" button. */
	public Activity gowhere() {
		startMain();
		return tap(main, R.id.tib_gowhere, GowhereActivity.class);
	}

	public void click(Activity a, int id) {
		View v = a.findViewById(id);
		assertTrue(a.getResources().getResourceEntryName(id) + " not shown", v.isShown());
		v.performClick();
		host.settle(200);
	}

	/** The intent of the next screen the program starts, checked against the expected class. */
	public Intent started(Class<?> cls) {
		Intent it = host.nextStarted(3000);
		assertNotNull("no screen started, expected " + cls.getSimpleName(), it);
		assertEquals(cls.getName(), it.getComponent().getClassName());
		return it;
	}

	public Activity open(Class<?> cls) {
		return start(started(cls));
	}

	/** Presses the view and opens the screen it starts. */
	public Activity tap(Activity a, int id, Class<?> cls) {
		click(a, id);
		return open(cls);
	}

	public ListView list(Activity a) {
		ListView l = ((ListActivity) a).getListView();
		shadowOf(l).populateItems();
		return l;
	}

	/** The texts of the list's rows (first text view of each row). */
	public List<String> rows(Activity a) {
		ListView l = list(a);
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < l.getChildCount(); i++) {
			out.add(text(l.getChildAt(i)));
		}
		return out;
	}

	/** A row's shown text; for query rows the name made of one view per character. */
	public static String text(View row) {
		View name = row.findViewById(R.id.llName);
		if (name instanceof LinearLayout) {
			StringBuilder sb = new StringBuilder();
			LinearLayout ll = (LinearLayout) name;
			for (int i = 0; i < ll.getChildCount(); i++) {
				if (ll.getChildAt(i) instanceof TextView) {
					sb.append(((TextView) ll.getChildAt(i)).getText());
				}
			}
			return sb.toString();
		}
		return ((TextView) row.findViewById(R.id.line1)).getText().toString();
	}

	public void pick(Activity a, int position) {
		ListView l = list(a);
		l.performItemClick(l.getChildAt(position), position, l.getItemIdAtPosition(position));
		host.settle(200);
	}

	/** Picks the row showing the text. */
	public void pick(Activity a, String row) {
		int i = rows(a).indexOf(row);
		if (i < 0) {
			throw new AssertionError(row + " not in " + rows(a));
		}
		pick(a, i);
	}

	/**
	 * Passes the result the child screen set back to the parent that started it for result: the
	 * parent comes back (onRestart, onStart), gets the result, then resumes; the child is destroyed.
	 */
	public void back(Activity parent, Intent request, Activity child) {
		assertEquals(true, child.isFinishing());
		ActivityController<? extends Activity> p = mScreens.get(parent);
		if (p != null) {
			p.pause().stop().restart();
		}
		shadowOf(parent).receiveResult(request, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		if (p != null && !parent.isFinishing()) {
			p.resume();
		}
		mScreens.remove(child).pause().stop().destroy();
		host.settle(500);
	}

	/** Types on InputNameActivity's pinyin panel: the syllable, then the candidate at index. */
	public void spell(Activity input, String syllable, int candidate) {
		if (input.findViewById(R.id.input_name_spell_btn_A) == null) {
			click(input, R.id.btnFastspell);
			click(input, R.id.input_change_spell);
		}
		for (char c : syllable.toCharArray()) {
			click(input, R.id.input_name_spell_btn_A + (c - 'a'));
		}
		((LinearLayout) input.findViewById(R.id.input_name_spell_arrow_center)).getChildAt(candidate).performClick();
		host.settle(100);
	}

	public static String shown(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The point the map screen shows. */
	public static POIParcel onMap(Activity map) {
		return ((ExploreMapView) map.findViewById(R.id.mapview)).getPOI();
	}
}
