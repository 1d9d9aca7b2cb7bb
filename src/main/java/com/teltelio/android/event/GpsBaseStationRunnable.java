package com.teltelio.android.event;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.util.Log;

import com.teltelio.android.map.NavigateMapService;

/**
 * Runs once on GpsStateListener's pool when GPS starts: takes the last position known from the
 * base stations (network provider) and posts it to the listener's handler as MSG_UPT_LOCATION,
 * so a rough position is there before the first GPS fix.
 */
public class GpsBaseStationRunnable implements Runnable {
	private static final String TAG = "GpsBaseStationRunnable";

	private NavigateMapService mService = null;
	private Handler mHandler = null;

	public GpsBaseStationRunnable(NavigateMapService service, Handler handler) {
		mService = service;
		mHandler = handler;
	}

	@Override
	public void run() {
		if (mService == null || mHandler == null) {
			return;
		}
		Location location = null;
		try {
			LocationManager lm = (LocationManager) mService.getSystemService(Context.LOCATION_SERVICE);
			location = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		} catch (SecurityException ex) {
			Log.e(TAG, "no permission for network location");
		} catch (IllegalArgumentException ex) {
			Log.e(TAG, LocationManager.NETWORK_PROVIDER + " provider does not exist");
		}
		if (location != null) {
			mHandler.obtainMessage(GpsStateListener.MSG_UPT_LOCATION, location).sendToTarget();
		}
	}
}
