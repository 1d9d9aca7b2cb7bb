/*
 * Lets the user pick a Bluetooth device from two lists. onCreate fills the first list with the
 * adapter's bonded devices. The scan button starts discovery, and the receiver adds each unbonded
 * device it finds to the second list. Both lists share one click listener: it takes the MAC
 * address from the tapped row, stops discovery and finishes with that address as the result. The
 * receiver is registered in onCreate and unregistered in onDestroy, which also cancels any
 * discovery still running.
 */
package com.teltelio.myclub.bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.teltelio.android.map.R;

import java.util.Set;

/**
 * Lists the paired devices and, after a scan, the devices found nearby. Picking one returns
 * RESULT_OK with the device's MAC address in {EXTRA_DEVICE_ADDRESS}.
 */
public class DeviceListActivity extends Activity {
	/**
	 * The caller reads the chosen address back with this same key; the field is not final, so it
	 * must not be reassigned.
	 */
	public static String EXTRA_DEVICE_ADDRESS = "device_address";

	private BluetoothAdapter mBtAdapter;
	private ArrayAdapter<String> mPairedDevicesArrayAdapter;
	private ArrayAdapter<String> mNewDevicesArrayAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.device_list);
		// Backing out returns no device.
		setResult(Activity.RESULT_CANCELED);

		findViewById(R.id.button_scan).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				doDiscovery();
				// Hiding the button after the first tap means each open screen can start discovery
				// only once by this button.
				v.setVisibility(View.GONE);
			}
		});

		// Each row is a plain string "name\nMAC" shown with the device_name layout, and the click
		// listener depends on exactly that format.
		mPairedDevicesArrayAdapter = new ArrayAdapter<String>(this, R.layout.device_name);
		mNewDevicesArrayAdapter = new ArrayAdapter<String>(this, R.layout.device_name);

		ListView pairedListView = (ListView) findViewById(R.id.paired_devices);
		pairedListView.setAdapter(mPairedDevicesArrayAdapter);
		pairedListView.setOnItemClickListener(mDeviceClickListener);

		ListView newDevicesListView = (ListView) findViewById(R.id.new_devices);
		newDevicesListView.setAdapter(mNewDevicesArrayAdapter);
		newDevicesListView.setOnItemClickListener(mDeviceClickListener);

		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		// Registered here and unregistered in onDestroy; the two calls must stay paired for the
		// activity's lifetime.
		registerReceiver(mReceiver, filter);

		// This one adapter is shared by the scan, the click listener and onDestroy.
		mBtAdapter = BluetoothAdapter.getDefaultAdapter();

		Set<BluetoothDevice> pairedDevices = mBtAdapter.getBondedDevices();
		// With no bonded devices a placeholder row is added instead; it holds no valid address, so
		// the click listener ignores it.
		if (pairedDevices != null && pairedDevices.size() > 0) {
			findViewById(R.id.title_paired_devices).setVisibility(View.VISIBLE);
			for (BluetoothDevice device : pairedDevices) {
				// Example: a device "Car" at 00:11:22:33:44:55 becomes the row
				// "Car\n00:11:22:33:44:55"; a null name shows as "null" through string
				// concatenation.
				mPairedDevicesArrayAdapter.add(device.getName() + "\n" + device.getAddress());
			}
		} else {
			mPairedDevicesArrayAdapter.add(getString(R.string.none_paired));
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mBtAdapter != null) {
			// Discovery runs in the adapter, not in this activity, so it is stopped here when the
			// screen goes away.
			mBtAdapter.cancelDiscovery();
		}
		unregisterReceiver(mReceiver);
	}

	private void doDiscovery() {
		setTitle(R.string.scanning);
		findViewById(R.id.title_new_devices).setVisibility(View.VISIBLE);

		// A running scan is cancelled first so that startDiscovery begins a fresh one.
		if (mBtAdapter.isDiscovering()) {
			mBtAdapter.cancelDiscovery();
		}
		mBtAdapter.startDiscovery();
	}

	private AdapterView.OnItemClickListener mDeviceClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> av, View v, int arg2, long arg3) {
			// Each row is "name\nMAC"; the placeholder rows carry no address and are ignored.
			String info = ((TextView) v).getText().toString();
			// Takes the text after the last newline, so "Car\n00:11:22:33:44:55" gives the MAC; a
			// placeholder with no newline gives lastIndexOf -1, keeps the whole text and fails the
			// address check.
			String address = info.substring(info.lastIndexOf('\n') + 1);
			if (!BluetoothAdapter.checkBluetoothAddress(address)) {
				return;
			}
			// The scan is stopped before returning, so it is not left running while the caller
			// uses the chosen device.
			mBtAdapter.cancelDiscovery();

			Intent intent = new Intent();
			intent.putExtra(EXTRA_DEVICE_ADDRESS, address);
			setResult(Activity.RESULT_OK, intent);
			finish();
		}
	};

	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				// The device travels in the EXTRA_DEVICE extra of ACTION_FOUND.
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// Paired devices are already in the first list.
				if (device != null && device.getBondState() != BluetoothDevice.BOND_BONDED) {
					mNewDevicesArrayAdapter.add(device.getName() + "\n" + device.getAddress());
				}
			} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
				setTitle(R.string.select_device);
				// The "none found" row is added only when the scan produced no unbonded device.
				if (mNewDevicesArrayAdapter.getCount() == 0) {
					mNewDevicesArrayAdapter.add(getString(R.string.none_found));
				}
			}
		}
	};
}
