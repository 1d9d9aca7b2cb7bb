/*
 * Lets the user choose a Bluetooth device and send the POI held in BtPoiConfig to it through the
 * BtSendThread singleton. onCreate either finishes immediately when there is no POI, or registers
 * a receiver for BtSendThread.ACTION and shows a connect-mode dialog. Picking secure or insecure
 * opens DeviceListActivity for a result, and the address it returns is passed to startWorker
 * together with the POI. Any broadcast from the worker, success or failure, closes the activity,
 * and releasing the back key in the dialog also closes it.
 */
package com.teltelio.myclub.bluetooth;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.Toast;

import com.teltelio.android.map.R;
import com.teltelio.android.parcel.POIParcel;
import com.teltelio.android.tools.TeltelioDefs;
import com.teltelio.settings.configs.BtPoiConfig;

public class BtSendActivity extends Activity implements TeltelioDefs {
	private static final int REQUEST_CONNECT_DEVICE_SECURE = 0;
	private static final int REQUEST_CONNECT_DEVICE_INSECURE = 1;
	private static final int REQUEST_ENABLE_BT = 2;
	
	/**
	 * Read from BtPoiConfig rather than from the intent's extras; the intent is only checked for
	 * null.
	 */
	private POIParcel mPoiParcel = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent intent = getIntent();
		if (intent != null) {
			mPoiParcel = BtPoiConfig.get().getPOI();
		}
		
		if (mPoiParcel == null) {
			// receiver is never registered on this path
			mBtReceiver = null;
			finish();
		}
		else {
			IntentFilter filter = new IntentFilter();
			filter.addAction(BtSendThread.ACTION);
			// The receiver is registered before the dialog is shown, so a worker result cannot
			// arrive unobserved.
			registerReceiver(mBtReceiver, filter);
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.connect);
			
			String[] adapters = new String[] { 
					getString(R.string.secure_connect), getString(R.string.insecure_connect), getString(R.string.discoverable),
			};
			// The item order here fixes the meaning of which: 0 secure, 1 insecure, 2
			// discoverable.
			builder.setItems(adapters, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case 0:
						Intent secureIntent = new Intent(getApplicationContext(),
								DeviceListActivity.class);
						startActivityForResult(secureIntent, REQUEST_CONNECT_DEVICE_SECURE);
						break;
					case 1:
						Intent tempIntent = new Intent(getApplicationContext(),
								DeviceListActivity.class);
						startActivityForResult(tempIntent, REQUEST_CONNECT_DEVICE_INSECURE);
						break;
					case 2:
						ensureDiscoverable();
						break;
					default:
						break;
					}
				}
			});
			
			builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					// Only the key-up of Back closes the activity, so the key-down does not
					// trigger it a second time.
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						switch (event.getAction()) {
						case KeyEvent.ACTION_UP:
							finish();
							return true;
						default:
							break;
						}
					}
					return false;
				}
			});
			builder.create().show();
		}
	}
	
	/**
	 * This is a field initializer, so it already holds a receiver when onCreate runs, even though
	 * it is declared below.
	 */
	private BroadcastReceiver mBtReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Finishes on every ACTION broadcast without reading the TYPE extra.
			finish();
		}
	};
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// The field is null only when onCreate finished early without registering, so unregister
		// runs only for a registered receiver.
		if (mBtReceiver != null) {
			unregisterReceiver(mBtReceiver);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		// The secure and insecure results both end in the same startWorker call; they differ only
		// in request code.
		case REQUEST_CONNECT_DEVICE_SECURE:
			if (resultCode == Activity.RESULT_OK) {
				String macAddress = data.getStringExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
				// If no BtSendThread instance was set, the chosen address is dropped and the
				// activity stays open.
				if (BtSendThread.get() != null) {
					BtSendThread.get().startWorker(macAddress, mPoiParcel);
				}
			}
			break;
		case REQUEST_CONNECT_DEVICE_INSECURE:
			if (resultCode == Activity.RESULT_OK) {
				String macAddress = data.getStringExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
				if (BtSendThread.get() != null) {
					BtSendThread.get().startWorker(macAddress, mPoiParcel);
				}
			}
			break;
		case REQUEST_ENABLE_BT:
			// When Bluetooth was enabled, the connect-mode dialog is shown again; a refusal shows
			// a toast and finishes.
			if (resultCode == Activity.RESULT_OK) {
				searchBtDevice();
			}
			else {
				Toast.makeText(this, R.string.bt_not_enabled_leaving,
						Toast.LENGTH_SHORT).show();
				finish();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Makes this device discoverable.
	 */
	private void ensureDiscoverable() {
		BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		// The request is made only when the adapter is not already connectable and discoverable,
		// and asks for 300 seconds of visibility.
		if (bluetoothAdapter.getScanMode() != BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
			Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
			discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 300);
			startActivity(discoverableIntent);
		}
	}
	
	/**
	 * Shows the dialog for choosing how to connect to a device.
	 */
	private void searchBtDevice() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.connect);
		
		String[] adapters = new String[] { 
				getString(R.string.secure_connect), getString(R.string.insecure_connect), getString(R.string.discoverable),
		};
		builder.setItems(adapters, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0:
					Intent secureIntent = new Intent(getApplicationContext(),
							DeviceListActivity.class);
					startActivityForResult(secureIntent, REQUEST_CONNECT_DEVICE_SECURE);
					break;
				case 1:
					Intent tempIntent = new Intent(getApplicationContext(),
							DeviceListActivity.class);
					startActivityForResult(tempIntent, REQUEST_CONNECT_DEVICE_INSECURE);
					break;
				case 2:
					ensureDiscoverable();
					break;
				default:
					break;
				}
			}
		});
		builder.create().show();
	}
}
