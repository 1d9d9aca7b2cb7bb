package com.teltelio.myclub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.teltelio.myclub.message.MessagesDetail;
import com.teltelio.myclub.parcel.MessagesParcel;
import com.teltelio.myclub.tcpclient.SocketManager;
import com.teltelio.myclub.tcpclient.SocketManagerCallback;
import com.teltelio.stubs.club.ClubCodec;
import com.teltelio.stubs.club.ClubState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MyClubClientServiceTest {
	private Club club;

	@Before
	public void setUp() {
		club = new Club();
	}

	@After
	public void tearDown() {
		club.close();
		SocketManager.unInitInstance();
	}

	/** Waits up to the time given for the server to hold a position for the user. */
	private int[] position(int uid, long millis) {
		long end = System.currentTimeMillis() + millis;
		int[] p;
		while ((p = club.server.position(uid)) == null && System.currentTimeMillis() < end)
			club.settle(100);
		return p;
	}

	private boolean waitLogin(boolean in) {
		long end = System.currentTimeMillis() + 15000;
		while (club.service.get().isLoginSNS() != in && System.currentTimeMillis() < end)
			club.settle(50);
		return club.service.get().isLoginSNS() == in;
	}

	/** The socket layer, with a callback that notes the name of each call it gets. */
	private SocketManager socket(final List<String> calls) {
		SocketManager.initInstance(club.host.app);
		SocketManager.get().setCallback((SocketManagerCallback) Proxy.newProxyInstance(SocketManagerCallback.class.getClassLoader(),
				new Class<?>[] { SocketManagerCallback.class }, (proxy, method, args) -> {
					calls.add(method.getName());
					return null;
				}));
		return SocketManager.get();
	}

	/** The server's reply as the link hands it to the socket layer: begin byte, serial number, command, body length, body, check code. */
	private static void receive(SocketManager socket, int cmd, ClubCodec.Writer body) {
		byte[] b = body.get();
		byte[] f = new byte[b.length + 8];
		f[0] = (byte) 0xF5;
		f[3] = (byte) cmd;
		f[4] = (byte) (b.length >> 8);
		f[5] = (byte) b.length;
		System.arraycopy(b, 0, f, 6, b.length);
		socket.OnReadData(f, f.length);
	}

	/** An advert list of three items, one reply (command 17) each: the list is reported complete once, at its last item. */
	@Test
	public void advertListCompletesAtLastItem() {
		List<String> calls = new ArrayList<String>();
		SocketManager socket = socket(calls);
		for (int no = 1; no <= 3; no++)
			receive(socket, 17, new ClubCodec.Writer().b(no).b(3).i4(100 + no).b(0).s("Shop").i4(12147000).i4(3123000)
					.s("Sale " + no).s("All week").s("Sale").b(1).now().now().now().now());
		assertEquals(3, socket.getOffLineAdvertsList().size());
		assertEquals("Sale 3", socket.getOffLineAdvertsList().get(2).strTitle);
		assertEquals(1, Collections.frequency(calls, "OnMsgSocketAdvertList"));
	}

	/**
	 * Advert image blocks: those of a download (command 19) land in the advert's file at their offsets and the last one
	 * completes it; a block asked for alone (command 20) lands in the file of its advert; a download whose file
	 * cannot be written is not reported finished.
	 */
	@Test
	public void advertImageBlocksFillTheirFile() throws Exception {
		List<String> calls = new ArrayList<String>();
		SocketManager socket = socket(calls);
		File dir = new File(club.host.app.getCacheDir(), "adverts");
		dir.mkdirs();
		socket.setAdvertPicPath(dir.getPath());
		receive(socket, 19, new ClubCodec.Writer().i4(7).i4(0).i4(3).bytes("abc".getBytes()).b(0));
		receive(socket, 19, new ClubCodec.Writer().i4(7).i4(3).i4(3).bytes("def".getBytes()).b(1));
		assertEquals("abcdef", new String(Files.readAllBytes(new File(dir.getPath() + "\\7.jpg").toPath())));
		assertEquals(1, Collections.frequency(calls, "OnMsgSocketAdvImgDownFinish"));

		receive(socket, 20, new ClubCodec.Writer().i4(8).i4(4).i4(2).bytes("gh".getBytes()));
		assertEquals(6, socket.getCurrentLocalFileSize(8));

		socket.setAdvertPicPath(new File(dir, "missing/adverts").getPath());
		receive(socket, 19, new ClubCodec.Writer().i4(9).i4(0).i4(3).bytes("xyz".getBytes()).b(1));
		assertEquals(1, Collections.frequency(calls, "OnMsgSocketAdvImgDownFinish"));
	}

	/** The service of a device that used the club before reports the last position once connected; when the link drops it reconnects and restores the club session. */
	@Test
	public void reportsPositionAndReconnects() {
		club.host.app.getSharedPreferences("Teltelio", Context.MODE_PRIVATE).edit()
				.putLong("LastLong", 12147000).putLong("LastLati", 3123000).commit();
		ClubState.Peer uma = club.peer("Uma", false);
		int me = club.server.addUser("Tom", club.dev, "13800000001");
		uma.requestFriend(me, "hi");
		// The club was used on this device before: the service starts with the user's id.
		club.host.app.getSharedPreferences("MyClub", Context.MODE_PRIVATE).edit().putString("userId", String.valueOf(me)).commit();
		club.login("Tom");
		int[] p = position(me, 5000);
		assertNotNull("no position reported", p);
		assertEquals(12147000, p[0], 2);
		assertEquals(3123000, p[1], 2);

		club.server.drop(me);
		assertTrue("still logged in", waitLogin(false));
		assertTrue("club session not restored", waitLogin(true));
		uma.sendMessage(me, "Back again?");
		assertEquals("Back again?", ((MessagesParcel) club.notification(MessagesDetail.class).getParcelableExtra("Parcelable")).getBody());
	}
}
