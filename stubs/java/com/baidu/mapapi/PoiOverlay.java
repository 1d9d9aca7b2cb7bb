// Stand-in for the Baidu map SDK's PoiOverlay: a layer holding the POIs of a search result.
package com.baidu.mapapi;

import android.app.Activity;

import java.util.ArrayList;

public class PoiOverlay extends Overlay {
	private MapView mMapView;
	private ArrayList<MKPoiInfo> mPois = new ArrayList<MKPoiInfo>();

	public PoiOverlay(Activity activity, MapView mapView) {
		mMapView = mapView;
	}

	public void setData(ArrayList<MKPoiInfo> pois) {
		mPois = (pois != null) ? pois : new ArrayList<MKPoiInfo>();
	}
}
