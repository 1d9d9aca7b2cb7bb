package com.teltelio.host;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.IInterface;
import android.os.Looper;
import android.os.RemoteCallbackList;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.teltelio.stubs.HttpFileServer;
import com.teltelio.stubs.club.ClubServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

/**
 * Runs the program the way the phone does, under Robolectric: a device with external storage mounted, a device
 * id and a network, the stand-in servers up, the launcher activity resolved from the manifest, and each activity
 * that a screen starts followed in turn.
 */
public class ProgramHost {
	public static final String DEVICE_ID = "860000000000001";
	private static HttpFileServer sHttp;
	private static Application sApp;
	public static ClubServer sClub;
	private static ProgramHost sRunningServices;

	public final Application app;
	private Activity mCurrent;
	private Map<String, ServiceController<? extends Service>> mServices;
	private int mStartId;

	public ProgramHost() {
		app = RuntimeEnvironment.getApplication();
		sRunningServices = null;
		startServers();
		if (app != sApp) {
			sApp = app;
			forgetEarlierScreens();
		}
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CALL_PHONE);
		shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceId(DEVICE_ID);
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
	}

	static synchronized void startServers() {
		if (sHttp != null) {
			return;
		}
		try {
			sHttp = new HttpFileServer(new File(System.getProperty("stub.root", "stubs"), "www"));
			sHttp.start(Integer.getInteger("http.proxyPort", 18080));
			sClub = new ClubServer();
			sClub.start(10000);
		} catch (java.net.BindException e) {
			// another Robolectric sandbox of this JVM runs them already
		} catch (Exception e) {
			throw new IllegalStateException("stand-in servers", e);
		}
	}

	/**
	 * Each test is a new process: the services' static callback lists lose what screens of earlier tests, never
	 * destroyed, left there (a service of this test would call them, and through them a service long gone).
	 */
	private static void forgetEarlierScreens() {
		for (String name : new String[] {"com.teltelio.android.map.NavigateMapServiceCallback",
				"com.teltelio.myclub.MyClubClientServiceCallBack", "com.teltelio.android.httpresume.MapDownloadServiceCallback"}) {
			try {
				Field f = Class.forName(name).getDeclaredField("mCallbacks");
				f.setAccessible(true);
				RemoteCallbackList<?> list = (RemoteCallbackList<?>) f.get(null);
				for (int i = list.getRegisteredCallbackCount() - 1; i >= 0; i--) {
					unregister(list, list.getRegisteredCallbackItem(i));
				}
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	@SuppressWarnings("unchecked")
	private static <T extends IInterface> void unregister(RemoteCallbackList<T> list, Object callback) {
		list.unregister((T) callback);
	}

	/** The launcher activity's intent, as the home screen builds it from the manifest. */
	public Intent launcherIntent() {
		return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
	}

	/** Starts the activity the intent names and lets its looper and threads settle. */
	public Activity start(Intent intent) {
		try {
			Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent).setup();
			mCurrent = c.get();
			settle(500);
			return mCurrent;
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** From now on the host runs the services the program starts, as the phone does (see runServices). */
	public void withServices() {
		mServices = new HashMap<>();
		sRunningServices = this;
	}

	/** The host that runs the program's services, or null: HostInstrumentation has it answer the binds. */
	static ProgramHost runningServices() {
		return sRunningServices;
	}

	/**
	 * What the phone does with the services the program starts: each is created on its first start, gets every
	 * start command, and answers the screens' binds with its binder (answerBind).
	 */
	private void runServices() {
		Intent i;
		while ((i = shadowOf(app).getNextStartedService()) != null) {
			ServiceController<? extends Service> c = mServices.get(i.getComponent().getClassName());
			if (c == null) {
				c = create(i);
			}
			c.withIntent(i).startCommand(0, ++mStartId);
		}
	}

	/** Creates the service; it is running from then on, for the binds that its creation lets the looper answer. */
	private ServiceController<? extends Service> create(Intent i) {
		ServiceController<? extends Service> c;
		try {
			c = Robolectric.buildService(Class.forName(i.getComponent().getClassName()).asSubclass(Service.class), i);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
		mServices.put(i.getComponent().getClassName(), c);
		return c.create();
	}

	/**
	 * A bind, as the phone answers it: the services the program started are created first (the bound one too when
	 * the bind asks to create it), and the bind gets the bound service's binder.
	 */
	void answerBind(Intent intent, int flags) {
		runServices();
		ServiceController<? extends Service> c = mServices.get(intent.getComponent().getClassName());
		if (c == null && (flags & Context.BIND_AUTO_CREATE) != 0) {
			c = create(intent);
		}
		if (c != null) {
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), c.get().onBind(intent));
		}
	}

	/** The running service of the given class, or null. */
	public <T extends Service> T service(Class<T> cls) {
		ServiceController<? extends Service> c = mServices.get(cls.getName());
		return c == null ? null : cls.cast(c.get());
	}

	/** Runs the main looper for the given wall time, so background threads can post back. */
	public void settle(long millis) {
		long end = System.currentTimeMillis() + millis;
		do {
			if (mServices != null) {
				runServices();
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return;
			}
		} while (System.currentTimeMillis() < end);
	}

	/** Waits up to the given time for the program to start another activity; null if it starts none. */
	public Intent nextStarted(long millis) {
		long end = System.currentTimeMillis() + millis;
		Intent next;
		while ((next = shadowOf(app).getNextStartedActivity()) == null && System.currentTimeMillis() < end) {
			settle(100);
		}
		return next;
	}

	/** Clicks the view and returns what it starts (null if nothing within 3 s). */
	public Intent click(Activity a, int id) {
		a.findViewById(id).performClick();
		settle(200);
		return nextStarted(3000);
	}

	/** Clicks the view and opens the screen it starts, which is to be of the class given. */
	public Activity open(Activity from, int id, Class<?> expected) {
		Intent next = click(from, id);
		assertEquals(expected.getName(), next.getComponent().getClassName());
		return start(next);
	}

	public static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	public static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	public Activity current() {
		return mCurrent;
	}

	/** What the screen shows: each visible text, the dialog on top and the last toast. */
	public static String describe(Activity a) {
		StringBuilder sb = new StringBuilder("== " + a.getClass().getName() + " ==\n");
		collect(a.getWindow().getDecorView(), sb, "  ");
		Dialog d = ShadowDialog.getLatestDialog();
		if (d != null && d.isShowing()) {
			sb.append("  [dialog]\n");
			collect(d.getWindow().getDecorView(), sb, "    ");
		}
		if (ShadowToast.getTextOfLatestToast() != null) {
			sb.append("  [toast] ").append(ShadowToast.getTextOfLatestToast()).append('\n');
		}
		return sb.toString();
	}

	private static void collect(View v, StringBuilder sb, String indent) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView) {
			CharSequence t = ((TextView) v).getText();
			if (t != null && t.length() > 0) {
				sb.append(indent).append(v.getClass().getSimpleName()).append(": ").append(t).append('\n');
			}
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				collect(g.getChildAt(i), sb, indent);
			}
		}
	}

	/** Starts the program from the given intent and follows the activities it starts, printing each screen. */
	public void run(Intent intent, int maxScreens, PrintStream out) {
		for (int i = 0; intent != null && i < maxScreens; i++) {
			Activity a = start(intent);
			Intent next = nextStarted(8000);
			out.print(describe(a));
			intent = next;
		}
	}
}
