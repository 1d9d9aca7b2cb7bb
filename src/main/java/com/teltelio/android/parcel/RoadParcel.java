/*
 * Carries a road's int id, two long coordinates and a name through a Parcel. CREATOR reads int,
 * long, long, string in the order writeToParcel writes them.
 */
package com.teltelio.android.parcel;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 
 * 道路对应实体类
 */
public class RoadParcel implements Parcelable {
	private int mId;
	private long mCX;
	private long mCY;
	private String mName;

	public RoadParcel() {
	}

	/**
	 * The name is stored as given, so unlike POIParcel a null name stays null and is written as a
	 * null string.
	 */
	public RoadParcel(int id, long cx, long cy, String name) {
		mId = id;
		mCX = cx;
		mCY = cy;
		mName = name;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Parcelable.Creator<RoadParcel> CREATOR = new Creator<RoadParcel>() {

		@Override
		public RoadParcel[] newArray(int size) {
			return new RoadParcel[size];
		}

		@Override
		public RoadParcel createFromParcel(Parcel source) {
			return new RoadParcel(source.readInt(), source.readLong(),
					source.readLong(), source.readString());
		}
	};

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(mId);
		dest.writeLong(mCX);
		dest.writeLong(mCY);
		dest.writeString(mName);
	}

	public int getId() {
		return mId;
	}

	/**
	 * getX and getY read the mCX and mCY fields, and setX and setY write them.
	 */
	public long getX() {
		return mCX;
	}

	public long getY() {
		return mCY;
	}

	public String getName() {
		return mName;
	}

	public void setId(int v) {
		mId = v;
	}

	public void setX(long v) {
		mCX = v;
	}

	public void setY(long v) {
		mCY = v;
	}

	public void setName(String v) {
		mName = v;
	}


}
