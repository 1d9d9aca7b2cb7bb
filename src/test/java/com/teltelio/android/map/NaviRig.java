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
import android.widget.TextView;

import com.teltelio.android.parcel.POIParcel;
import com.teltelio.host.ProgramHost;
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
class NaviRig {
	final ProgramHost host = new ProgramHost();
	final LocationManager lm = host.app.getSystemService(LocationManager.class);
	final ServiceController<NavigateMapService> service;
	private final List<ActivityController<? extends Activity>> mActivities = new ArrayList<ActivityController<? extends Activity>>();
	private final List<ActivityController<? extends Activity>> mPaused = new ArrayList<ActivityController<? extends Activity>>();
	private int mStartId = 1;
	private GnssStatus mSky;
	private long mSkySent;

	NaviRig(boolean gps) {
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
	<T extends Activity> T start(Intent intent) {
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

	/** With GPS off, makes x,y the current position the way the user does (G12): its map, then the home button. */
	void place(long x, long y) {
		Activity map = start(new Intent(host.app, ExploreMapActivity.class)
				.putExtra("Parcelable", new POIParcel(0, 0, 0, x, y, "", "", "", 0)));
		map.findViewById(R.id.ivHome).performClick();
		map.finish();
		pump(200);
	}

	/** Hands a new intent to a running singleTop activity, as the system does when it is on top. */
	void newIntent(Activity a, Intent intent) {
		for (ActivityController<? extends Activity> c : mActivities) {
			if (c.get() == a) {
				c.newIntent(intent);
			}
		}
		pump(300);
	}

	/** Runs the main looper for the given wall time, handing started services to NavigateMapService. */
	void pump(long millis) {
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

	boolean waitFor(BooleanSupplier cond, long millis) {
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
	Intent next(long millis) {
		long end = System.currentTimeMillis() + millis;
		Intent next;
		while ((next = shadowOf(host.app).getNextStartedActivity()) == null && System.currentTimeMillis() < end) {
			pump(100);
		}
		return next;
	}

	/** Gives a result the started screen set back to the screen that started it for result. */
	void result(Activity parent, Activity child) {
		Intent started = shadowOf(parent).getNextStartedActivityForResult().intent;
		shadowOf(parent).receiveResult(started, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		pump(300);
	}

	/** A GPS fix at the given degrees; from then on six satellites in use are reported each second. */
	void fix(double lon, double lat) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLongitude(lon);
		l.setLatitude(lat);
		l.setAccuracy(5);
		l.setSpeed(10);
		l.setTime(System.currentTimeMillis());
		l.setElapsedRealtimeNanos(System.nanoTime());
		shadowOf(lm).simulateLocation(l);
		GnssStatus.Builder b = new GnssStatus.Builder();
		for (int i = 1; i <= 6; i++) {
			b.addSatellite(GnssStatus.CONSTELLATION_GPS, i, 30 + i, 45, 30 * i, true, true, true, false, 0, false, 0);
		}
		mSky = b.build();
	}

	/** A tap at view pixel x,y. */
	static void tap(View v, float x, float y) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x, y, 0));
	}

	/** A one-finger drag from x,y to x2,y2. */
	static void drag(View v, float x, float y, float x2, float y2) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 5; i++) {
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + 30 * i, MotionEvent.ACTION_MOVE, x + (x2 - x) * i / 5, y + (y2 - y) * i / 5, 0));
		}
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, x2, y2, 0));
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	static boolean shown(Activity a, int id) {
		return a.findViewById(id).getVisibility() == View.VISIBLE;
	}

	void close() {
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
