/*
 * Static native queries for navigation state: a boolean mode flag, the destination as a POIParcel
 * and waypoints as a WayPointParcel.
 */
package com.teltelio.android.jni;

import com.teltelio.android.parcel.POIParcel;
import com.teltelio.android.parcel.WayPointParcel;

/**
 * 导航
 */
public class JniNavigate {

	public static native boolean IsSimulOrRealNavi();

	public static native POIParcel GetDestInfo();

	// 获取途径点信息
	public static native WayPointParcel GetDestWpt();
}
