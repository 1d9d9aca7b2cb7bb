/*
 * Drives a place's Bluetooth share against Robolectric's Bluetooth shadows and the stub club held
 * by Club. A fresh Club per test gets the Bluetooth connect and scan permissions granted before
 * any screen opens. The shared helper walks from the map through a place's details to the share
 * intent and opens the Bluetooth send screen with it. One test follows the paired-device route
 * down to the bytes the phone receives. The other checks the discoverable request.
 */
package com.teltelio.myclub.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.ListView;

import com.teltelio.android.map.R;
import com.teltelio.android.parcel.POIParcel;
import com.teltelio.gowhere.DetailsActivity;
import com.teltelio.gowhere.GowhereActivity;
import com.teltelio.myclub.Club;
import com.teltelio.stubs.club.ClubCodec;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.DataInputStream;
import java.util.Collections;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class BtSendActivityTest {
	private Club club;

	@Before
	public void setUp() {
		club = new Club();
		shadowOf(club.host.app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
	}

	@After
	public void tearDown() {
		club.close();
	}

	/** A place's details shared from its screen, with the Bluetooth entry offered: the send screen it opens. */
	private Activity shareOverBluetooth() {
		Activity map = club.map();
		club.open(map, R.id.tib_gowhere, GowhereActivity.class);
		POIParcel poi = new POIParcel(99, -1, -1, 11639123, 3990691, "Station", "3 Rail Rd", "010-55555555");
		Activity details = club.start(new Intent(club.host.app, DetailsActivity.class).putExtra("Parcelable", poi).putExtra("poi_name_is_null", false));
		details.findViewById(R.id.ivShare).performClick();
		Intent share = club.expectAction(Intent.ACTION_SEND, 2000);
		assertEquals("text/plain", share.getType());
		ComponentName bt = new ComponentName(club.host.app, BtSendActivity.class);
		boolean offered = false;
		for (ResolveInfo r : club.host.app.getPackageManager().queryIntentActivities(share, 0))
			offered |= r.activityInfo.name.equals(bt.getClassName());
		assertTrue("Bluetooth not offered for sharing", offered);
		// The copied share intent keeps its text and extras; only its target is pinned to the send
		// screen, as if the user had picked that entry.
		return club.start(new Intent(share).setComponent(bt));
	}

	/** A place's details are shared over Bluetooth: share, the Bluetooth entry, a paired phone; the phone gets the POI frame. */
	@Test
	public void sendPoiToPairedPhone() throws Exception {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		BluetoothDevice phone = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
		shadowOf(phone).setName("Yuri's phone");
		shadowOf(adapter).setBondedDevices(Collections.singleton(phone));

		Activity send = shareOverBluetooth();
		// The latest dialog is the send screen's connect choice; its first item leads to the
		// device list.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent list = club.expect(DeviceListActivity.class, 2000);
		Activity devices = club.start(list);
		ListView paired = (ListView) devices.findViewById(R.id.paired_devices);
		// A paired row reads as the device name, a newline, then its address.
		assertEquals("Yuri's phone\n00:11:22:33:44:55", paired.getAdapter().getItem(0));
		shadowOf(paired).performItemClick(0);
		// The device list's result code and intent are handed back to the send screen as its
		// activity result, which starts the connection.
		club.result(send, list, shadowOf(devices).getResultCode(), shadowOf(devices).getResultIntent());

		// Whatever the send screen wrote to the phone's RFCOMM socket is read back from the
		// shadow's output sink.
		DataInputStream in = new DataInputStream(shadowOf(phone.createRfcommSocketToServiceRecord(
				UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))).getOutputStreamSink());
		byte[] head = new byte[6];
		in.readFully(head);
		// The frame head is six bytes and its fourth byte is the command.
		assertEquals(0x4B, head[3]);
		// Bytes five and six give the body length, high byte first; masking with 0xFF stops sign
		// extension, so 0x01 and 0x2C give 256 + 44 = 300.
		byte[] body = new byte[(head[4] & 0xFF) << 8 | head[5] & 0xFF];
		in.readFully(body);
		ClubCodec.Reader r = new ClubCodec.Reader(body);
		// The reader is sequential, so the three leading strings must be consumed to reach the id.
		r.s();
		r.s();
		r.s();
		assertEquals(99, r.i4());
		assertEquals("Station", r.s());
		assertEquals("010-55555555", r.s());
		assertEquals("3 Rail Rd", r.s());
		// One string between the address and the coordinates is skipped; the two 4-byte values
		// after it are x then y.
		r.s();
		assertEquals(11639123, r.i4());
		assertEquals(3990691, r.i4());
		// The wait gives the send screen time to finish once the frame is written.
		club.settle(1000);
		assertTrue("the send screen stays", send.isFinishing());
	}

	/** "Make discoverable" in the connect choice asks the system to make the phone discoverable. */
	@Test
	public void makeDiscoverable() {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		Activity send = shareOverBluetooth();
		AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
		// The third item of the connect choice must carry the discoverable label before it is
		// clicked.
		assertEquals(send.getString(R.string.discoverable), shadowOf(choice).getItems()[2]);
		shadowOf(choice).clickOnItem(2);
		Intent ask = club.expectAction(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, 2000);
		// The request must ask for 300 seconds of visibility; the default of 0 would fail the
		// check if the extra were missing.
		assertEquals(300, ask.getIntExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 0));
	}
}
