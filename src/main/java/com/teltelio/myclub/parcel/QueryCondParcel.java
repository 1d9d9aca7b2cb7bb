/*
 * Bundles the keywords of a user-list query for passing through an Android Parcel: four strings, a
 * sex code, an age division code and four lists of integer codes for city, interest, vehicle type
 * and industry. writeToParcel writes them in declaration order, and CREATOR rebuilds the object by
 * calling the full constructor with reads in that same order. The strings and the two codes are
 * public fields, and every field also has a getter and setter.
 */
package com.teltelio.myclub.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/** ==============================================
 * 描述：描述用户列表查询关键词
 -----------------------------------------------*/
public class QueryCondParcel implements Parcelable {
    /**
     * With the no-arg constructor, the strings start empty and the two codes start at -1, while
     * the code lists are left null; writeList writes a null list as a marker that reads back as
     * null.
     */
    public String mNickname = "";
    public String mUserName = "";
    public String mPhoneNumber = "";
    public String mVehicleNo = "";
    public int    mSexCode = -1;
    public int    mAgeDivCode = -1;
    /**
     * The code lists have package access, unlike the public fields above, and are stored by
     * reference with no copy.
     */
    List<Integer> mCityCodes;
    List<Integer> mInterestCodes;
    List<Integer> mVehTypeCodes;
    List<Integer> mIndustryCodes;

    public QueryCondParcel() {
    }


    /**
     * Every argument is stored as given, so passing null strings replaces the empty defaults with
     * null.
     */
    public QueryCondParcel(String nickname, String userName, String phoneNumber, String vehicleNo
                 , int sexCode, int ageDivCode,List<Integer> cityCodes,List<Integer> interestCodes
                 ,List<Integer> vehTypeCodes,List<Integer> industryCodes) {
        super();
        mNickname = nickname;
        mUserName = userName;
        mPhoneNumber = phoneNumber;
        mVehicleNo = vehicleNo;
        mSexCode = sexCode;
        mAgeDivCode = ageDivCode;
        mCityCodes = cityCodes;
        mInterestCodes = interestCodes;
        mVehTypeCodes = vehTypeCodes;
        mIndustryCodes = industryCodes;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mNickname);
        dest.writeString(mUserName);
        dest.writeString(mPhoneNumber);
        dest.writeString(mVehicleNo);
        dest.writeInt(mSexCode);
        dest.writeInt(mAgeDivCode);
        // The four lists go last and in this order; createFromParcel reads them by position, so
        // swapping two writes would silently swap, for example, the city codes with the interest
        // codes.
        dest.writeList(mCityCodes);
        dest.writeList(mInterestCodes);
        dest.writeList(mVehTypeCodes);
        dest.writeList(mIndustryCodes);
    }

    public String getNickname() {
        return mNickname;
    }

    public String getUserName() {
        return mUserName;
    }

    public String getPhoneNumber() {
        return mPhoneNumber;
    }

    public String getVehicleNo() {
        return mVehicleNo;
    }

    public int getSexCode() {
        return mSexCode;
    }

    public int getAgeDivCode() {
        return mAgeDivCode;
    }

    public List<Integer> getCityCodeList() { return mCityCodes; }
    public List<Integer> getInterestCodeList() { return mInterestCodes; }
    public List<Integer> getVehTypeCodeList() { return mVehTypeCodes; }
    public List<Integer> getIndustryCodeList() { return mIndustryCodes; }

    public void setNickname(String value) { mNickname = value; }
    public void setUserName(String value) { mUserName = value; }
    public void setPhoneNumber(String value) { mPhoneNumber = value; }
    public void setVehicleNo(String value) { mVehicleNo = value; }
    public void setSexCode(int value) { mSexCode = value; }
    public void setAgeDivCode(int value) { mAgeDivCode = value; }

    public void setCityCodeList(List<Integer> value) { mCityCodes = value; }
    public void setInterestCodeList(List<Integer> value) { mInterestCodes = value; }
    public void setVehTypeCodeList(List<Integer> value) { mVehTypeCodes = value; }
    public void setIndustryCodeList(List<Integer> value) { mIndustryCodes = value; }

    @Override
    public String toString() {
        return "QueryCondParcel [mNickname=" + mNickname + ", mUserName="
                + mUserName + ", mPhoneNumber=" + mPhoneNumber+ ", mVehicleNo="
                + mVehicleNo + ", mSexCode="+ mSexCode+ ", mAgeDivCode="
                + mAgeDivCode +", mCityCodes="+ mCityCodes+", mInterestCodes="
                + mInterestCodes+", mVehTypeCodes="+ mVehTypeCodes+ "," +
                " mIndustryCodes=" + mIndustryCodes + "]";
    }

    public static final Parcelable.Creator<QueryCondParcel> CREATOR = new Parcelable
            .Creator<QueryCondParcel>() {

        @Override
        public QueryCondParcel createFromParcel(Parcel source) {

            // Java evaluates arguments left to right, so each read lines up with the write at the
            // same position: four strings, two ints, then four lists.
            return new QueryCondParcel(source.readString(),source.
                    readString(), source.readString(),source.readString()
                    ,source.readInt(),
                    source.readInt(),(List<Integer>)source.readArrayList(getClass().
                    getClassLoader()),(List<Integer>)source.readArrayList(getClass().
                    getClassLoader()),(List<Integer>)source.readArrayList(getClass().
                    getClassLoader()),(List<Integer>)source.readArrayList(getClass().
                    getClassLoader()));
        }

        @Override
        public QueryCondParcel[] newArray(int size) {

            return new QueryCondParcel[size];
        }
    };
}
