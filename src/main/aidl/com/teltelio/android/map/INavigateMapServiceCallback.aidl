package com.teltelio.android.map;

import com.teltelio.android.parcel.ByteArrayParcel;
import com.teltelio.android.parcel.TrackNaviInfoParcel;

interface INavigateMapServiceCallback {
	void adjustTopControl(boolean bNaving);
	void adjustBottomControl(boolean bNaving);
	void adjustOtherControl();
	void adjustMapView();
	void updateTip(String value);
	void updateBottom(String value);
	void updateState(String value);
	void showRemainDis(String value, String tmUnit);
	void showRemainTime(String value, String tmUnit);
	void showArrivedTime(String value, String tmUnit);
	void showDriveDir(String value, String tmUnit);
	void showCurrentTime(String value, String tmUnit);
	void showArrivedDistance(String value, String tmUnit);
	void showCurrentSpeed(String value, String tmUnit);
	void showAlarmTip(int alarmType, int limitSpeed);
	void showLimitSpeed(boolean bShow, int speedltd, int color);
	void refreshRoadWay(boolean bHaveWayInfo, int nLanNum, in ByteArrayParcel laneDir, in ByteArrayParcel outLaneDir);
	void refreshTurnInfo(boolean bShow, int direction);
	void refreshRightPanel();
	void refreshHighwayMode();
	void showRightPanel(boolean bShow);
	void closetRightPanel();
	void refreshExpand(boolean bShow, String title);
	void refreshNaviMap(in ByteArrayParcel object);
	void refreshExpandMap(in ByteArrayParcel object);
	void showNaviWnd(int type, String msg);
	void showTipAddWayPointActivity();
	void showTipReplaceWayPointActivity();
	void refreshNaviDegress(long naviDegress);
	void updateCompNaviUI(boolean bCompNavi);
	void showNaviCurrentSpeed(String value, String tmUnit);
	void showNaviRemainDis(String value, String tmUnit);
	void refreshTrackNaviInfo(in TrackNaviInfoParcel info);
}
