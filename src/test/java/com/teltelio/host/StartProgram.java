package com.teltelio.host;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (see README): starts the launcher activity, or the activity named by -Dstart.activity,
 * and prints each screen the program goes through.
 */
@RunWith(RobolectricTestRunner.class)
public class StartProgram {
	@Test
	public void start() {
		ProgramHost host = new ProgramHost();
		host.withServices();
		String name = System.getProperty("start.activity");
		Intent intent = name == null || name.isEmpty() ? host.launcherIntent() : new Intent().setClassName(host.app, name);
		host.run(intent, Integer.getInteger("start.screens", 6), System.out);
	}
}
