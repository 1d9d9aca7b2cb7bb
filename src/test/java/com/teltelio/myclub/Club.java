package com.teltelio.myclub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.teltelio.android.map.R;
import com.teltelio.android.map.TeltelioMap;
import com.teltelio.host.ProgramHost;
import com.teltelio.myclub.group.CreateUpdateGroupActivity;
import com.teltelio.myclub.tcpclient.SocketManager;
import com.teltelio.settings.configs.MyClubConfig;
import com.teltelio.settings.configs.TeltelioConfig;
import com.teltelio.stubs.club.ClubServer;
import com.teltelio.stubs.club.ClubState;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

/**
 * The club part of the program for the club tests: the device (ProgramHost) on its own device code, the club
 * service as the screens start and bind it (Robolectric creates no service for startService/bindService, so the
 * real service is created here and its binder handed to every bindService of the screens), the club server
 * stand-in, and the screens started the way the program starts them.
 */
public class Club {
	public final ProgramHost host;
	public final ClubServer server;
	public ServiceController<MyClubClientService> service;
	/** This test's device code: the server keeps its users for the whole run, so each test is another device. */
	public final String dev;
	/** The main screen the club was entered from (set by login). */
	public Activity map;
	private static int sDevices = 0;
	private final List<ClubState.Peer> mPeers = new ArrayList<ClubState.Peer>();
	private final Map<Activity, ActivityController<? extends Activity>> mScreens = new HashMap<Activity, ActivityController<? extends Activity>>();

	public Club() {
		host = new ProgramHost();
		server = ProgramHost.sClub;
		dev = String.format("8610000000%05d", ++sDevices);
		shadowOf(host.app.getSystemService(TelephonyManager.class)).setDeviceId(dev);
		// The app's statics outlive a test in this JVM: start each test from fresh settings and socket layer.
		setStatic(MyClubConfig.class, "mConfig", null);
		setStatic(TeltelioConfig.class, "mConfig", null);
		SocketManager.unInitInstance();
	}

	/**
	 * The club service, created as the first startService of the program creates it; its binder then goes to each
	 * bindService of the screens.
	 */
	public void startService() {
		service = Robolectric.buildService(MyClubClientService.class).create();
		Intent intent = new Intent(host.app, MyClubClientService.class);
		IBinder binder = service.get().onBind(intent);
		shadowOf(host.app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), binder);
	}

	/** Ends the test's club session: the screens, the service (and with it the socket layer), the peers (ProgramHost drops the callbacks). */
	public void close() {
		for (ClubState.Peer p : mPeers)
			p.logout();
		for (ActivityController<? extends Activity> c : mScreens.values())
			if (!c.get().isDestroyed())
				c.pause().stop().destroy();
		if (service != null)
			service.destroy();
	}

	/**
	 * Sends what send taps while the server answers nothing, as over a slow network, closes the
	 * screen that send returns, and waits past the screens' 40 s timeout: the progress dialog is
	 * still the latest, so no failure came up afterwards.
	 */
	public void leaveBeforeAnswer(Supplier<Activity> send) {
		Dialog progress;
		synchronized (serverLock()) {
			Activity screen = send.get();
			progress = ShadowDialog.getLatestDialog();
			screen.findViewById(R.id.ivFinish).performClick();
			settle(300);
		}
		settle(1000);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(41));
		assertSame(progress, ShadowDialog.getLatestDialog());
	}

	/** The club server's state: while a thread holds this lock, the server answers no request. */
	private Object serverLock() {
		try {
			Field f = ClubServer.class.getDeclaredField("mState");
			f.setAccessible(true);
			return f.get(server);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	static void setStatic(Class<?> c, String name, Object value) {
		try {
			Field f = c.getDeclaredField(name);
			f.setAccessible(true);
			f.set(null, value);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Starts the activity the intent names, as the program starts it, and lets its looper and threads settle. */
	public Activity start(Intent intent) {
		try {
			Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent).setup();
			mScreens.put(c.get(), c);
			settle(300);
			return c.get();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Lets the program run for the time given; the screens that finished meanwhile are destroyed, as the system does. */
	public void settle(long millis) {
		host.settle(millis);
		for (ActivityController<? extends Activity> c : mScreens.values())
			if (c.get().isFinishing() && !c.get().isDestroyed())
				c.pause().stop().destroy();
	}

	/** The main screen, as the program shows it behind the licence check. */
	public Activity map() {
		return start(new Intent(host.app, TeltelioMap.class));
	}

	/** The device's club user (registered on the server for this device by the call centre) logs in: main screen, My club, OK. Returns MainUI. */
	public Activity login(String nick) {
		return login(nick, false);
	}

	/** The same, with the login screen's "hide" box as given. */
	public Activity login(String nick, boolean hide) {
		server.addUser(nick, dev, "13800000001");
		map = map();
		startService();
		Activity login = open(map, R.id.myclub, LoginUI.class);
		((CheckBox) login.findViewById(R.id.chbHide)).setChecked(hide);
		login.findViewById(R.id.ivOk).performClick();
		return start(expect(MainUI.class, 10000));
	}

	/** The activity the program starts next, checked to be of the class. */
	public Intent expect(Class<? extends Activity> expected, long millis) {
		Intent next = host.nextStarted(millis);
		assertNotNull(expected.getSimpleName() + " not opened", next);
		assertEquals(expected.getName(), next.getComponent().getClassName());
		return next;
	}

	/** The next request the program makes for a system screen with this action; an empty intent (which Android refuses) is passed over. */
	public Intent expectAction(String action, long millis) {
		Intent next = host.nextStarted(millis);
		if (next != null && next.getAction() == null && next.getComponent() == null)
			next = host.nextStarted(millis);
		assertNotNull(action + " not requested", next);
		assertEquals(action, next.getAction());
		return next;
	}

	/** Clicks the view and starts the activity the program opens for it. */
	public Activity open(Activity from, int viewId, Class<? extends Activity> expected) {
		from.findViewById(viewId).performClick();
		return start(expect(expected, 5000));
	}

	/** Turns the device: the screen, which handles no configuration change itself, is recreated for the new orientation. Returns the new screen. */
	public Activity rotate(Activity screen) {
		ActivityController<? extends Activity> c = mScreens.remove(screen);
		Configuration config = new Configuration(screen.getResources().getConfiguration());
		config.orientation = config.orientation == Configuration.ORIENTATION_LANDSCAPE ? Configuration.ORIENTATION_PORTRAIT : Configuration.ORIENTATION_LANDSCAPE;
		c.configurationChange(config);
		mScreens.put(c.get(), c);
		settle(300);
		return c.get();
	}

	/** A screen started for a result returns it: the caller is stopped meanwhile and resumed with the result, as on the device. */
	public void result(Activity caller, Intent started, int code, Intent data) {
		ActivityController<? extends Activity> c = mScreens.get(caller);
		c.pause().stop();
		shadowOf(caller).receiveResult(started, code, data);
		c.restart().start().resume();
		settle(300);
	}

	/** Touches the view as the user does (the club's edit fields open their pickers on touch). */
	public void touchOnly(View v) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
	}

	/** Touches the view and returns the activity it starts. */
	public Intent touch(View v) {
		touchOnly(v);
		Intent next = host.nextStarted(3000);
		assertNotNull("touch opened nothing", next);
		return next;
	}

	/** A second club user on its own device, logged in to the server. */
	public ClubState.Peer peer(String nick, boolean needApproval) {
		ClubState.Peer p = server.addPeer(nick, String.format("8620000000%05d", ++sDevices), needApproval, "13900000002");
		mPeers.add(p);
		return p;
	}

	/** The text of a view in a list row, as the list's adapter shows it. */
	public static String rowText(ListView list, int position, int viewId) {
		View row = list.getAdapter().getView(position, null, list);
		return ((TextView) row.findViewById(viewId)).getText().toString();
	}

	/** Picks a list row as the user does and returns the activity the program opens for it. */
	public Intent pick(ListView list, int position) {
		shadowOf(list).performItemClick(position);
		Intent next = host.nextStarted(5000);
		assertNotNull("row " + position + " opened nothing", next);
		return next;
	}

	/** Creates a group from the group list's create button: name typed on the input screen, the auth spinner at the position, OK. Returns the create screen. */
	public Activity createGroup(Activity groups, String name, int auth) {
		Activity create = open(groups, R.id.ivCreate, CreateUpdateGroupActivity.class);
		Intent input = touch(create.findViewById(R.id.etName));
		result(create, input, Activity.RESULT_OK, new Intent().putExtra("input", name));
		((Spinner) create.findViewById(R.id.spAuthType)).setSelection(auth);
		create.findViewById(R.id.ivOK).performClick();
		settle(1000);
		return create;
	}

	/** Waits for the club's status-bar notification (one at a time, each replacing the last) to open the screen, and returns its intent. */
	public Intent notification(Class<? extends Activity> screen) {
		NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
		long end = System.currentTimeMillis() + 8000;
		Intent open = null;
		while (System.currentTimeMillis() < end) {
			List<Notification> all = shadowOf(nm).getAllNotifications();
			open = all.isEmpty() ? null : shadowOf(all.get(0).contentIntent).getSavedIntent();
			if (open != null && screen.getName().equals(open.getComponent().getClassName()))
				return open;
			settle(100);
		}
		throw new AssertionError("no notification for " + screen.getSimpleName() + ", last: " + open);
	}
}
