package com.teltelio.myclub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.teltelio.host.ProgramHost;
import com.teltelio.myclub.tcpclient.SocketManager;
import com.teltelio.settings.configs.MyClubConfig;
import com.teltelio.stubs.club.ClubServer;
import com.teltelio.stubs.club.ClubState;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;

/**
 * The club part of the program for the club tests: the device (ProgramHost), the club service as the screens start
 * and bind it (Robolectric creates no service for startService/bindService, so the real service is created here and
 * its binder handed to every bindService of the screens), and the club server stand-in.
 */
public class Club {
	public final ProgramHost host;
	public final ClubServer server;
	public final ServiceController<MyClubClientService> service;
	/** This test's device code: the server keeps its users for the whole run, so each test is another device. */
	public final String dev;
	private static int sDevices = 0;

	public Club() {
		host = new ProgramHost();
		server = ProgramHost.sClub;
		dev = String.format("8610000000%05d", ++sDevices);
		shadowOf(host.app.getSystemService(TelephonyManager.class)).setDeviceId(dev);
		// The app's statics outlive a test in this JVM: start each test from a fresh club config and socket layer.
		setStatic(MyClubConfig.class, "mConfig", null);
		SocketManager.unInitInstance();
		service = Robolectric.buildService(MyClubClientService.class).create();
		IBinder binder = service.get().onBind(new Intent(host.app, MyClubClientService.class));
		shadowOf(host.app).setComponentNameAndServiceForBindService(new ComponentName(host.app, MyClubClientService.class), binder);
	}

	/** Ends the test's club session: the service (and with it the socket layer) and the screens' callbacks. */
	public void close() {
		while (MyClubClientServiceCallBack.mCallbacks.getRegisteredCallbackCount() > 0) {
			int n = MyClubClientServiceCallBack.mCallbacks.beginBroadcast();
			for (int i = 0; i < n; i++)
				MyClubClientServiceCallBack.mCallbacks.unregister(MyClubClientServiceCallBack.mCallbacks.getBroadcastItem(i));
			MyClubClientServiceCallBack.mCallbacks.finishBroadcast();
		}
		service.destroy();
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

	/** The device's club user (registered on the server for this device), logged in from the club's login screen: returns MainUI. */
	public Activity login(String nick) {
		server.addUser(nick, dev, "13800000001");
		Activity login = host.start(new Intent(host.app, LoginUI.class));
		host.settle(1500);
		login.findViewById(com.teltelio.android.map.R.id.ivOk).performClick();
		Intent next = host.nextStarted(10000);
		assertNotNull("LoginUI opened nothing", next);
		assertEquals(MainUI.class.getName(), next.getComponent().getClassName());
		return host.start(next);
	}

	/** Clicks the view and starts the activity the program opens for it. */
	public Activity open(Activity from, int viewId, Class<? extends Activity> expected) {
		View v = from.findViewById(viewId);
		v.performClick();
		Intent next = host.nextStarted(8000);
		assertNotNull("nothing opened from " + from.getClass().getSimpleName(), next);
		assertEquals(expected.getName(), next.getComponent().getClassName());
		return host.start(next);
	}

	/** Touches the view (the club's edit fields open their pickers on touch) and returns the activity it starts. */
	public static Intent touch(Club club, View v) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
		Intent next = club.host.nextStarted(3000);
		assertNotNull("touch opened nothing", next);
		return next;
	}

	/** A second club user on its own device, logged in to the server. */
	public ClubState.Peer peer(String nick, boolean needApproval) {
		return server.addPeer(nick, String.format("8620000000%05d", ++sDevices), needApproval, "13900000002");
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
}
