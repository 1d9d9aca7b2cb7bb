package com.teltelio.android.map;

import com.teltelio.android.map.INavigateMapServiceCallback;
import com.teltelio.android.parcel.WayPointParcel;

interface INavigateMapService {
	void userRefresh();
	void updateCurrentTime();
	void setMapView(int value);
	void setNaviMapUIHandler();
	void registerCallback(INavigateMapServiceCallback cb);
	void unregisterCallback(INavigateMapServiceCallback cb);
	void setCurrentScale(int scale);
	int getMaxZoomScale();
	int onMapZoomIn(int scale);
	int onMapZoomOut(int scale);
	void setUpdateState(int type);
	void setWayPointState(int type);
	void resetDestInfo();
	void startSimulNavi(boolean run);
	void onStopNavi();
	boolean isNaviing();
	boolean isCalculating();
	boolean isDayMode();
	int getGpsFixed();
	String getCurrentPos();
	int getNaviWidth();
	int getNaviHeight();
	void setNaviExpand(int width, int height);
	long getNavigateDegress(long longitude, long latitude);
	String getDestPos();
	WayPointParcel getDestWpt();
}
