/*
 * Walks SettingsFlow from the main settings into the system page, then checks the help, warning
 * and about screens, the key handling on help, and the tap sequence on the about text that turns
 * logging on.
 */
package com.teltelio.settings;

import static com.teltelio.host.ProgramHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import com.teltelio.android.map.NavigateMapService;
import com.teltelio.android.map.R;
import com.teltelio.host.ProgramHost;
import com.teltelio.settings.configs.TeltelioConfig;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class SettingAboutActivityTest {

	/**
	 * The logging switches are global state that outlives a test, so they are turned off after
	 * each one.
	 */
	@After
	public void loggingOff() {
		TeltelioConfig.getInstance().setLogcat(false);
		NavigateMapService.DBG = false;
	}

	/** Help shows the help pages of the assets; the safety warning shows its text; about shows the device. */
	@Test
	public void helpWarningAndAboutShow() throws Exception {
		SettingsFlow f = new SettingsFlow();
		Activity sys = f.tap(f.openSettings(), R.id.setting_main_list_system, SettingSystemActivity.class);

		Activity help = f.tap(sys, R.id.trSettingHelp, SettingHelpActivity.class);
		String url = shadowOf((WebView) help.findViewById(R.id.idWebView)).getLastLoadedUrl();
		assertEquals("file:///android_asset/help/Catalog.htm", url);
		// Stripping the asset URL prefix gives the path AssetManager expects; a first byte above 0
		// shows the page is not empty.
		try (InputStream in = help.getAssets().open(url.substring("file:///android_asset/".length()))) {
			assertTrue(in.read() > 0);
		}
		help.findViewById(R.id.ivFinish).performClick();
		assertTrue(help.isFinishing());

		Activity warn = f.tap(sys, R.id.trSettingWarning, SettingWarningActivity.class);
		assertTrue(ProgramHost.describe(warn).contains(warn.getString(R.string.setting_warning_content)));

		Activity about = f.tap(sys, R.id.trSettingAbout, SettingAboutActivity.class);
		// The device row on the about screen ends with the ID the host reports.
		assertTrue(text(about, R.id.tvIMSI).endsWith(ProgramHost.DEVICE_ID));
	}

	/** A volume key on the help page is left to the phone; only back closes the page. */
	@Test
	public void helpStaysOpenOnVolumeKey() {
		SettingsFlow f = new SettingsFlow();
		Activity sys = f.tap(f.openSettings(), R.id.setting_main_list_system, SettingSystemActivity.class);
		Activity help = f.tap(sys, R.id.trSettingHelp, SettingHelpActivity.class);
		// Only the down action is sent for each key.
		help.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		assertFalse(help.isFinishing());
		help.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(help.isFinishing());
	}

	/** Eight quick taps on the about text turn logging on; a pause of more than two seconds starts the count again. */
	@Test
	public void eightQuickTapsTurnLoggingOn() throws InterruptedException {
		SettingsFlow f = new SettingsFlow();
		Activity sys = f.tap(f.openSettings(), R.id.setting_main_list_system, SettingSystemActivity.class);
		// Logging is switched off first, so the final asserts show that the taps turned it on.
		TeltelioConfig.getInstance().setLogcat(false);
		Activity about = f.tap(sys, R.id.trSettingAbout, SettingAboutActivity.class);
		View content = about.findViewById(R.id.lyContent);
		for (int i = 0; i < 7; i++) {
			content.performClick();
		}
		// Seven taps, then a 2100 ms wait, which is past the two-second limit, so the count starts
		// again.
		Thread.sleep(2100);
		content.performClick();
		for (int i = 0; i < 7; i++) {
			content.performClick();
		}
		// Trace: the tap after the pause and the seven after it leave logging off; the next tap
		// turns it on, together with the service debug flag.
		assertFalse(TeltelioConfig.getInstance().getLogcat());
		content.performClick();
		assertTrue(TeltelioConfig.getInstance().getLogcat());
		assertTrue(NavigateMapService.DBG);
	}
}
