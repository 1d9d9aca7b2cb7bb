/*
 * Walks the two update checks in settings, software update and speed-camera data, starting from
 * the main screen of a TestPhone that serves canned responses and sets the network state. Each
 * test presses its way to the screen with from, presses the check button, waits for the dialog
 * TestPhone exposes, and answers it. The downloads are then compared byte for byte with what
 * TestPhone served. Whether the phone is on Wi-Fi decides whether a mobile-data warning comes
 * before the check. The third test deletes the mobile entry from Robolectric's static network
 * table, so both checks must run with Wi-Fi alone.
 */
package com.teltelio.settings;

import static com.teltelio.host.ProgramHost.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Button;

import com.teltelio.android.httpresume.SoftUpdateService;
import com.teltelio.android.map.R;
import com.teltelio.android.map.TeltelioMap;
import com.teltelio.android.map.TestPhone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class UpdateDataTest {
	/**
	 * Runs after every test, including failing ones, since tests change shared phone state such as
	 * the static network table.
	 */
	@After
	public void restore() {
		TestPhone.restore();
	}

	/** Presses the given views in turn, from the main screen on, and starts the screen the last one opens. */
	private static Activity from(TestPhone p, int... ids) {
		// Storage is set up before the main screen starts, so screens that read files find it in
		// place.
		p.useStorage();
		Activity a = p.host.start(new Intent(p.app, TeltelioMap.class));
		for (int id : ids) {
			a.findViewById(id).performClick();
			// Each press must start a screen within 2000 ms; that screen becomes the one the next
			// id is looked up in.
			a = p.host.start(p.host.nextStarted(2000));
		}
		return a;
	}

	/** Settings, System, Software update: the check finds the served newer version and the package downloads. */
	@Test
	public void softwareUpdateChecksAndDownloads() throws Exception {
		TestPhone p = new TestPhone().wifi();
		p.serve(SoftUpdateService.class);
		Activity a = from(p, R.id.tib_settings, R.id.setting_main_list_system, R.id.trSettingsoftupdate);
		assertTrue(a instanceof SettingSoftUpdateActivity);
		// The served update service is handed over only once the screen exists; the version text
		// is read after that.
		p.deliverServices();
		assertEquals("1.0", text(a, R.id.tvSettingSoftUpdate));
		a.findViewById(R.id.btnCheckVresion).performClick();
		// With wifi() there is no mobile-data warning, so the first dialog is the update offer
		// itself.
		assertTrue(p.waitFor(() -> TestPhone.dialog() != null, 5000));
		assertEquals(a.getString(R.string.setting_soft_update_msg), shadowOf(TestPhone.dialog()).getMessage().toString());
		p.press(DialogInterface.BUTTON_POSITIVE);
		// Right after accepting, no bytes have arrived: 0.0KB of a 0.1KB total.
		assertEquals("0.0KB/0.1KB", text(a, R.id.tvProgress));
		// The pause button turning disabled marks the end of the download.
		assertTrue(p.waitFor(() -> !((Button) a.findViewById(R.id.btnPause)).isEnabled(), 5000));
		assertEquals(a.getString(R.string.map_has_down), text(a, R.id.btnPause));
		assertArrayEquals(TestPhone.served("files.mapvendor.example/files/TelteLioOutdoor.apk"),
				TestPhone.read(new File(p.gou, "TelteLioOutdoor.apk")));
		// After the download the package is opened with an ACTION_VIEW intent.
		assertEquals(Intent.ACTION_VIEW, p.host.nextStarted(2000).getAction());
	}

	/**
	 * Settings, Data, speed cameras: with no data installed the served automap_v1.xml offers an update (after the
	 * mobile-data warning); the data downloads, replaces Gou/automap.rpi and is reloaded; a second check finds it current.
	 */
	@Test
	public void speedCameraDataDownloadsAndReloads() throws Exception {
		// Without wifi() the phone counts as on mobile data, so the check asks first with the
		// download warning.
		TestPhone p = new TestPhone();
		Activity a = from(p, R.id.tib_settings, R.id.trSettingDataMng, R.id.trSettingAlarmData);
		assertTrue(a instanceof SettingDataAlarmActivity);
		assertEquals(a.getString(R.string.go_unknown), text(a, R.id.tvSettingAlarmData));
		a.findViewById(R.id.btnCheckVresion).performClick();
		// Gives the button's work 100 ms to put up the dialog before its message is read.
		p.host.settle(100);
		assertEquals(a.getString(R.string.map_download_notify), shadowOf(TestPhone.dialog()).getMessage().toString());
		p.press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(p.waitFor(() -> TestPhone.dialog() != null
				&& a.getString(R.string.setting_data_alarm_update_msg).equals(shadowOf(TestPhone.dialog()).getMessage().toString()), 5000));
		p.press(DialogInterface.BUTTON_POSITIVE);
		// After the data reloads, the screen shows the version it was served in place of the
		// unknown label.
		assertTrue(p.waitFor(() -> "20240601".equals(text(a, R.id.tvSettingAlarmData)), 5000));
		byte[] data = TestPhone.served("dev.vendor.example/map/speedcamera/automap.rpi");
		assertArrayEquals(data, TestPhone.read(new File(p.gou, "automap.rpi")));
		// The temporary download and the version file are both gone once the data has replaced
		// Gou/automap.rpi.
		assertFalse(new File(p.gou, "automap.rpi.tmp").exists());
		assertFalse(new File(p.gou, "automap.xml").exists());

		a.findViewById(R.id.btnCheckVresion).performClick();
		p.host.settle(100);
		// The second check also passes the mobile-data warning before finding the data current.
		p.press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(p.waitFor(() -> a.getString(R.string.setting_data_alarm_not_update).equals(ShadowToast.getTextOfLatestToast()), 5000));
	}

	/** On a Wi-Fi tablet, a device with no mobile data at all: both update checks run and offer the update. */
	@Test
	public void updateChecksRunWithoutMobileData() throws Exception {
		TestPhone p = new TestPhone().wifi();
		// Removing TYPE_MOBILE from Robolectric's static table leaves a device that reports no
		// mobile network at all.
		ReflectionHelpers.<Map<Integer, NetworkInfo>>getStaticField(ShadowConnectivityManager.class, "networkTypeToNetworkInfo")
				.remove(ConnectivityManager.TYPE_MOBILE);
		p.serve(SoftUpdateService.class);
		Activity soft = from(p, R.id.tib_settings, R.id.setting_main_list_system, R.id.trSettingsoftupdate);
		p.deliverServices();
		soft.findViewById(R.id.btnCheckVresion).performClick();
		assertTrue(p.waitFor(() -> TestPhone.dialog() != null, 5000));
		assertEquals(soft.getString(R.string.setting_soft_update_msg), shadowOf(TestPhone.dialog()).getMessage().toString());
		// Declining the software update leaves that screen without downloading, so the second
		// check starts clean.
		p.press(DialogInterface.BUTTON_NEGATIVE);

		// Starts again from the main screen, as a user would for the second check.
		Activity alarm = from(p, R.id.tib_settings, R.id.trSettingDataMng, R.id.trSettingAlarmData);
		alarm.findViewById(R.id.btnCheckVresion).performClick();
		assertTrue(p.waitFor(() -> TestPhone.dialog() != null
				&& alarm.getString(R.string.setting_data_alarm_update_msg).equals(shadowOf(TestPhone.dialog()).getMessage().toString()), 5000));
	}
}
