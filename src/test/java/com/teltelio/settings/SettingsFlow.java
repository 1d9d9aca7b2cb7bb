package com.teltelio.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.widget.ListView;

import com.teltelio.android.map.R;
import com.teltelio.android.map.TeltelioMap;
import com.teltelio.gowhere.ClearRecordActivity;
import com.teltelio.host.ProgramHost;

/** Walks the settings screens the way the user does: taps, the screens they open, and the results they hand back. */
final class SettingsFlow {
	final ProgramHost host = new ProgramHost();

	/** The main screen (started behind the licence check) and its settings button. */
	Activity openSettings() {
		Activity map = host.start(new Intent(host.app, TeltelioMap.class));
		drain();
		map.findViewById(R.id.tib_settings).performClick();
		return follow(SettingMainActivity.class);
	}

	/** Forgets what earlier screens started. */
	void drain() {
		host.settle(300);
		while (shadowOf(host.app).getNextStartedActivity() != null) {
		}
	}

	/** Taps the view and starts the screen it opens, which must be of the given class. */
	Activity tap(Activity a, int id, Class<?> cls) {
		a.findViewById(id).performClick();
		return follow(cls);
	}

	Activity follow(Class<?> cls) {
		Intent next = host.nextStarted(3000);
		assertNotNull("nothing started, expected " + cls.getSimpleName(), next);
		assertEquals(cls.getName(), next.getComponent().getClassName());
		return host.start(next);
	}

	/** Picks a row of a list screen. */
	static void pick(ListActivity list, int position) {
		ListView lv = list.getListView();
		lv.performItemClick(null, position, lv.getAdapter().getItemId(position));
	}

	/** Hands the finished screen's result back to the screen that started it. */
	void back(Activity parent, Activity child) {
		assertTrue(child.getClass().getSimpleName() + " still open", child.isFinishing());
		shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		host.settle(200);
	}

	/** Taps the screen's restore-defaults button and says yes. */
	void restoreDefaults(Activity a) {
		Activity ask = tap(a, R.id.setting_set_default, ClearRecordActivity.class);
		ask.findViewById(R.id.btnYes).performClick();
		back(a, ask);
	}
}
