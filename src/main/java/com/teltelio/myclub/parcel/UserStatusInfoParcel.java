/*
 * Holds one user's id, nickname, two coordinates, online flag and integer distance, plus a list of
 * further entries of the same type, and moves them across an Android Parcel. writeToParcel and the
 * Parcel constructor, reached through CREATOR, handle the fields in the same order with the list
 * last. getSmall and getBig compare two entries by distance.
 */
package com.teltelio.myclub.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import com.teltelio.myclub.tcpclient.CommandUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 用户状态信息：位置、在线状态及距离。
 */
public class UserStatusInfoParcel implements Parcelable, CommandUtils {
	private String mUserId;
	private String mNickname;
	private long   mlX;
	private long   mlY;
	private boolean mbOnline;
	private int mDistance;
    /**
     * Written last through writeList; the Parcel constructor appends into this already-created
     * list, reading each element back as another UserStatusInfoParcel.
     */
    private List<UserStatusInfoParcel> mObjList = new ArrayList<UserStatusInfoParcel>();

	public UserStatusInfoParcel() {

	}

	public UserStatusInfoParcel(String userId, String nickname, long lX,
			long lY, boolean online,int distance) {
		mUserId = userId;
		mNickname = nickname;
		mlX = lX;
		mlY = lY;
		mbOnline = online;
		mDistance = distance;
	}

	public UserStatusInfoParcel(Parcel in) {
		mUserId   = in.readString();
		mNickname = in.readString();
		mlX       = in.readLong();
		mlY       = in.readLong();
		// The flag travels as a byte, 1 for true and 0 for false, and only 1 reads back as true.
		mbOnline  = in.readByte()==1?true:false;
		mDistance = in.readInt();
        in.readList(mObjList, getClass().getClassLoader());
	}
    
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mUserId);
		dest.writeString(mNickname);
		dest.writeLong(mlX);
		dest.writeLong(mlY);
		dest.writeByte(mbOnline?(byte)1:(byte)0);
		dest.writeInt(mDistance);
        dest.writeList(mObjList);
	}

    /**
     * Both comparisons are strict: for distances 100 and 200, getSmall is true and getBig is
     * false, while equal distances make both false.
     */
    public boolean getSmall(UserStatusInfoParcel rhs)
    {
        return mDistance<rhs.mDistance;
    }
    public boolean getBig(UserStatusInfoParcel rhs)
    {
        return mDistance>rhs.mDistance;
    }
	public String getUserId() { return mUserId; }
	public String getNickname() { return mNickname; }
	public long    getLongitude() { return mlX; }
	public long    getLatitude() { return mlY; }
	public boolean getOnline() { return mbOnline;}
	public int     getDistance() { return mDistance; }

	public void setUserId(String value) { mUserId = value; }
	public void setNickname(String value) { mNickname = value; }
	public void setLongitude(long value) { mlX = value; }
	public void setLatitude(long value) { mlY = value; }
	public void setOnline(boolean value) { mbOnline = value; }
	public void setDistance(int value) { mDistance = value; }

	@Override
	public String toString() {
		return "UserStatusInfoParcel [mUserId=" + mUserId + ", mNickname="
				+ mNickname + ", mlX=" + mlX + ", mlY=" + mlY + ", mbOnline="
				+ mbOnline + ", mDistance=" + mDistance + "]";
	}

	public static final Parcelable.Creator<UserStatusInfoParcel> CREATOR 
	    = new Parcelable.Creator<UserStatusInfoParcel>() 
	    {
		
			@Override
		public UserStatusInfoParcel createFromParcel(Parcel source) {
			return new UserStatusInfoParcel(source);
		}

		@Override
		public UserStatusInfoParcel[] newArray(int size) {
			return new UserStatusInfoParcel[size];
		}
	};
}
