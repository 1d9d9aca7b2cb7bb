// Stand-in for the Baidu map SDK's MKLocationManager: passes the device's GPS fixes (android LocationManager)
// to the registered Baidu LocationListeners on the main looper.
package com.baidu.mapapi;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import java.util.HashMap;

public class MKLocationManager {
	private Context mContext;
	private HashMap<LocationListener, android.location.LocationListener> mListeners =
			new HashMap<LocationListener, android.location.LocationListener>();

	MKLocationManager(Context context) {
		mContext = context;
	}

	public boolean requestLocationUpdates(final LocationListener listener) {
		if (listener == null || mListeners.containsKey(listener)) {
			return false;
		}
		android.location.LocationListener l = new android.location.LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				listener.onLocationChanged(location);
			}
		};
		LocationManager lm = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
		try {
			lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, l, Looper.getMainLooper());
		} catch (RuntimeException e) {
			// no GPS provider or no location permission
			return false;
		}
		mListeners.put(listener, l);
		return true;
	}

	public boolean removeUpdates(LocationListener listener) {
		android.location.LocationListener l = mListeners.remove(listener);
		if (l == null) {
			return false;
		}
		LocationManager lm = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
		lm.removeUpdates(l);
		return true;
	}
}
