package com.teltelio.myclub.parcel;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Pairs a friend's user id and nickname with a nested DestinationInfoParcel.
 */
public class FriendPoiParcel implements Parcelable {
	private String mUserId;
	private String mNickName;
	private DestinationInfoParcel mInfo;
	
	public FriendPoiParcel(){
		
	}
	
	public FriendPoiParcel(String userId, String nickname, 
			               DestinationInfoParcel info) {
		mUserId   = userId;
		mNickName = nickname;
		mInfo     = info;
	}

	/** 
	 * 返回为0即可，这样写是为了符合Parcelable Java规范
	 * Describe the kinds of special objects contained in this Parcelable's
	 * marshaled representation
	 * 
	 * @return a bitmask indicating the set of special object types marshaled
	 * by the Parcelable.
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Flatten this object in to a Parcel.
	 * 
	 * @param dest  The Parcel in which the object should be written.
	 * @param flags Additional flags about how the object should be written.
	 *              May be 0 or {@link #PARCELABLE_WRITE_RETURN_VALUE}.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Must stay in step with createFromParcel: two strings first, then the nested parcelable.
		dest.writeString(mUserId);
		dest.writeString(mNickName);
		// A null mInfo is written as a null marker and read back as null. The outer flags are not
		// passed down; 0 is always used.
		dest.writeParcelable(mInfo, 0);
	}
	
	public String getUserId() { return mUserId; }
	public String getNickname() { return mNickName; }
	public DestinationInfoParcel getDestInfo() { return mInfo; } 
	
	public void setUserId(String value) { mUserId = value; }
	public void setNickname(String value) { mNickName = value; }
	public void setDestInfo(DestinationInfoParcel value) { mInfo = value; }
		
	@Override
	public String toString() {
		return "FriendPoiParcel [mUserId=" + mUserId + ", mNickName="
				+ mNickName + ", mInfo=" + mInfo + "]";
	}

	public static final Parcelable.Creator<FriendPoiParcel> CREATOR = new Parcelable.Creator<FriendPoiParcel>() {

        @Override
        public FriendPoiParcel createFromParcel(Parcel source) {
            // getClass() here is the anonymous Creator, and its class loader is used to resolve
            // the DestinationInfoParcel written by writeParcelable.
            return new FriendPoiParcel(source.readString(),source.
            		readString(),(DestinationInfoParcel)source.
            		           readParcelable(getClass().getClassLoader()));
        }

        @Override
        public FriendPoiParcel[] newArray(int size) {
            return new FriendPoiParcel[size];
        }
    };
}
