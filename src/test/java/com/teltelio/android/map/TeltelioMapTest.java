/*
 * Starts TeltelioMap directly through an ActivityController after useStorage has set the storage
 * path. It then checks the status icons, every main-screen button, the GPS prompt, the exit path
 * and the daily update prompt. Battery and GPS changes arrive as broadcasts, and started screens
 * are read from the host. Started services appear in TestPhone's started list only once they are
 * delivered. Services are served before the screen starts so that its binds get a binder. restore
 * after each test stops them and resets the config.
 */
package com.teltelio.android.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltelio.altometer.AltometerActivity;
import com.teltelio.android.httpresume.SoftUpdateService;
import com.teltelio.appstore.AppStoreActivity;
import com.teltelio.baidumap.BaiduMapSearchActivity;
import com.teltelio.compass.CompassNavigateActivity;
import com.teltelio.compass.ElectronicCompassActivity;
import com.teltelio.gowhere.GowhereActivity;
import com.teltelio.gowhere.theme.ThemeMapIntroductionActivity;
import com.teltelio.gowhere.theme.ThemeMapListActivity03;
import com.teltelio.myclub.LoginUI;
import com.teltelio.myclub.MyClubClientService;
import com.teltelio.picturenavi.PictureMainActivity;
import com.teltelio.point.ManageWaypoint;
import com.teltelio.point.MarkerWaypoint;
import com.teltelio.routes.RoutesListActivity;
import com.teltelio.settings.SettingMainActivity;
import com.teltelio.settings.configs.TeltelioConfig;
import com.teltelio.subway.SubwayActivity;
import com.teltelio.tracks.TrackMainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/** The main screen, started directly behind the licence check as tests may. */
@RunWith(RobolectricTestRunner.class)
public class TeltelioMapTest {
	@After
	public void restore() {
		TestPhone.restore();
	}

	/**
	 * launch creates, starts and resumes the activity, then settles 300 ms and delivers service
	 * starts, so requests from start-up are already listed.
	 */
	private static TeltelioMap start(TestPhone p) {
		return p.launch(TeltelioMap.class, new Intent(p.app, TeltelioMap.class)).get();
	}

	/**
	 * Gives the resource id the image view's drawable was created from, so icons are compared by
	 * id.
	 */
	private static int icon(TeltelioMap m, int id) {
		return shadowOf(((ImageView) m.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/** The clock, the battery state and the GPS fix level show; the GPS icon opens the satellite view. */
	@Test
	public void showsClockBatteryAndGpsState() {
		TestPhone p = new TestPhone().useStorage();
		TeltelioMap m = start(p);
		// Only the HH:mm shape is checked, so the test does not depend on the actual time.
		assertTrue(((TextView) m.findViewById(R.id.tvTime)).getText().toString().matches("\\d\\d:\\d\\d"));

		// A level of 60 of 100 while discharging shows the plain icon, and the same level charging
		// on AC shows the charging icon. A low-battery broadcast then switches to the low icon.
		p.app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 60).putExtra("scale", 100)
				.putExtra("status", BatteryManager.BATTERY_STATUS_DISCHARGING));
		p.host.settle(200);
		assertEquals(R.drawable.battery, icon(m, R.id.ivPowser));
		p.app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 60).putExtra("scale", 100)
				.putExtra("status", BatteryManager.BATTERY_STATUS_CHARGING).putExtra("plugged", BatteryManager.BATTERY_PLUGGED_AC));
		p.host.settle(200);
		assertEquals(R.drawable.battery_charg, icon(m, R.id.ivPowser));
		p.app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_LOW));
		p.host.settle(200);
		assertEquals(R.drawable.battery_l, icon(m, R.id.ivPowser));

		// The same broadcast with fixed=5 gives signal_3 while the config GPS status is on and
		// signal_6 once it is off, so the icon depends on that flag as well.
		p.app.sendBroadcast(new Intent("com.teltelio.android.map.gps.state.action").putExtra("fixed", 5));
		p.host.settle(200);
		assertEquals(R.drawable.signal_3, icon(m, R.id.ivGPS));
		TeltelioConfig.getInstance().setGpsStatus(false);
		p.app.sendBroadcast(new Intent("com.teltelio.android.map.gps.state.action").putExtra("fixed", 5));
		p.host.settle(200);
		assertEquals(R.drawable.signal_6, icon(m, R.id.ivGPS));

		m.findViewById(R.id.ivGPS).performClick();
		assertEquals(EphemerisActivity.class.getName(), p.host.nextStarted(1000).getComponent().getClassName());
	}

	/** Each button of the main screen opens its screen; the club button starts the club service. */
	@Test
	public void eachButtonOpensItsScreen() {
		TestPhone p = new TestPhone().useStorage();
		// A pressure sensor is registered before start, and the altimeter button is then expected
		// to be shown and to open AltometerActivity.
		shadowOf((SensorManager) p.app.getSystemService(Context.SENSOR_SERVICE)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_PRESSURE));
		// Served before start, so the club service's start command runs when it is delivered.
		p.serve(MyClubClientService.class);
		TeltelioMap m = start(p);
		// Pairs of button id and expected activity class; each click's intent is taken from the
		// host before the next click.
		Object[][] buttons = { { R.id.tib_gowhere, GowhereActivity.class }, { R.id.tib_seemap, NavigateMapActivity.class },
				{ R.id.tib_rentCar, ThemeMapListActivity03.class }, { R.id.tib_compass, ElectronicCompassActivity.class },
				{ R.id.tib_tourrecord, TourRecordActivity.class }, { R.id.tib_compassnavigate, CompassNavigateActivity.class },
				{ R.id.marker_point, MarkerWaypoint.class }, { R.id.manager_point, ManageWaypoint.class },
				{ R.id.tib_baidumap, BaiduMapSearchActivity.class }, { R.id.tib_picturenavi, PictureMainActivity.class },
				{ R.id.tib_themeMap, ThemeMapIntroductionActivity.class }, { R.id.tib_track, TrackMainActivity.class },
				{ R.id.tib_routes, RoutesListActivity.class }, { R.id.tib_settings, SettingMainActivity.class },
				{ R.id.altometer, AltometerActivity.class }, { R.id.myclub, LoginUI.class },
				{ R.id.tib_appstore, AppStoreActivity.class }, { R.id.tib_subway, SubwayActivity.class } };
		for (Object[] b : buttons) {
			assertTrue(TestPhone.shown(m, (Integer) b[0]));
			m.findViewById((Integer) b[0]).performClick();
			Intent next = p.host.nextStarted(1000);
			assertEquals(((Class<?>) b[1]).getName(), next.getComponent().getClassName());
			// The rent-car button opens the theme map list, told apart by the from_rent_car flag
			// and the rent-car title passed as name.
			if (b[0].equals(R.id.tib_rentCar)) {
				assertTrue(next.getBooleanExtra("from_rent_car", false));
				assertEquals(m.getString(R.string.go_rent_car), next.getStringExtra("name"));
			}
		}
		// Starts requested during the clicks reach the started list only when delivered, so this
		// call must come before the check.
		p.deliverServices();
		assertTrue(p.started.contains(MyClubClientService.class.getName()));

		// tib_myclub is a different view from myclub above; it shows the call prompt dialog
		// instead of starting a screen.
		m.findViewById(R.id.tib_myclub).performClick();
		p.host.settle(200);
		assertEquals(m.getString(R.string.call_prompt_message), shadowOf(TestPhone.dialog()).getMessage().toString());
		// Clicking the battery icon is expected to start nothing within 300 ms.
		m.findViewById(R.id.ivPowser).performClick();
		assertNull(p.host.nextStarted(300));
	}

	/** With the system GPS off, the main screen asks to open the location settings. */
	@Test
	public void asksToEnableGps() {
		TestPhone p = new TestPhone().useStorage();
		// With the system GPS provider off before start, the prompt and signal_6 appear without
		// any broadcast.
		shadowOf((LocationManager) p.app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		TeltelioMap m = start(p);
		assertEquals(m.getString(R.string.setting_gps_to_open), shadowOf(TestPhone.dialog()).getMessage().toString());
		assertEquals(R.drawable.signal_6, icon(m, R.id.ivGPS));
		p.press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("android.settings.LOCATION_SOURCE_SETTINGS", p.host.nextStarted(1000).getAction());
	}

	/** The main screen starts its services; Back asks first, and a confirmed exit stops them and ends the process. */
	@Test
	public void startsServicesAndExitsAfterConfirmation() {
		TestPhone p = new TestPhone().useStorage();
		// Serving the navigation service lets the screen's bind succeed, which the stop order
		// checked at the end depends on.
		p.serve(NavigateMapService.class);
		ActivityController<TeltelioMap> c = p.launch(TeltelioMap.class, new Intent(p.app, TeltelioMap.class));
		// launch has already delivered the starts, so both services are listed without waiting.
		assertTrue(p.started.contains(SoftUpdateService.class.getName()));
		assertTrue(p.started.contains(NavigateMapService.class.getName()));

		c.get().onBackPressed();
		p.host.settle(100);
		assertEquals(c.get().getString(R.string.confirm_exit_system), shadowOf(TestPhone.dialog()).getMessage().toString());
		// The negative answer keeps the screen running; only the positive answer in the second
		// dialog finishes it.
		p.press(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(!c.get().isFinishing());

		c.get().onBackPressed();
		p.host.settle(100);
		p.press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(c.get().isFinishing());
		// The process end may come after destroy returns, so the test polls for up to ten seconds
		// until ExitTrap records a status.
		try (TestPhone.ExitTrap exit = new TestPhone.ExitTrap()) {
			c.pause().stop().destroy();
			assertTrue(p.waitFor(() -> exit.status != null, 10000));
			assertEquals(Integer.valueOf(0), exit.status);
		}
		// bound to the navigation service (no navigation running): it and the club service are stopped too
		assertEquals(NavigateMapService.class.getName(), shadowOf(p.app).getNextStoppedService().getComponent().getClassName());
		// Stops are read in request order, so navigation, then club, then the update service is
		// part of what is checked.
		assertEquals(MyClubClientService.class.getName(), shadowOf(p.app).getNextStoppedService().getComponent().getClassName());
		assertEquals(SoftUpdateService.class.getName(), shadowOf(p.app).getNextStoppedService().getComponent().getClassName());
	}

	/**
	 * The served sw_v1.xml names a newer version than the app's; the main screen prompts once a day, and the
	 * package downloads (after the mobile-data warning) and is handed to the installer.
	 */
	@Test
	public void dailyUpdatePromptDownloadsThePackage() throws Exception {
		TestPhone p = new TestPhone().useStorage();
		// A date long past makes the once-a-day check run on this start; the check then stores
		// today's date as yyyyMMdd.
		TeltelioConfig.getInstance().setSoftUpdateTime("20000101");
		// Served so that the update service's start command actually runs when delivered.
		p.serve(SoftUpdateService.class);
		TeltelioMap m = start(p);
		assertTrue(p.waitFor(() -> TestPhone.dialog() != null, 5000));
		assertEquals(m.getString(R.string.setting_soft_update_msg), shadowOf(TestPhone.dialog()).getMessage().toString());
		assertEquals(new SimpleDateFormat("yyyyMMdd").format(new Date()), TeltelioConfig.getInstance().getSoftUpdateTime());
		// Accepting the update brings the mobile-data warning as a second dialog, and accepting
		// that one starts the download.
		p.press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(m.getString(R.string.map_download_notify), shadowOf(TestPhone.dialog()).getMessage().toString());
		p.press(DialogInterface.BUTTON_POSITIVE);
		// Up to five seconds for the download to finish and the installer intent to be started.
		Intent install = p.host.nextStarted(5000);
		assertNotNull(install);
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		File apk = new File(p.gou, "TelteLioOutdoor.apk");
		assertEquals(apk.getAbsolutePath(), install.getData().getPath());
		// The downloaded file must match the served package byte for byte.
		assertTrue(java.util.Arrays.equals(TestPhone.served("files.mapvendor.example/files/TelteLioOutdoor.apk"), TestPhone.read(apk)));

		// A second start on the same day must add no dialog, because the stored date is now today.
		int dialogs = ShadowDialog.getShownDialogs().size();
		start(p);
		p.host.settle(1500);
		assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
	}
}
