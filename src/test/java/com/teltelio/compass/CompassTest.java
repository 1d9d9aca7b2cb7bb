/*
 * Runs the electronic compass and compass navigation screens on Robolectric, feeding headings
 * through a registered orientation sensor and running NavigateMapService by hand. Before each test
 * the main screen is started and services() builds the service from the first start request,
 * answers later binds with its binder and passes it every start command. The tests call services()
 * again after each step that may start it, and take the starting position from it. Screens started
 * for a result are opened by the test, and answer() returns their results to the caller, so each
 * flow runs one screen at a time.
 */
package com.teltelio.compass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Matrix;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.GpsStatus;
import android.location.LocationManager;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.widget.ListView;
import android.widget.TextView;

import com.teltelio.android.map.NavigateMapActivity;
import com.teltelio.android.map.NavigateMapService;
import com.teltelio.android.map.R;
import com.teltelio.android.map.TeltelioMap;
import com.teltelio.android.parcel.POIParcel;
import com.teltelio.android.provider.TeltelioDBManager;
import com.teltelio.gowhere.ClearRecordActivity;
import com.teltelio.gowhere.DlgOperationTip;
import com.teltelio.gowhere.FavoriteActivity;
import com.teltelio.gowhere.GowhereActivity;
import com.teltelio.gowhere.HistoryRecordActivity;
import com.teltelio.gowhere.InputNameActivity;
import com.teltelio.gowhere.NavigateStopActivity;
import com.teltelio.host.ProgramHost;
import com.teltelio.point.ManageWaypoint;
import com.teltelio.settings.SettingListActivity;
import com.teltelio.settings.SettingMainActivity;
import com.teltelio.settings.SettingSystemActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.util.Locale;

/** The electronic compass and compass navigation, from the main screen, with the phone's orientation sensor. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CompassTest.PhoneLocationManager.class)
public class CompassTest {
	/** A phone lets an app built for API 10 add a GpsStatus listener (NavigateMapService does); Robolectric refuses it above API 30. */
	@Implements(LocationManager.class)
	public static class PhoneLocationManager extends ShadowLocationManager {
		/**
		 * Reports success without storing the listener, letting the service's registration go
		 * through.
		 */
		@Implementation
		protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
			return true;
		}

		/**
		 * Nothing was stored on add, so removal has nothing to undo.
		 */
		@Implementation
		protected void removeGpsStatusListener(GpsStatus.Listener listener) {
		}
	}

	private ProgramHost host;
	private SensorManager sensors;
	private Sensor orientation;
	/**
	 * Null until the first NavigateMapService start request is seen; destroyed after each test
	 * only if it was built.
	 */
	private ServiceController<NavigateMapService> navi;
	/**
	 * Raised before each start command so every command carries a distinct, increasing start id.
	 */
	private int startId;
	private Activity main;
	/**
	 * The service's current position when the test begins, in the same integer units as POIParcel
	 * coordinates; distances are measured from it.
	 */
	private long hereX, hereY;

	@Before
	public void mainScreen() {
		host = new ProgramHost();
		sensors = host.app.getSystemService(SensorManager.class);
		// The sensor is registered before the main screen starts, so the compass screens find it
		// already present.
		orientation = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
		shadowOf(sensors).addSensor(orientation);
		main = host.start(new Intent(host.app, TeltelioMap.class));
		services();
		String[] here = navi.get().getCurrentPos().split(",");
		hereX = Long.parseLong(here[0]);
		hereY = Long.parseLong(here[1]);
	}

	@After
	public void processEnds() {
		if (navi != null) {
			navi.destroy();
		}
	}

	/**
	 * What the phone does with the services the program starts: NavigateMapService is created on its first start
	 * (the main screen starts it), gets every start command, and from then on answers the screens' binds.
	 */
	private void services() {
		// Settling first lets the screens issue their start requests; starts of any other service
		// are dropped.
		host.settle(200);
		Intent i;
		while ((i = shadowOf(host.app).getNextStartedService()) != null) {
			if (!NavigateMapService.class.getName().equals(i.getComponent().getClassName())) {
				continue;
			}
			if (navi == null) {
				// Built from the first start request seen; the same binder is then given to every
				// bind of an intent for NavigateMapService.
				navi = Robolectric.buildService(NavigateMapService.class, i).create();
				shadowOf(host.app).setComponentNameAndServiceForBindServiceForIntent(new Intent(host.app,
						NavigateMapService.class), new ComponentName(host.app, NavigateMapService.class), navi.get().onBind(i));
			}
			// Every start request, the first included, reaches onStartCommand in the order it was
			// queued.
			navi.withIntent(i).startCommand(0, ++startId);
		}
		host.settle(300);
	}

	private void heading(float azimuth) {
		// Only values[0], the azimuth, varies; pitch and roll stay 0, and the settle lets the
		// screens update before the test reads them.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(orientation)
				.setValues(new float[] {azimuth, 0f, 0f}).setTimestamp(System.nanoTime()).build(), orientation);
		host.settle(100);
	}

	/** Opens the screen a click starts for a result, lets the user act on it and hands its result back. */
	private Activity answer(Activity caller, Intent request, Activity screen) {
		// The screen's own result code and intent are passed on unchanged, so a cancelled screen
		// reports cancel.
		shadowOf(caller).receiveResult(request, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		host.settle(200);
		return caller;
	}

	/** The angle an image is turned to on screen by its last rotation. */
	private static float shownAngle(View v) {
		Animation a = v.getAnimation();
		if (a == null) {
			return 0;
		}
		// The animation needs a size before it produces a transformation; the angle is read from
		// the matrix, so the size chosen does not change it.
		a.initialize(100, 100, 100, 100);
		Transformation t = new Transformation();
		a.getTransformation(AnimationUtils.currentAnimationTimeMillis(), t);
		float[] m = new float[9];
		t.getMatrix().getValues(m);
		// atan2 of the skew and scale entries gives the rotation; adding 360 and taking the
		// remainder maps it into [0, 360), so a turn of -30 reads 330.
		return (float) ((Math.toDegrees(Math.atan2(m[Matrix.MSKEW_Y], m[Matrix.MSCALE_X])) + 360) % 360);
	}

	/** The bearing the engine gives is whole degrees, so the pointer may be off by one. */
	private static void assertAngle(float expected, View v) {
		// The difference is folded into [-180, 180) so angles across the 0/360 seam compare
		// correctly: shown 330 against expected -30 gives ((360 % 360) + 540) % 360 - 180 = 0, and
		// shown 359 against 0 gives -1.
		assertEquals(0, ((shownAngle(v) - expected) % 360 + 540) % 360 - 180, 1.5);
	}

	/**
	 * Indexed by digit value, so DIGITS[7] is the seven key; direction() relies on this order.
	 */
	private static final int[] DIGITS = {R.id.input_name_digit_btn_zero, R.id.input_name_digit_btn_one,
			R.id.input_name_digit_btn_two, R.id.input_name_digit_btn_three, R.id.input_name_digit_btn_four,
			R.id.input_name_digit_btn_five, R.id.input_name_digit_btn_six, R.id.input_name_digit_btn_seven,
			R.id.input_name_digit_btn_eight, R.id.input_name_digit_btn_nine};

	/** Direction navigation: the heading is read, the distance typed on InputNameActivity's keys; returns what starts next. */
	private Intent direction(CompassNavigateActivity cn, float azimuth, String distance, String title) {
		// The heading is set before the press so the screen already has it when the request is
		// made.
		heading(azimuth);
		Intent ask = host.click(cn, R.id.btnOrientationNavigate);
		assertEquals(InputNameActivity.class.getName(), ask.getComponent().getClassName());
		Activity input = host.start(ask);
		assertEquals(title, ((TextView) input.findViewById(R.id.etInputName)).getHint().toString());
		for (char c : distance.toCharArray()) {
			// Only digits and '.' may appear in distance; any other character would index outside
			// DIGITS.
			input.findViewById(c == '.' ? R.id.input_name_digit_btn_point : DIGITS[c - '0']).performClick();
		}
		input.findViewById(R.id.ivOK).performClick();
		answer(cn, ask, input);
		// Waits up to 3000 ms for what the compass screen starts next: the map screen for an
		// accepted distance or DlgOperationTip for a refused one.
		return host.nextStarted(3000);
	}

	/** The map screen runs the navigation the compass screen asked for. */
	private void navigate(Intent toMap) {
		assertEquals(NavigateMapActivity.class.getName(), toMap.getComponent().getClassName());
		assertTrue(toMap.getBooleanExtra("compass_navigate", false));
		host.start(toMap);
		// Lets the service take any start commands issued by opening the map screen, so the
		// navigation state is in place before the compass screen is checked.
		services();
	}

	private static double metres(POIParcel p, long x, long y) {
		// Coordinates are in units of 1e-5 degree; this is a flat-earth estimate with 111320 m per
		// degree of longitude at the equator, scaled by cos latitude, and 110570 m per degree of
		// latitude. For example 1170 units east at latitude 39.9 give 0.0117 × 111320 × 0.767 ≈
		// 999 m.
		double dx = (p.getCX() - x) / 1e5 * 111320 * Math.cos(Math.toRadians(y / 1e5)), dy = (p.getCY() - y) / 1e5 * 110570;
		return Math.sqrt(dx * dx + dy * dy);
	}

	/** The dial turns against the heading; while navigating the pointer shows the bearing to the destination. */
	@Test
	public void compassTurnsWithHeadingAndPointsToDestination() {
		ElectronicCompassActivity compass = (ElectronicCompassActivity) host.open(main, R.id.tib_compass, ElectronicCompassActivity.class);
		assertEquals(host.app.getString(R.string.electronic_compass), ((TextView) compass.findViewById(R.id.tvHeaderTitle)).getText().toString());
		heading(30);
		// The dial turns opposite to the heading, while the pointer stays at 0 with no destination
		// set.
		assertAngle(-30, compass.findViewById(R.id.ivCompassInner));
		assertAngle(0, compass.findViewById(R.id.ivCompassPointer));
		compass.findViewById(R.id.ivFinish).performClick();
		assertTrue(compass.isFinishing());

		// A destination due east, 1000 m away, by compass navigation.
		CompassNavigateActivity cn = (CompassNavigateActivity) host.open(main, R.id.tib_compassnavigate, CompassNavigateActivity.class);
		// Heading 90 with 1000 entered sets a destination due east of the start, 1000 m away.
		navigate(direction(cn, 90, "1000", host.app.getString(R.string.input_distance)));

		compass = (ElectronicCompassActivity) host.open(main, R.id.tib_compass, ElectronicCompassActivity.class);
		heading(30);
		assertAngle(-30, compass.findViewById(R.id.ivCompassInner));
		// facing 30, the destination lies 60 to the right
		assertAngle(60, compass.findViewById(R.id.ivCompassPointer));
		// Facing 100, a destination at bearing 90 lies 10 degrees to the left, so the pointer
		// reads 90 - 100 = -10.
		heading(100);
		assertAngle(-10, compass.findViewById(R.id.ivCompassPointer));
	}

	/** Heading 90 and 1000 m give a point 1000 m east; the navigation runs until stopped. */
	@Test
	public void directionNavigationRunsAndStops() {
		CompassNavigateActivity cn = (CompassNavigateActivity) host.open(main, R.id.tib_compassnavigate, CompassNavigateActivity.class);
		assertEquals(View.VISIBLE, cn.findViewById(R.id.btnOrientationNavigate).getVisibility());
		assertEquals(View.GONE, cn.findViewById(R.id.btnStopCompassNavigate).getVisibility());

		Intent toMap = direction(cn, 90, "1000", host.app.getString(R.string.input_distance));
		POIParcel dest = toMap.getParcelableExtra("Parcelable");
		// The destination must lie within 15 m of 1000 m, on the start's latitude within 3 units,
		// and to the east.
		assertEquals(1000, metres(dest, hereX, hereY), 15);
		assertEquals(hereY, dest.getCY(), 3);
		assertTrue(dest.getCX() > hereX);
		navigate(toMap);

		assertEquals(View.GONE, cn.findViewById(R.id.btnOrientationNavigate).getVisibility());
		assertEquals(View.VISIBLE, cn.findViewById(R.id.btnStopCompassNavigate).getVisibility());
		assertEquals(View.VISIBLE, cn.findViewById(R.id.llShowSpeed).getVisibility());
		// The remaining 1000 m is shown as 1.0.
		assertEquals("1.0", ((TextView) cn.findViewById(R.id.tvRemainDis)).getText().toString());
		// the main screen now offers to stop the navigation
		assertEquals(NavigateStopActivity.class.getName(), host.click(main, R.id.tib_gowhere).getComponent().getClassName());

		cn.findViewById(R.id.btnStopCompassNavigate).performClick();
		// services() delivers whatever start commands the stop press issued; afterwards the screen
		// must offer both kinds of navigation again.
		services();
		assertEquals(View.VISIBLE, cn.findViewById(R.id.btnOrientationNavigate).getVisibility());
		assertEquals(View.VISIBLE, cn.findViewById(R.id.btnDestinationNavigate).getVisibility());
		assertEquals(View.GONE, cn.findViewById(R.id.btnStopCompassNavigate).getVisibility());
		assertEquals(GowhereActivity.class.getName(), host.click(main, R.id.tib_gowhere).getComponent().getClassName());
	}

	/** Rules: distances must lie strictly between the bounds; feet are asked for and converted when the unit is feet. */
	@Test
	public void directionDistanceBoundsAndFeet() {
		CompassNavigateActivity cn = (CompassNavigateActivity) host.open(main, R.id.tib_compassnavigate, CompassNavigateActivity.class);
		String metresTitle = host.app.getString(R.string.input_distance);
		// 30 m is refused as too short, 2000000 m as too long, and 1.2.3 as not a number; each
		// refusal starts DlgOperationTip carrying the message instead of the map.
		Intent tip = direction(cn, 0, "30", metresTitle);
		assertEquals(DlgOperationTip.class.getName(), tip.getComponent().getClassName());
		assertEquals(host.app.getString(R.string.comp_nav_min_distance), tip.getStringExtra(DlgOperationTip.MESSAGE));
		assertEquals(host.app.getString(R.string.comp_nav_max_distance),
				direction(cn, 0, "2000000", metresTitle).getStringExtra(DlgOperationTip.MESSAGE));
		assertEquals(host.app.getString(R.string.comp_nav_number_error),
				direction(cn, 0, "1.2.3", metresTitle).getStringExtra(DlgOperationTip.MESSAGE));
		cn.finish();

		// Settings > System > Units: feet
		Activity settings = host.open(main, R.id.tib_settings, SettingMainActivity.class);
		SettingSystemActivity system = (SettingSystemActivity) host.open(settings, R.id.setting_main_list_system, SettingSystemActivity.class);
		Intent units = host.click(system, R.id.setting_system_list_unit);
		assertEquals(SettingListActivity.class.getName(), units.getComponent().getClassName());
		// Row 1 of the unit list is returned as the choice, switching the unit to feet; the
		// finally block returns row 0 so the unit goes back whatever the outcome.
		shadowOf(system).receiveResult(units, Activity.RESULT_OK, new Intent().putExtra("setting_ret_idx", 1));
		try {
			cn = (CompassNavigateActivity) host.open(main, R.id.tib_compassnavigate, CompassNavigateActivity.class);
			String feetTitle = host.app.getString(R.string.comp_nav_input_distance_ft);
			assertEquals(host.app.getString(R.string.comp_nav_min_distance_ft),
					direction(cn, 0, "98", feetTitle).getStringExtra(DlgOperationTip.MESSAGE));
			// 3281 ft × 0.3048 ≈ 1000.05 m, so heading 0 must put the point 1000 m due north,
			// keeping the start's longitude within 3 units.
			POIParcel dest = direction(cn, 0, "3281", feetTitle).getParcelableExtra("Parcelable");
			assertEquals(1000, metres(dest, hereX, hereY), 15);
			assertEquals(hereX, dest.getCX(), 3);
		} finally {
			shadowOf(system).receiveResult(units, Activity.RESULT_OK, new Intent().putExtra("setting_ret_idx", 0));
		}
	}

	/** Rules: feet are converted alike on a phone whose language writes a decimal comma. */
	@Test
	public void feetWithDecimalComma() {
		Activity settings = host.open(main, R.id.tib_settings, SettingMainActivity.class);
		SettingSystemActivity system = (SettingSystemActivity) host.open(settings, R.id.setting_main_list_system, SettingSystemActivity.class);
		Intent units = host.click(system, R.id.setting_system_list_unit);
		shadowOf(system).receiveResult(units, Activity.RESULT_OK, new Intent().putExtra("setting_ret_idx", 1));
		Locale before = Locale.getDefault();
		// Locale.GERMANY formats decimals with a comma; the same 3281 ft must still give 1000 m
		// within 15, and the old locale is restored in finally.
		Locale.setDefault(Locale.GERMANY);
		try {
			CompassNavigateActivity cn = (CompassNavigateActivity) host.open(main, R.id.tib_compassnavigate, CompassNavigateActivity.class);
			POIParcel dest = direction(cn, 0, "3281", host.app.getString(R.string.comp_nav_input_distance_ft)).getParcelableExtra("Parcelable");
			assertEquals(1000, metres(dest, hereX, hereY), 15);
		} finally {
			Locale.setDefault(before);
			shadowOf(system).receiveResult(units, Activity.RESULT_OK, new Intent().putExtra("setting_ret_idx", 0));
		}
	}

	/** A favourite becomes the compass destination; the navigation is stopped again. */
	@Test
	public void destinationNavigationToFavourite() {
		// The favourite's coordinates must reach the map request unchanged, as checked below on
		// the x value 11648200.
		TeltelioDBManager.insertFavorite(host.app, new POIParcel(1002, 110105, 0, 11648200, 3998800, "望京公园", "朝阳区广顺北大街", ""));
		CompassNavigateActivity cn = (CompassNavigateActivity) host.open(main, R.id.tib_compassnavigate, CompassNavigateActivity.class);
		Intent pick = host.click(cn, R.id.btnDestinationNavigate);
		assertEquals(CompassDestinationActivity.class.getName(), pick.getComponent().getClassName());
		Activity dest = host.start(pick);
		Intent list = host.click(dest, R.id.trFavorite);
		assertEquals(FavoriteActivity.class.getName(), list.getComponent().getClassName());
		assertTrue(list.getBooleanExtra("compass_navigate", false));
		FavoriteActivity favorites = (FavoriteActivity) host.start(list);
		// The favourites list is given time to fill before its rows are read.
		host.settle(500);
		ListView rows = favorites.getListView();
		int park = -1;
		for (int i = 0; i < rows.getCount(); i++) {
			Cursor c = (Cursor) rows.getItemAtPosition(i);
			// Rows are cursors over the favourites; the row whose name column matches the inserted
			// favourite is the one clicked.
			if ("望京公园".equals(c.getString(c.getColumnIndexOrThrow("name")))) {
				park = i;
			}
		}
		rows.performItemClick(null, park, 0);
		// Results go back innermost first: the picked favourite reaches the destination chooser,
		// which finishes, and its result then reaches the compass screen.
		answer(dest, list, favorites);
		assertTrue(dest.isFinishing());
		answer(cn, pick, dest);

		Intent toMap = host.nextStarted(3000);
		POIParcel poi = toMap.getParcelableExtra("Parcelable");
		assertEquals("望京公园", poi.getName());
		assertEquals(11648200, poi.getCX());
		navigate(toMap);
		assertEquals(View.VISIBLE, cn.findViewById(R.id.btnStopCompassNavigate).getVisibility());
		assertTrue(((TextView) cn.findViewById(R.id.tvRemainDis)).getText().length() > 0);

		cn.findViewById(R.id.btnStopCompassNavigate).performClick();
		services();
		assertEquals(View.VISIBLE, cn.findViewById(R.id.btnDestinationNavigate).getVisibility());
		assertEquals(GowhereActivity.class.getName(), host.click(main, R.id.tib_gowhere).getComponent().getClassName());
	}

	/** Rules: while navigating, a new destination is confirmed first: yes keeps the current one, no reopens the pickers. */
	@Test
	public void destinationWhileNavigatingAsksFirst() {
		CompassNavigateActivity cn = (CompassNavigateActivity) host.open(main, R.id.tib_compassnavigate, CompassNavigateActivity.class);
		navigate(direction(cn, 180, "2000", host.app.getString(R.string.input_distance)));
		// Finishing and reopening the compass screen shows the navigation state outlives the
		// screen: the stop button is visible on the new one.
		cn.finish();
		cn = (CompassNavigateActivity) host.open(main, R.id.tib_compassnavigate, CompassNavigateActivity.class);
		assertEquals(View.VISIBLE, cn.findViewById(R.id.btnStopCompassNavigate).getVisibility());

		Intent confirm = host.click(cn, R.id.btnDestinationNavigate);
		assertEquals(ClearRecordActivity.class.getName(), confirm.getComponent().getClassName());
		assertEquals(host.app.getString(R.string.compass_navigate_select_dest_string), confirm.getStringExtra("title_name"));
		// Answering yes with an empty intent sends the map screen the destination already set,
		// 2000 m south of the start.
		shadowOf(cn).receiveResult(confirm, Activity.RESULT_OK, new Intent());
		Intent toMap = host.nextStarted(3000);
		assertEquals(NavigateMapActivity.class.getName(), toMap.getComponent().getClassName());
		assertTrue(toMap.getBooleanExtra("compass_navigate_select", false));
		POIParcel current = toMap.getParcelableExtra("Parcelable");
		assertEquals(2000, metres(current, hereX, hereY), 30);
		assertTrue(current.getCY() < hereY);

		confirm = host.click(cn, R.id.btnDestinationNavigate);
		// Answering no starts the destination chooser flagged with compass_navigate_select, which
		// it passes on to the waypoint list.
		shadowOf(cn).receiveResult(confirm, Activity.RESULT_CANCELED, null);
		Intent pick = host.nextStarted(3000);
		assertEquals(CompassDestinationActivity.class.getName(), pick.getComponent().getClassName());
		assertTrue(pick.getBooleanExtra("compass_navigate_select", false));
		Activity dest = host.start(pick);
		Intent history = host.click(dest, R.id.trHistoryRecord);
		assertEquals(HistoryRecordActivity.class.getName(), history.getComponent().getClassName());
		Intent waypoints = host.click(dest, R.id.trWaypointList);
		assertEquals(ManageWaypoint.class.getName(), waypoints.getComponent().getClassName());
		assertTrue(waypoints.getBooleanExtra("compass_navigate", false));
		assertTrue(waypoints.getBooleanExtra("compass_navigate_select", false));

		// a point without coordinates is refused
		shadowOf(cn).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("Parcelable",
				new POIParcel(1, 0, 0, 0, 0, "x", "", "")));
		// The refusal shows a toast and starts no activity, so the started-activity queue stays
		// empty.
		assertEquals(host.app.getString(R.string.comp_nav_poi_error), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(host.app).getNextStartedActivity());
	}
}
