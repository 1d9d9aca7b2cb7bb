/*
 * Robolectric tests drive the altimeter from the main map screen. A ProgramHost starts activities,
 * follows clicks and lets queued work run. A shadow pressure sensor is registered with the
 * SensorManager and fed readings, and saved altitude records are checked through the altometer
 * content provider. phone() runs before each test: it resets the reference pressure to 1019.46 hPa
 * and deletes all records, because the app keeps both across tests in the same JVM.
 */
package com.teltelio.altometer;

import static com.teltelio.host.ProgramHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.teltelio.android.map.R;
import com.teltelio.android.map.TeltelioMap;
import com.teltelio.android.provider.TeltelioStore;
import com.teltelio.gowhere.ClearRecordActivity;
import com.teltelio.gowhere.InputNameActivity;
import com.teltelio.host.ProgramHost;
import com.teltelio.settings.configs.TeltelioConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

/** The altimeter, from the main screen, with the phone's pressure sensor (hPa). */
@RunWith(RobolectricTestRunner.class)
public class AltometerTest {
	private ProgramHost host;
	private SensorManager sensors;
	private Sensor pressure;

	@Before
	public void phone() {
		host = new ProgramHost();
		sensors = host.app.getSystemService(SensorManager.class);
		// The sensor is created but not registered yet; mainWithBarometer adds it, so a test can
		// start the main screen without a barometer first.
		pressure = ShadowSensor.newInstance(Sensor.TYPE_PRESSURE);
		// as installed: the default reference pressure and no records (the app keeps both across the tests of this JVM)
		TeltelioConfig.initPreferences(host.app);
		// Every expected height below is measured from this reference unless a reset changes it.
		TeltelioConfig.getInstance().setPressure(1019.46f);
		host.app.getContentResolver().delete(TeltelioStore.AltometerColumns.CONTENT_URI, null, null);
	}

	private Activity mainWithBarometer() {
		shadowOf(sensors).addSensor(pressure);
		// Starting the main screen after addSensor is what makes its altometer entry visible.
		return host.start(new Intent(host.app, TeltelioMap.class));
	}

	private void reading(float hPa) {
		// Sends one event holding a single hPa value to every listener on the pressure sensor,
		// then lets the host settle so the screen shows it before the test reads it.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(pressure)
				.setValues(new float[] {hPa}).setTimestamp(System.nanoTime()).build(), pressure);
		host.settle(100);
	}

	private Cursor records() {
		// Ordered by datetime descending, so the newest record comes first.
		return host.app.getContentResolver().query(TeltelioStore.AltometerColumns.CONTENT_URI, null, null, null, "datetime DESC");
	}

	/** The menu shows altitude and pressure from the sensor, marks a start altitude and computes the difference. */
	@Test
	public void menuShowsAltitudeAndHeightDifference() {
		Activity plain = host.start(new Intent(host.app, TeltelioMap.class));
		// With no pressure sensor registered, the altimeter entry is GONE.
		assertEquals(View.GONE, plain.findViewById(R.id.altometer).getVisibility());
		Activity main = mainWithBarometer();
		assertEquals(View.VISIBLE, main.findViewById(R.id.altometer).getVisibility());

		Activity menu = host.open(main, R.id.altometer, AltometerActivity.class);
		// Before any reading the menu shows 0m and the reference pressure to one decimal, 1019.46
		// shown as 1019.5.
		assertEquals("Current height: 0m\nCurrent pressure: 1019.5", text(menu, R.id.tvCurrentHeight));
		reading(1000f);
		// Against the 1019.46 reference, a 1000 hPa reading is shown as 162 m.
		assertEquals("Current height: 162m\nCurrent pressure: 1000.0", text(menu, R.id.tvCurrentHeight));

		// Asking for a difference before a start altitude is marked only shows a toast prompting
		// for the mark.
		menu.findViewById(R.id.calc_height).performClick();
		assertEquals(host.app.getString(R.string.altometer_marker_initial), ShadowToast.getTextOfLatestToast());
		menu.findViewById(R.id.marker_initial_altitude).performClick();
		// The mark takes the height shown at that moment, 162m from the 1000 hPa reading.
		assertEquals("Start altitude marked: 162m", text(menu, R.id.marker));
		reading(990f);
		menu.findViewById(R.id.calc_height).performClick();
		Dialog diff = ShadowDialog.getLatestDialog();
		assertTrue(diff.isShowing());
		// At 990 hPa the height is 246 m, as the live test shows, so the difference from the 162 m
		// mark is 84 m.
		assertEquals("Altitude difference: 84m", ((TextView) diff.findViewById(R.id.delay_height)).getText().toString());
		diff.dismiss();
		menu.findViewById(R.id.clear_marker).performClick();
		// Clearing the mark empties the marker text.
		assertEquals("", text(menu, R.id.marker));

		// host.click returns the Intent the click started, and only its target class is checked
		// here.
		assertEquals(AltometerRealTimeActivity.class.getName(), host.click(menu, R.id.row_currentHeight).getComponent().getClassName());
		assertEquals(AltometerListActivity.class.getName(), host.click(menu, R.id.row_viewHeight).getComponent().getClassName());
		menu.findViewById(R.id.ivFinish).performClick();
		// The close button finishes the menu.
		assertTrue(menu.isFinishing());
	}

	/** Real-time altitude against the reference pressure; reset makes the current pressure the reference; save stores a named record. */
	@Test
	public void realTimeResetAndSave() {
		Activity menu = host.open(mainWithBarometer(), R.id.altometer, AltometerActivity.class);
		Activity live = host.open(menu, R.id.row_currentHeight, AltometerRealTimeActivity.class);
		// With no reading yet, the live screen shows the height at the reference, 0m.
		assertEquals("0m", text(live, R.id.tvCurrentHeight));
		reading(990f);
		// 990 hPa against 1019.46 reads 246m.
		assertEquals("246m", text(live, R.id.tvCurrentHeight));
		// Reset makes the current 990 hPa the reference, so the same reading then shows 0m and 980
		// hPa shows 85m.
		live.findViewById(R.id.btnReset).performClick();
		reading(990f);
		assertEquals("0m", text(live, R.id.tvCurrentHeight));
		reading(980f);
		assertEquals("85m", text(live, R.id.tvCurrentHeight));

		// cancelled naming stores nothing
		Intent ask = host.click(live, R.id.ivSave);
		Activity input = host.start(ask);
		// Closing the naming screen without a name must leave the live screen open and store
		// nothing.
		input.findViewById(R.id.ivFinish).performClick();
		// The naming screen's result code and intent are handed to the live screen by hand with
		// receiveResult.
		shadowOf(live).receiveResult(ask, shadowOf(input).getResultCode(), shadowOf(input).getResultIntent());
		assertFalse(live.isFinishing());
		assertEquals(0, records().getCount());

		ask = host.click(live, R.id.ivSave);
		assertEquals(InputNameActivity.class.getName(), ask.getComponent().getClassName());
		// The save request must carry the altometer flag set to true.
		assertTrue(ask.getBooleanExtra("altometer", false));
		input = host.start(ask);
		// Opens the on-screen keys and the English key set, then types P, E, A, K. The test does
		// not fix the letter case, so the name is compared ignoring case.
		input.findViewById(R.id.btnFastspell).performClick();
		input.findViewById(R.id.input_change_english).performClick();
		for (int key : new int[] {R.id.input_name_english_btn_P, R.id.input_name_english_btn_E,
				R.id.input_name_english_btn_A, R.id.input_name_english_btn_K}) {
			input.findViewById(key).performClick();
		}
		String name = text(input, R.id.etInputName);
		assertTrue(name.equalsIgnoreCase("peak"));
		input.findViewById(R.id.ivOK).performClick();
		shadowOf(live).receiveResult(ask, shadowOf(input).getResultCode(), shadowOf(input).getResultIntent());
		// Confirming a name saves the record and finishes the live screen.
		assertTrue(live.isFinishing());

		Cursor c = records();
		assertEquals(1, c.getCount());
		c.moveToFirst();
		assertEquals(name, c.getString(c.getColumnIndexOrThrow("name")));
		// The stored height keeps its decimals (85.4) while the screen shows 85m, and the stored
		// pressure is the last reading, 980.
		assertEquals(85.4, c.getDouble(c.getColumnIndexOrThrow("height")), 0.01);
		assertEquals(980.0, c.getDouble(c.getColumnIndexOrThrow("pressure")), 0.01);
		c.close();
		// the new reference outlives the screen
		live = host.open(menu, R.id.row_currentHeight, AltometerRealTimeActivity.class);
		// Reopened from the menu, 980 hPa still reads 85m, so the reference set by reset outlived
		// the closed screen.
		reading(980f);
		assertEquals("85m", text(live, R.id.tvCurrentHeight));
	}

	/** Turning the phone keeps the record list readable. */
	@Test
	public void recordListKeptWhenTurned() {
		// The record goes in through the provider before any screen opens.
		record("Foot", 12.5, 1000L);
		Activity menu = host.open(mainWithBarometer(), R.id.altometer, AltometerActivity.class);
		Intent open = host.click(menu, R.id.row_viewHeight);
		// Built with an ActivityController rather than host.open so the test can apply a
		// configuration change; setup takes the activity through create, start and resume.
		ActivityController<AltometerListActivity> screen = Robolectric.buildActivity(AltometerListActivity.class, open).setup();
		host.settle(500);
		Configuration turned = new Configuration(host.app.getResources().getConfiguration());
		turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
		// get() after configurationChange returns the activity in place after the turn, so the
		// list checked is the one in landscape.
		ListView rows = screen.configurationChange(turned).get().getListView();
		host.settle(300);
		assertEquals(1, rows.getCount());
		assertEquals("Foot", row(rows, 0, R.id.line1));
	}

	/**
	 * Writes a record straight through the provider, bypassing the screens; datetime alone decides
	 * the list order.
	 */
	private void record(String name, double height, long datetime) {
		ContentValues v = new ContentValues();
		v.put("name", name);
		v.put("height", height);
		v.put("pressure", 1000.0);
		v.put("datetime", datetime);
		host.app.getContentResolver().insert(TeltelioStore.AltometerColumns.CONTENT_URI, v);
	}

	private static String row(ListView list, int position, int line) {
		// getView with a null convertView builds a fresh row, so the row can be read even when the
		// list has not been laid out.
		View v = list.getAdapter().getView(position, null, list);
		return ((TextView) v.findViewById(line)).getText().toString();
	}

	/** Saved records are listed newest first; clearing asks first and empties the list. */
	@Test
	public void recordListShowsAndClears() {
		record("Foot", 12.5, 1000L);
		// Summit has the later datetime, 2000, so it is listed first.
		record("Summit", 84.6, 2000L);
		Activity menu = host.open(mainWithBarometer(), R.id.altometer, AltometerActivity.class);
		AltometerListActivity list = (AltometerListActivity) host.open(menu, R.id.row_viewHeight, AltometerListActivity.class);
		host.settle(500);
		assertEquals(host.app.getString(R.string.altometer_list_title), text(list, R.id.tvHeaderTitle));
		ListView rows = list.getListView();
		assertEquals(2, rows.getCount());
		assertEquals("Summit", row(rows, 0, R.id.line1));
		// The list shows the stored height to one decimal with an "m" suffix.
		assertEquals("84.6m", row(rows, 0, R.id.line2));
		assertEquals("Foot", row(rows, 1, R.id.line1));
		assertEquals(View.VISIBLE, list.findViewById(R.id.ivDelete).getVisibility());

		Intent confirm = host.click(list, R.id.ivDelete);
		assertEquals(ClearRecordActivity.class.getName(), confirm.getComponent().getClassName());
		// A cancelled confirmation must leave both records in place.
		shadowOf(list).receiveResult(confirm, Activity.RESULT_CANCELED, new Intent());
		host.settle(300);
		assertEquals(2, records().getCount());

		confirm = host.click(list, R.id.ivDelete);
		shadowOf(list).receiveResult(confirm, Activity.RESULT_OK, new Intent());
		host.settle(500);
		assertEquals(0, records().getCount());
		// rows is the ListView taken before clearing, so a count of 0 shows the list was refreshed
		// in place; the delete button then becomes INVISIBLE.
		assertEquals(0, rows.getCount());
		assertEquals(View.INVISIBLE, list.findViewById(R.id.ivDelete).getVisibility());
	}
}
