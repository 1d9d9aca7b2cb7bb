package com.teltelio.android.map;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.IBinder;
import android.view.View;

import com.teltelio.android.tools.TeltelioTools;
import com.teltelio.host.ProgramHost;
import com.teltelio.settings.configs.TeltelioConfig;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.Permission;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The phone the start, map and settings tests run on: ProgramHost's device with its storage pinned to a fresh folder through the
 * app's own custom storage setting, the network as the test needs it, and the part the system plays for the app's
 * services (a started service is created and gets its start commands; a later bind gets the service's binder).
 */
public class TestPhone {
	public final ProgramHost host = new ProgramHost();
	public final Application app = host.app;
	public final File sd;
	public final File gou;
	/** Class names of the services the app started, in order. */
	public final List<String> started = new ArrayList<>();
	private final Map<String, ServiceController<? extends Service>> mServices = new HashMap<>();
	private int mStartId;
	private static TestPhone sCurrent;
	private final String[] mSaved;
	private final boolean[] mSavedFlags;

	public TestPhone() {
		sd = new File(Environment.getExternalStorageDirectory(), "card" + System.nanoTime());
		gou = new File(sd, "Gou");
		gou.mkdirs();
		TeltelioConfig.initPreferences(app);
		TeltelioConfig cfg = TeltelioConfig.getInstance();
		mSaved = new String[] { TeltelioConfig.PATH_SDCARD, TeltelioConfig.PATH_GOU, cfg.getCustomSdPath(), cfg.getSoftUpdateTime() };
		mSavedFlags = new boolean[] { cfg.isNationMap(), cfg.getGpsStatus() };
		sCurrent = this;
		cfg.setCustomSdPath(sd.getAbsolutePath());
	}

	/**
	 * After a test: stops the services served and puts back the settings the app keeps in static state (its
	 * config and storage path outlive a test in the same JVM), so the next test starts as it would have.
	 */
	public static void restore() {
		TestPhone p = sCurrent;
		sCurrent = null;
		if (p == null) {
			return;
		}
		for (ServiceController<? extends Service> c : p.mServices.values()) {
			try {
				c.destroy();
			} catch (RuntimeException e) {
				// a service that cannot stop cleanly here is left to the next test's new application
			}
		}
		TeltelioConfig cfg = TeltelioConfig.getInstance();
		TeltelioConfig.PATH_SDCARD = p.mSaved[0];
		TeltelioConfig.PATH_GOU = p.mSaved[1];
		TeltelioConfig.HAS_SDCARD_PATH = false;
		cfg.setCustomSdPath(p.mSaved[2]);
		cfg.setSoftUpdateTime(p.mSaved[3]);
		cfg.setNationMap(p.mSavedFlags[0]);
		cfg.setGpsStatus(p.mSavedFlags[1]);
	}

	/** Takes the storage setting the way WelcomeActivity does at each start (for screens a test starts directly). */
	public TestPhone useStorage() {
		TeltelioConfig.initPreferences(app);
		TeltelioConfig.HAS_SDCARD_PATH = false;
		TeltelioTools.saveSdPath(true);
		return this;
	}

	/** Province map data on the card: the base map with the served version file, and one province folder. */
	public TestPhone provinceMaps() throws IOException {
		put("Gou/basemap/sw.ver", new String(served("dev.mapvendor.example/map/321/sw.ver"), "UTF-8"));
		new File(gou, "beijing").mkdirs();
		return this;
	}

	/** From the launcher to FriendlyTipActivity, which is started and returned. */
	public Activity toFriendlyTip() {
		host.start(host.launcherIntent());
		Intent next = host.nextStarted(10000);
		if (next == null || !FriendlyTipActivity.class.getName().equals(next.getComponent().getClassName())) {
			throw new AssertionError("expected FriendlyTipActivity, got " + next);
		}
		return host.start(next);
	}

	/** A file under the storage root, with its folders made. */
	public File put(String path, String text) throws IOException {
		File f = new File(sd, path);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes("UTF-8"));
		return f;
	}

	/** The served stand-in file stubs/www/<host>/<path>. */
	public static byte[] served(String hostAndPath) throws IOException {
		return Files.readAllBytes(new File(System.getProperty("stub.root", "stubs"), "www/" + hostAndPath).toPath());
	}

	public static byte[] read(File f) throws IOException {
		return Files.readAllBytes(f.toPath());
	}

	public TestPhone offline() {
		return network(-1);
	}

	/** Wi-Fi connected, mobile data off. */
	public TestPhone wifi() {
		return network(ConnectivityManager.TYPE_WIFI);
	}

	/** Only the given network type connected (-1: none); the other one disconnected. */
	private TestPhone network(int type) {
		ShadowConnectivityManager cm = shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));
		NetworkInfo active = null;
		for (int t : new int[] { ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI }) {
			NetworkInfo.State state = t == type ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED;
			NetworkInfo info = ShadowNetworkInfo.newInstance(t == type ? NetworkInfo.DetailedState.CONNECTED
					: NetworkInfo.DetailedState.DISCONNECTED, t, 0, true, state);
			cm.setNetworkInfo(t, info);
			if (t == type) {
				active = info;
			}
		}
		cm.setActiveNetworkInfo(active);
		return this;
	}

	/** Runs the service class as the system would once the app starts it; binds after the start get its binder. */
	public <T extends Service> T serve(Class<T> cls) {
		ComponentName cn = new ComponentName(app, cls);
		ServiceController<T> c = Robolectric.buildService(cls, new Intent().setComponent(cn)).create();
		mServices.put(cls.getName(), c);
		IBinder b = c.get().onBind(new Intent().setComponent(cn));
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(cn), cn, b);
		return c.get();
	}

	/** Hands the service start and stop requests made so far to the services served. */
	public void deliverServices() {
		Intent i;
		while ((i = shadowOf(app).getNextStartedService()) != null) {
			started.add(i.getComponent().getClassName());
			ServiceController<? extends Service> c = mServices.get(i.getComponent().getClassName());
			if (c != null) {
				c.get().onStartCommand(i, 0, ++mStartId);
			}
		}
	}

	/** Runs the main looper and the services until the condition holds or the time is up. */
	public boolean waitFor(BooleanSupplier done, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (true) {
			deliverServices();
			if (done.getAsBoolean()) {
				return true;
			}
			if (System.currentTimeMillis() > end) {
				return false;
			}
			host.settle(100);
		}
	}

	public <T extends Activity> ActivityController<T> launch(Class<T> cls, Intent intent) {
		ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
		host.settle(300);
		deliverServices();
		return c;
	}

	public static AlertDialog dialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		return d instanceof AlertDialog && d.isShowing() ? (AlertDialog) d : null;
	}

	/** Presses a button of the dialog on top. */
	public void press(int which) {
		dialog().getButton(which).performClick();
		host.settle(200);
	}

	/** Presses a dialog button whose action ends the process (see ExitTrap). */
	public void pressExpectingExit(int which) {
		try {
			press(which);
		} catch (SecurityException e) {
			// the exit ExitTrap caught
		}
	}

	public static boolean shown(Activity a, int id) {
		View v = a.findViewById(id);
		return v != null && v.getVisibility() == View.VISIBLE;
	}

	/** Catches System.exit while the test runs, as the process end the program asks for. */
	public static class ExitTrap extends SecurityManager implements AutoCloseable {
		public volatile Integer status;

		public ExitTrap() {
			System.setSecurityManager(this);
		}

		@Override
		public void checkExit(int s) {
			status = s;
			throw new SecurityException("System.exit(" + s + ")");
		}

		@Override
		public void checkPermission(Permission perm) {
		}

		@Override
		public void checkPermission(Permission perm, Object context) {
		}

		@Override
		public void close() {
			System.setSecurityManager(null);
		}
	}
}
