/*
 * Holds one destination's ID, name, phone, address, description and longitude/latitude, and
 * carries it across a Parcel. writeToParcel writes the seven fields, and the Parcel constructor,
 * reached through CREATOR, reads them back in the same order. The no-argument constructor and the
 * setters build an instance to send.
 */
package com.teltelio.myclub.parcel;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 目的地信息：ID、名称、电话、地址、描述及经纬度。
 */
public class DestinationInfoParcel implements Parcelable {
	private int mId;
	private String mName;
	private String mPhone;
	private String mAddress;
	private String mDesc;
	/**
	 * Coordinates are stored as whole numbers, and the parcel copies them unchanged in both
	 * directions.
	 */
	private long mLongitude;
	private long mLatitude;

	public DestinationInfoParcel() {

	}

	/**
	 * Reads fields in the order writeToParcel writes them.
	 */
	public DestinationInfoParcel(Parcel in) {
		// The order must match writeToParcel exactly, because a Parcel holds no field names;
		// swapping two string reads, such as phone and address, would silently exchange their
		// values.
		mId        = in.readInt();
		mName      = in.readString();
		mPhone     = in.readString();
		mAddress   = in.readString();
		mDesc      = in.readString();
		mLongitude = in.readLong();
		mLatitude  = in.readLong();
	}

	@Override
	public int describeContents() {
		// 0 because no field is a file descriptor.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(mId);
		dest.writeString(mName);
		dest.writeString(mPhone);
		dest.writeString(mAddress);
		dest.writeString(mDesc);
		dest.writeLong(mLongitude);
		dest.writeLong(mLatitude);
	}

	public int    getId() { return mId; }
	public String getName() { return mName; }
	public String getPhone() { return mPhone; }
	public String getAddress() { return mAddress; }
	public String getDesc() { return mDesc; }
	public long   getLongitude() { return mLongitude; }
	public long   getLatitude() { return mLatitude; }

	public void setId(int value) { mId = value; }
	public void setName(String value) { mName = value; }
	public void setPhone(String value) { mPhone = value; }
	public void setAddress(String value) { mAddress = value; }
	public void setDesc(String value) { mDesc = value; }
	public void setLongitude(long value) { mLongitude = value; }
	public void setLatitude(long value) { mLatitude = value; }

	/**
	 * Android finds this static field by name to rebuild an instance on the receiving side;
	 * newArray serves typed arrays of parcels.
	 */
	public static final Parcelable.Creator<DestinationInfoParcel> CREATOR = new Parcelable.Creator<DestinationInfoParcel>() {

		@Override
		public DestinationInfoParcel createFromParcel(Parcel source) {
			return new DestinationInfoParcel(source);
		}

		@Override
		public DestinationInfoParcel[] newArray(int size) {
			return new DestinationInfoParcel[size];
		}
	};
}
