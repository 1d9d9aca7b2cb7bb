/*
 * Holds one POI record (ids, a child count, two long coordinates, four text fields and a float
 * height) and moves it through a Parcel. The three full constructors go through the setters, which
 * turn a null string into an empty one. CREATOR reads the fields in the order writeToParcel writes
 * them and passes them to the ten-argument constructor, so a null string written out comes back as
 * an empty string. The no-argument constructor skips the setters, so its strings stay null until
 * set.
 */
package com.teltelio.android.parcel;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 
 * POI信息实体类
 */
public class POIParcel implements Parcelable {
	public final static String ID = "id";
	public final static String CITY_ID = "cityid";
	public final static String CHILD_NUM = "childnum";
	public final static String CX = "cx";
	public final static String CY = "cy";
	public final static String NAME = "name";
	public final static String ADDRESS = "address";
	public final static String PHONE = "phone";
	public final static String MATCH = "match";
	public final static String HEIGHT = "height";

	private long mId;

	private long mCityId;

	private long mChildPoiNum;

	private long mCX;

	private long mCY;

	private String mName;

	private String mAddress;

	private String mPhone;

	private String mMatch;

	private float mHeight;

	public POIParcel() {
	}

	/**
	 * Sets match to an empty string and leaves height at the float default of 0.0f.
	 */
	public POIParcel(long id, long cityid, long childnum, long cx, long cy,
			String name, String address, String phone) {
		setId(id);
		setCityId(cityid);
		setChildPoiNum(childnum);
		setCX(cx);
		setCY(cy);
		setName(name);
		setAddress(address);
		setPhone(phone);
		setMatch("");
	}

	/**
	 * Same as the eight-argument form but also sets height; match still starts empty.
	 */
	public POIParcel(long id, long cityid, long childnum, long cx, long cy,
			String name, String address, String phone, float height) {
		setId(id);
		setCityId(cityid);
		setChildPoiNum(childnum);
		setCX(cx);
		setCY(cy);
		setName(name);
		setAddress(address);
		setPhone(phone);
		setMatch("");
		setHeight(height);
	}

	/**
	 * The only constructor that takes a match string, and the one CREATOR uses; a null match
	 * becomes an empty string.
	 */
	public POIParcel(long id, long cityid, long childnum, long cx, long cy,
			String name, String address, String phone, String match,
			float height) {
		setId(id);
		setCityId(cityid);
		setChildPoiNum(childnum);
		setCX(cx);
		setCY(cy);
		setName(name);
		setAddress(address);
		setPhone(phone);
		setMatch(match);
		setHeight(height);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * This order is the parcel layout (five longs, four strings, one float), and createFromParcel
	 * must read the fields in exactly this order.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(mId);
		dest.writeLong(mCityId);
		dest.writeLong(mChildPoiNum);
		dest.writeLong(mCX);
		dest.writeLong(mCY);
		dest.writeString(mName);
		dest.writeString(mAddress);
		dest.writeString(mPhone);
		dest.writeString(mMatch);
		dest.writeFloat(mHeight);
	}

	public static final Parcelable.Creator<POIParcel> CREATOR = new Creator<POIParcel>() {

		@Override
		public POIParcel createFromParcel(Parcel source) {
			// Arguments are evaluated left to right, so each read lines up with the matching
			// write. This constructor runs the setters, so null strings read from the parcel
			// become empty.
			return new POIParcel(source.readLong(), source.readLong(),
					source.readLong(), source.readLong(), source.readLong(),
					source.readString(), source.readString(),
					source.readString(), source.readString(),
					source.readFloat());
		}

		@Override
		public POIParcel[] newArray(int size) {
			return new POIParcel[size];
		}

	};

	public long getId() {
		return mId;
	}

	public long getCityId() {
		return mCityId;
	}

	public long getChildPoiNum() {
		return mChildPoiNum;
	}

	public long getCX() {
		return mCX;
	}

	public long getCY() {
		return mCY;
	}

	public String getName() {
		return mName;
	}

	public String getAddress() {
		return mAddress;
	}

	public String getPhone() {
		return mPhone;
	}

	public String getMatch() {
		return mMatch;
	}

	public float getHeight() {
		return mHeight;
	}

	public void setId(long v) {
		mId = v;
	}

	public void setCityId(long v) {
		mCityId = v;
	}

	public void setChildPoiNum(long v) {
		mChildPoiNum = v;
	}

	public void setCX(long v) {
		mCX = v;
	}

	public void setCY(long v) {
		mCY = v;
	}

	/**
	 * A null name is stored as an empty string, so getName returns non-null once this has run; the
	 * address, phone and match setters follow the same rule.
	 */
	public void setName(String v) {
		mName = v;
		if (mName == null) {
			mName = "";
		}
	}

	public void setAddress(String v) {
		mAddress = v;
		if (mAddress == null) {
			mAddress = "";
		}
	}

	public void setPhone(String v) {
		mPhone = v;
		if (mPhone == null) {
			mPhone = "";
		}
	}

	public void setMatch(String v) {
		mMatch = v;
		if (mMatch == null) {
			mMatch = "";
		}
	}

	public void setHeight(float v) {
		mHeight = v;
	}

	@Override
	public String toString() {
		return "POIParcel [mId=" + mId + ", mCityId=" + mCityId
				+ ", mChildPoiNum=" + mChildPoiNum + ", mCX=" + mCX + ", mCY="
				+ mCY + ", mName=" + mName + ", mAddress=" + mAddress
				+ ", mPhone=" + mPhone + ", mMatch=" + mMatch + ", mHeight="
				+ mHeight + "]";
	}

}
