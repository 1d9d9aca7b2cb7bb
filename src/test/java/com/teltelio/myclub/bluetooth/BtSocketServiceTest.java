package com.teltelio.myclub.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.widget.TextView;

import com.teltelio.android.map.R;
import com.teltelio.android.parcel.POIParcel;
import com.teltelio.android.provider.TeltelioDBManager;
import com.teltelio.myclub.Club;
import com.teltelio.myclub.call.CallDestInfoActivity;
import com.teltelio.myclub.tcpclient.SocketManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class BtSocketServiceTest {
	private Club club;

	@Before
	public void setUp() {
		club = new Club();
		shadowOf(club.host.app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
				Manifest.permission.BLUETOOTH_ADVERTISE);
	}

	@After
	public void tearDown() {
		club.close();
	}

	/** The private field of an object, as a test reaches the listening socket Robolectric's Bluetooth adapter keeps nowhere else. */
	private static Object field(Object o, String name) throws ReflectiveOperationException {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/** Bluetooth share on the main screen, Bluetooth turned on and the phone made visible; then the named phone connects to the listening socket. */
	private BluetoothSocket shareOverBluetooth(String address, String name) throws Exception {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(false);
		Activity map = club.map();
		club.startService();
		map.findViewById(R.id.tib_btshare).performClick();
		Intent enable = club.expectAction(BluetoothAdapter.ACTION_REQUEST_ENABLE, 2000);
		shadowOf(adapter).setEnabled(true);
		club.result(map, enable, Activity.RESULT_OK, null);
		Intent visible = club.expectAction(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, 2000);
		shadowOf(adapter).setScanMode(BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE);
		club.result(map, visible, 300, null);

		BluetoothServerSocket listening = (BluetoothServerSocket) field(field(field(map, "mReadBT"), "mAcceptThread"), "mmServerSocket");
		BluetoothDevice phone = ShadowBluetoothDevice.newInstance(address);
		shadowOf(phone).setName(name);
		BluetoothSocket link = shadowOf(listening).deviceConnected(phone);
		club.settle(300);
		return link;
	}

	/** Bluetooth share on the main screen turns Bluetooth on, makes the phone visible and listens; a POI a nearby phone sends opens its screen. */
	@Test
	public void receivePoiOverBluetooth() throws Exception {
		BluetoothSocket link = shareOverBluetooth("00:11:22:33:44:55", "Xena's phone");
		POIParcel poi = new POIParcel(88, -1, -1, 12147000, 3123000, "Harbour", "2 Quay Rd", "021-87654321");
		assertTrue(SocketManager.get().sendPoiToBt(shadowOf(link).getInputStreamFeeder(), poi));
		Activity dest = club.start(club.expect(CallDestInfoActivity.class, 5000));
		assertEquals("Harbour", ((TextView) dest.findViewById(R.id.tvPoiName)).getText().toString());
		assertEquals("12147000", ((TextView) dest.findViewById(R.id.tvPoiLong)).getText().toString());
		assertTrue(TeltelioDBManager.queryFavorite(dest, poi));
	}

	/** A place whose address takes more than 127 bytes arrives over Bluetooth with its address and position intact. */
	@Test
	public void receivePoiWithLongAddressOverBluetooth() throws Exception {
		BluetoothSocket link = shareOverBluetooth("00:11:22:33:44:66", "Yann's phone");
		String address = "Unit 12, Block C, Harbour View Business Park, 2 Quay Road, Waterfront District, next to the ferry terminal, Port City 200120, China";
		POIParcel poi = new POIParcel(89, -1, -1, 12147000, 3123000, "Ferry office", address, "021-87654322");
		assertTrue(SocketManager.get().sendPoiToBt(shadowOf(link).getInputStreamFeeder(), poi));
		Activity dest = club.start(club.expect(CallDestInfoActivity.class, 5000));
		assertEquals(address, ((TextView) dest.findViewById(R.id.tvPoiAddress)).getText().toString());
		assertEquals("12147000", ((TextView) dest.findViewById(R.id.tvPoiLong)).getText().toString());
	}
}
