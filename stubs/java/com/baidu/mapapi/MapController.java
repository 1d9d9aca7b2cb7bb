// Stand-in for the Baidu map SDK's MapController: moves the centre of its MapView.
package com.baidu.mapapi;

public class MapController {
	private MapView mMapView;
	private GeoPoint mCenter;

	MapController(MapView mapView) {
		mMapView = mapView;
	}

	public void animateTo(GeoPoint point) {
		mCenter = point;
		mMapView.invalidate();
	}
}
