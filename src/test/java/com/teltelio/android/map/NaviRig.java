package com.teltelio.android.map;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.teltelio.android.parcel.POIParcel;
import com.teltelio.gowhere.DlgOperationTip;
import com.teltelio.host.ProgramHost;
import com.teltelio.routes.RoutesAddIntermediateActivity;
import com.teltelio.settings.SettingMainActivity;
import com.teltelio.settings.configs.TeltelioConfig;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Test helper for the map and navigation screens: the device of ProgramHost with GPS on or off, the voice data
 * in Gou (as the welcome screen copies it), NavigateMapService created as the main screen starts it, service
 * starts handed to it and its binder given to binding screens as the system does, positions and satellites sent
 * through the LocationManager.
 */
public class NaviRig {
	public final ProgramHost host = new ProgramHost();
	public final LocationManager lm = host.app.getSystemService(LocationManager.class);
	public final ServiceController<NavigateMapService> service;
	private final List<ActivityController<? extends Activity>> mActivities = new ArrayList<ActivityController<? extends Activity>>();
	private final List<ActivityController<? extends Activity>> mPaused = new ArrayList<ActivityController<? extends Activity>>();
	private int mStartId = 1;
	private GnssStatus mSky;
	private long mSkySent;
	private long mFixTime;

	public NaviRig(boolean gps) {
		// the engine keeps its settings for the life of the process: start from the factory settings
		new SettingMainActivity().ResetAllToDefault();
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, gps);
		File gou = new File(TeltelioConfig.PATH_GOU);
		gou.mkdirs();
		try {
			Files.copy(new File("src/main/assets/Resource.irf").toPath(), new File(gou, "Resource.irf").toPath(),
					StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		Intent intent = new Intent(host.app, NavigateMapService.class);
		service = Robolectric.buildService(NavigateMapService.class, intent).create();
		shadowOf(host.app).setComponentNameAndServiceForBindService(new ComponentName(host.app, NavigateMapService.class),
				service.get().onBind(intent));
	}

	/** Starts the screen the intent names over the current one, which is paused until it comes back on top. */
	public <T extends Activity> T start(Intent intent) {
		try {
			Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			ActivityController<? extends Activity> top = top();
			if (top != null) {
				top.pause();
				mPaused.add(top);
			}
			ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent).setup();
			mActivities.add(c);
			pump(300);
			@SuppressWarnings("unchecked")
			T a = (T) c.get();
			return a;
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	public static POIParcel gasStation() {
		return new POIParcel(1003, 110105, 0, 11647500, 3996200, "望京加油站", "朝阳区广顺南大街8号", "010-64700001", 0);
	}

	public static POIParcel park() {
		return new POIParcel(1002, 110105, 0, 11648200, 3998800, "望京公园", "朝阳区广顺北大街", "", 0);
	}

	/** A point 310 m north-east of 11647500,3995840, where the GPS-off tests start. */
	public static POIParcel corner() {
		return new POIParcel(0, 110105, 0, 11647800, 3996000, "广顺南大街路口", "", "", 0);
	}

	/**
	 * With GPS off, from 400 m south of the gas station: a navigation there (simulation declined), then, from a new
	 * navigation screen, the corner added to the route as a way point and the simulation run.
	 */
	public NavigateMapActivity viaCorner() {
		place(11647500, 3995840);
		NavigateMapActivity nav = start(new Intent(host.app, NavigateMapActivity.class).putExtra("Parcelable", gasStation()));
		answer(nav, DlgOperationTip.class, R.id.cancel);
		press(nav, R.id.ivFinish);
		pump(300);
		nav = start(new Intent(host.app, NavigateMapActivity.class).putExtra("Parcelable", corner()));
		answer(nav, RoutesAddIntermediateActivity.class, R.id.current_routes);
		answer(nav, DlgOperationTip.class, R.id.make_certain);
		return nav;
	}

	/** With GPS off, makes x,y the current position the way the user does: its map, then the home button. */
	public void place(long x, long y) {
		Activity map = start(new Intent(host.app, ExploreMapActivity.class)
				.putExtra("Parcelable", new POIParcel(0, 0, 0, x, y, "", "", "", 0)));
		press(map, R.id.ivHome);
		map.finish();
		pump(200);
	}

	/** Hands a new intent to a running singleTop activity, as the system does when it is on top. */
	public void newIntent(Activity a, Intent intent) {
		for (ActivityController<? extends Activity> c : mActivities) {
			if (c.get() == a) {
				c.newIntent(intent);
			}
		}
		pump(300);
	}

	/** Runs the main looper for the given wall time, handing started services to NavigateMapService. */
	public void pump(long millis) {
		long end = System.currentTimeMillis() + millis;
		do {
			Intent s;
			while ((s = shadowOf(host.app).getNextStartedService()) != null) {
				if (NavigateMapService.class.getName().equals(s.getComponent().getClassName())) {
					service.withIntent(s).startCommand(0, mStartId++);
				}
			}
			if (mSky != null && System.currentTimeMillis() - mSkySent > 1000) {
				mSkySent = System.currentTimeMillis();
				shadowOf(lm).simulateGnssStatus(mSky);
			}
			host.settle(100);
			for (ActivityController<? extends Activity> c : mActivities) {
				if (c.get().isFinishing() && !c.get().isDestroyed()) {
					if (!mPaused.remove(c)) {
						c.pause();
					}
					c.stop().destroy();
				}
			}
			ActivityController<? extends Activity> top = top();
			if (top != null && mPaused.remove(top)) {
				top.resume();
			}
		} while (System.currentTimeMillis() < end);
	}

	private ActivityController<? extends Activity> top() {
		for (int i = mActivities.size() - 1; i >= 0; i--) {
			if (!mActivities.get(i).get().isDestroyed()) {
				return mActivities.get(i);
			}
		}
		return null;
	}

	public boolean waitFor(BooleanSupplier cond, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (!cond.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			pump(100);
		}
		return true;
	}

	/** The next activity the program starts (of any screen), waiting up to the given time. */
	public Intent next(long millis) {
		long end = System.currentTimeMillis() + millis;
		Intent next;
		while ((next = shadowOf(host.app).getNextStartedActivity()) == null && System.currentTimeMillis() < end) {
			pump(100);
		}
		return next;
	}

	/** Gives a result the started screen set back to the screen that started it for result. */
	public void result(Activity parent, Activity child) {
		Intent started = shadowOf(parent).getNextStartedActivityForResult().intent;
		shadowOf(parent).receiveResult(started, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		pump(300);
	}

	/** Opens the screen the given one starts for result, presses a view on it and hands the result back. */
	public Activity answer(Activity parent, Class<? extends Activity> expected, int button) {
		Intent ask = next(3000);
		if (ask == null || !expected.getName().equals(ask.getComponent().getClassName())) {
			throw new AssertionError("expected " + expected.getName() + ", started " + ask);
		}
		Activity prompt = start(ask);
		press(prompt, button);
		result(parent, prompt);
		return prompt;
	}

	/** A GPS fix at the given degrees; from then on six satellites in use are reported each second. */
	public void fix(double lon, double lat) {
		fix(lon, lat, 10);
	}

	/** A GPS fix at the given degrees and speed in m/s. */
	public void fix(double lon, double lat, float speed) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLongitude(lon);
		l.setLatitude(lat);
		l.setAccuracy(5);
		l.setSpeed(speed);
		// a receiver reports at most one fix a second
		mFixTime = Math.max(System.currentTimeMillis(), mFixTime + 1000);
		l.setTime(mFixTime);
		l.setElapsedRealtimeNanos(System.nanoTime());
		shadowOf(lm).simulateLocation(l);
		GnssStatus.Builder b = new GnssStatus.Builder();
		for (int i = 1; i <= 6; i++) {
			b.addSatellite(GnssStatus.CONSTELLATION_GPS, i, 30 + i, 45, 30 * i, true, true, true, false, 0, false, 0);
		}
		mSky = b.build();
	}

	/** A fix at the given degrees, waiting until the navigation service has taken it as the current position. */
	public void driveTo(double lon, double lat, float speed) {
		fix(lon, lat, speed);
		final String pos = (long) (lon * 1e5) + "," + (long) (lat * 1e5);
		if (!waitFor(() -> pos.equals(service.get().getCurrentPos()), 6000)) {
			throw new AssertionError("position " + pos + " not taken");
		}
	}

	/** From now on the given satellites are reported each second. */
	public void sky(GnssStatus status) {
		mSky = status;
		mSkySent = 0;
	}

	/** A tap at view pixel x,y. */
	public static void tap(View v, float x, float y) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x, y, 0));
	}

	/** A one-finger drag from x,y to x2,y2. */
	public static void drag(View v, float x, float y, float x2, float y2) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 5; i++) {
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + 30 * i, MotionEvent.ACTION_MOVE, x + (x2 - x) * i / 5, y + (y2 - y) * i / 5, 0));
		}
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, x2, y2, 0));
	}

	/** Presses a view, which must be on screen for the user to press it. */
	public static void press(Activity a, int id) {
		View v = a.findViewById(id);
		if (!v.isShown()) {
			throw new AssertionError(a.getResources().getResourceEntryName(id) + " is not on screen");
		}
		v.performClick();
	}

	public static boolean shown(Activity a, int id) {
		return a.findViewById(id).isShown();
	}

	public void close() {
		for (int i = mActivities.size() - 1; i >= 0; i--) {
			ActivityController<? extends Activity> c = mActivities.get(i);
			if (!c.get().isDestroyed()) {
				if (!mPaused.contains(c)) {
					c.pause();
				}
				c.stop().destroy();
			}
		}
		service.destroy();
	}
}
