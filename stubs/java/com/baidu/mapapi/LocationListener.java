// Stand-in for the Baidu map SDK's LocationListener: receives positions from MKLocationManager.
package com.baidu.mapapi;

import android.location.Location;

public interface LocationListener {
	public void onLocationChanged(Location location);
}
