// Stand-in for the Baidu map SDK's MyLocationOverlay: the "my position" layer; it keeps whether location and
// compass display are switched on.
package com.baidu.mapapi;

import android.content.Context;

public class MyLocationOverlay extends Overlay {
	private MapView mMapView;
	private boolean mMyLocation = false;
	private boolean mCompass = false;

	public MyLocationOverlay(Context context, MapView mapView) {
		mMapView = mapView;
	}

	public boolean enableMyLocation() {
		mMyLocation = true;
		return true;
	}

	public void disableMyLocation() {
		mMyLocation = false;
	}

	public boolean enableCompass() {
		mCompass = true;
		return true;
	}

	public void disableCompass() {
		mCompass = false;
	}
}
