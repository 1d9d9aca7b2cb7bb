/*
 * Moves a way point (two double coordinates and a name) through a Parcel, writing double, double,
 * string and reading them back in that order through the three-argument constructor.
 */
package com.teltelio.android.parcel;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 
 * 途径点信息实体类
 */
public class WayPointParcel implements Parcelable {
	/**
	 * Coordinates are doubles here, unlike the long coordinates in POIParcel and RoadParcel. The
	 * fields are public, so they can be changed without going through the setters.
	 */
	public double mCX;
	public double mCY;
	public String mName;

	public WayPointParcel() {
	}

	public WayPointParcel(double cx, double cy, String name) {
		setCX(cx);
		setCY(cy);
		setName(name);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeDouble(mCX);
		dest.writeDouble(mCY);
		dest.writeString(mName);
	}

	public static final Parcelable.Creator<WayPointParcel> CREATOR = new Creator<WayPointParcel>() {

		@Override
		public WayPointParcel createFromParcel(Parcel source) {
			return new WayPointParcel(source.readDouble(), source.readDouble(),
					source.readString());
		}

		@Override
		public WayPointParcel[] newArray(int size) {
			return new WayPointParcel[size];
		}

	};

	public double getCX() {
		return mCX;
	}

	public double getCY() {
		return mCY;
	}

	public String getName() {
		return mName;
	}

	public void setCX(double v) {
		mCX = v;
	}

	public void setCY(double v) {
		mCY = v;
	}

	/**
	 * There is no null check, so a null name is kept and written to the parcel as a null string.
	 */
	public void setName(String v) {
		mName = v;
	}

	@Override
	public String toString() {
		return "WayPointParcel [mCX=" + mCX + ", mCY=" + mCY + ", mName="
				+ mName + "]";
	}

}
