/*
 * Plain mutable holder for a route's name, distance, time and way-point string, with no Parcel
 * support despite its name.
 */
package com.teltelio.android.parcel;

/**
 * 路线数据实体类 value <code>RouteInfoParcel</code>
 * 
 */
public class RouteInfoParcel {
	public String mName;
	public double mDistance;
	public long mTime;
	public String mWayPoint;

	@Override
	public String toString() {
		return "RouteInfoParcel [mName=" + mName + ", mDistance=" + mDistance
				+ ", mTime=" + mTime + ", mWayPoint=" + mWayPoint + "]";
	}
}
