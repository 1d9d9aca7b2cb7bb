package com.teltelio.myclub.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

/**
 * Friend-request record passed through a Parcel. Fields travel in the fixed order user id,
 * nickname, peer user id, passed flag, addition info, time.
 */
public class AddFriendParcel implements Parcelable {
    private long mUserId;
    private String mNickname;
    private String mPeerUserId;
    private boolean mbIsPassed;
    private String mAdditionInfo;
    private Date mTime;

    public AddFriendParcel(){

    }

    public AddFriendParcel(long userId,String nickname,String peerUserId,
                           boolean bIsPassed,String additionInfo,Date time){
        mUserId = userId;
        mNickname = nickname;
        mPeerUserId = peerUserId;
        mbIsPassed = bIsPassed;
        mAdditionInfo = additionInfo;
        mTime = time;
    }

    /**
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
        // This order must match the argument order in createFromParcel; moving one field on either
        // side shifts every value after it.
        dest.writeLong(mUserId);
        dest.writeString(mNickname);
        dest.writeString(mPeerUserId);
        // The boolean is stored as one byte, 1 for true and 0 for false; the reader treats only 1
        // as true.
        dest.writeByte((byte)(mbIsPassed?1:0));
        dest.writeString(mAdditionInfo);
        // mTime must be set before writing, since a null date throws NullPointerException here.
        // The date travels as epoch milliseconds.
        dest.writeLong(mTime.getTime());
    }

    public long     getUserId() { return mUserId; }
    public String   getNickname() { return mNickname; }
    public String   getPeerUserId() { return mPeerUserId; }
    public boolean  getIsPassed() { return mbIsPassed; }
    public String   getAdditionInfo() { return mAdditionInfo; }
    public Date     getDate() { return mTime;}

    public void setUserId(long value) { mUserId = value; }
    public void setNickname(String value) { mNickname = value; }
    public void setPeerUserId(String value) { mPeerUserId = value; }
    public void setIsPassed(boolean value) { mbIsPassed = value; }
    public void setAdditionInfo(String value) { mAdditionInfo = value; }
    public void setDate(Date value) { mTime = value; }

    public static final Parcelable.Creator<AddFriendParcel> CREATOR = new Parcelable.Creator<AddFriendParcel>() {

        @Override
        public AddFriendParcel createFromParcel(Parcel source) {
            // Java evaluates constructor arguments left to right, so these reads consume the
            // Parcel in the same order writeToParcel wrote it.
            return new AddFriendParcel(source.readLong(),source.readString(),source.
                    readString(),(source.readByte()==1)?true:false,source.readString(),
                    new Date(source.readLong()));
        }

        @Override
        public AddFriendParcel[] newArray(int size) {
            return new AddFriendParcel[size];
        }
    };
}
