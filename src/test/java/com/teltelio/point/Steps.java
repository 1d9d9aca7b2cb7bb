package com.teltelio.point;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.teltelio.android.map.TeltelioMap;
import com.teltelio.gowhere.DlgOperationTip;
import com.teltelio.host.ProgramHost;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * The user's steps shared by the waypoint, track, route and picture tests: open a screen the way
 * the program does, press a view, follow the screen it starts and answer a screen started for a
 * result the way the platform does for the app's old target SDK (result first, then restart).
 */
public final class Steps {
	public final ProgramHost host = new ProgramHost();

	/** Starts the activity the intent names and lets it settle; the controller drives its lifecycle. */
	public <T extends Activity> ActivityController<T> open(Intent intent) {
		try {
			@SuppressWarnings("unchecked")
			Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
			ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
			host.settle(300);
			return c;
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Presses the main screen's button and returns the intent of the screen it opens. */
	public Intent fromMain(int buttonId) {
		ActivityController<TeltelioMap> main = open(new Intent(host.app, TeltelioMap.class));
		next(0);
		click(main.get(), buttonId);
		return next(2000);
	}

	/** Clicks the view with the given id and lets the main looper run. */
	public void click(Activity a, int id) {
		View v = a.findViewById(id);
		assertNotNull("view " + id, v);
		v.performClick();
		idle();
	}

	/** Picks a list row as a tap does. */
	public void pick(ListView list, int position) {
		idle();
		list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
		idle();
	}

	/** The list position whose row shows the given text, or -1. */
	public static int row(ListView list, String text) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (shows(list.getAdapter().getView(i, null, list), text)) {
				return i;
			}
		}
		return -1;
	}

	/** Waits for the list to show a row with the text and returns its position (-1 if it never does). */
	public int find(ListView list, String text) {
		until(() -> row(list, text) >= 0);
		return row(list, text);
	}

	/** Waits for the list to show no row with the text; returns whether it shows none. */
	public boolean gone(ListView list, String text) {
		return until(() -> row(list, text) < 0);
	}

	private static boolean shows(View v, String text) {
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
			return true;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				if (shows(((ViewGroup) v).getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}

	/** The next screen started (waiting up to the given time), asserting that one was started. */
	public Intent next(long millis) {
		Intent i = host.nextStarted(millis);
		if (millis > 0) {
			assertNotNull("no screen started", i);
		}
		return i;
	}

	/** Asserts the next started screen is of the given class and returns its intent. */
	public Intent next(Class<?> cls) {
		Intent i = next(2000);
		assertEquals(cls.getName(), i.getComponent().getClassName());
		return i;
	}

	/** Answers the screen started for a result: the caller stops, gets the result, then comes back. */
	public void answer(ActivityController<?> c, Intent started, int resultCode, Intent data) {
		c.pause().stop();
		shadowOf(c.get()).receiveResult(started, resultCode, data);
		c.restart().resume();
		host.settle(300);
	}

	/** Opens the dialog screen started for a result, presses its button and hands its answer back. */
	public void press(ActivityController<?> c, Intent dialog, int buttonId) {
		Activity d = open(dialog).get();
		click(d, buttonId);
		done(c, dialog, d);
	}

	/** The screen started for a result has finished: its result goes back to the caller. */
	public void done(ActivityController<?> c, Intent started, Activity child) {
		answer(c, started, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
	}

	/** The screen opened over this one is closed again: this one stops and comes back. */
	public void back(ActivityController<?> c) {
		c.pause().stop().restart().resume();
		host.settle(300);
	}

	/** The message of the tip screen started next. */
	public String tip() {
		return next(DlgOperationTip.class).getStringExtra(DlgOperationTip.MESSAGE);
	}

	public String str(int id) {
		return host.app.getString(id);
	}

	/** The text the view with the given id shows. */
	/** Lets the program run until the condition holds (at least 5 s of waiting); returns whether it does. */
	public boolean until(BooleanSupplier condition) {
		for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
			host.settle(20);
		}
		return condition.getAsBoolean();
	}

	public void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}
}
