/*
 * Holds a group's record and moves it across an Android Parcel. The record is a nested base-info
 * parcel, a brief, the creator's id and nickname, a list of interest codes, four integer codes and
 * a creation time. writeToParcel emits the fields in a fixed order, and the Parcel constructor,
 * reached through CREATOR, reads them back in exactly that order, so the two must change together.
 * Adding, removing or reordering a field on only one side shifts every later read. Getters and
 * setters expose each field directly, with no copying or checks.
 */
package com.teltelio.myclub.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/** ==============================================
 * 描述：群组信息
 -----------------------------------------------*/
public class GroupInfoParcel implements Parcelable {

    /**
     * Written first as a nested Parcelable; a null value goes out as a null marker and reads back
     * as null.
     */
    private GroupBaseInfoParcel groupBaseInfoParcel;//第一部分：基本信息，包括名称，id图片等
    private String brief;//第二部分：介绍
    private long creator_user_id;//群主id
    private String creator_nick_name;//群主昵称
    /**
     * Starts as an empty list so a fresh object has somewhere to hold interests, but the Parcel
     * and full constructors replace it with whatever list they receive, which can be null.
     */
    private List<Integer> interest=new ArrayList<Integer>();//感兴趣的方向
    private int region;//区域
    private int vehicle_code;//车型
    private int industry;//所属行业
    private int auth_type;//认证类型
    private long creator_time;//群创建时间

    public GroupInfoParcel(){
        super();
    }
    public GroupInfoParcel(Parcel source){
        // Reads must follow writeToParcel's order field by field; the class loader of this class
        // is passed so the nested parcel and the list elements can be resolved.
        groupBaseInfoParcel=source.readParcelable(getClass().getClassLoader());
        brief=source.readString();
        creator_user_id=source.readLong();
        creator_nick_name=source.readString();
        // readArrayList builds a new ArrayList of boxed Integers from what writeList wrote, so the
        // list set by the field initializer is discarded here.
        interest=source.readArrayList(getClass().getClassLoader());
        region=source.readInt();
        vehicle_code=source.readInt();
        industry=source.readInt();
        auth_type=source.readInt();
        creator_time=source.readLong();

    }

    /**
     * The creator_user_name argument is stored in creator_nick_name; the list is kept by
     * reference, so later changes the caller makes to it show through getInterest.
     */
    public GroupInfoParcel(GroupBaseInfoParcel groupBaseInfoParcel, String brief,
                           long creator_user_id, String creator_user_name,
                           ArrayList<Integer> interest, int region, int vehicle_code,
                           int industry, int auth_type, long creator_time) {
        super();
        this.groupBaseInfoParcel=groupBaseInfoParcel;
        this.brief=brief;
        this.creator_user_id=creator_user_id;
        this.creator_nick_name=creator_user_name;
        this.interest=interest;
        this.region=region;
        this.vehicle_code=vehicle_code;
        this.industry=industry;
        this.auth_type=auth_type;
        this.creator_time=creator_time;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // flags is forwarded so the nested parcel is written with the same flags as this one.
        dest.writeParcelable(groupBaseInfoParcel, flags);
        dest.writeString(brief);
        dest.writeLong(creator_user_id);
        dest.writeString(creator_nick_name);
        dest.writeList(interest);
        dest.writeInt(region);
        dest.writeInt(vehicle_code);
        dest.writeInt(industry);
        dest.writeInt(auth_type);
        dest.writeLong(creator_time);
    }



    public GroupBaseInfoParcel getGroupBaseInfoParcel() {
        return groupBaseInfoParcel;
    }

    public void setGroupBaseInfoParcel(GroupBaseInfoParcel groupBaseInfoParcel) {
        this.groupBaseInfoParcel = groupBaseInfoParcel;
    }

    public String getBrief() {
        return brief;
    }

    public void setBrief(String brief) {
        this.brief = brief;
    }

    public long getCreator_user_id() {
        return creator_user_id;
    }

    public void setCreator_user_id(long creator_user_id) {
        this.creator_user_id = creator_user_id;
    }

    public String getCreator_nick_name() {
        return creator_nick_name;
    }

    public void setCreator_nick_name(String creator_nick_name) {
        this.creator_nick_name = creator_nick_name;
    }
    public List<Integer> getInterest() {
        return interest;
    }


    public void setInterest(List<Integer> interest) {
        this.interest = interest;
    }


    public int getRegion() {
        return region;
    }


    public void setRegion(int region) {
        this.region = region;
    }

    public int getVehicle_code() {
        return vehicle_code;
    }


    public void setVehicle_code(int vehicle_code) {
        this.vehicle_code = vehicle_code;
    }


    public int getIndustry() {
        return industry;
    }


    public void setIndustry(int industry) {
        this.industry = industry;
    }


    public int getAuth_type() {
        return auth_type;
    }


    public void setAuth_type(int auth_type) {
        this.auth_type = auth_type;
    }


    public long getCreator_time() {
        return creator_time;
    }


    public void setCreator_time(long creator_time) {
        this.creator_time = creator_time;
    }


    /**
     * Delegates to the Parcel constructor, which holds the read order that mirrors writeToParcel.
     */
    public static final Creator<GroupInfoParcel> CREATOR=new Creator<GroupInfoParcel>() {
        public GroupInfoParcel createFromParcel(Parcel source) {
            return new GroupInfoParcel(source);
        }

        @Override
        public GroupInfoParcel[] newArray(int size) {
            return new GroupInfoParcel[size];
        }
    };
    @Override
    public String toString() {
        return "GroupInfoParcel [groupBaseInfoParcel=" + groupBaseInfoParcel
                + ", brief=" + brief + ", creator_user_id=" + creator_user_id
                + ", creator_nick_name=" + creator_nick_name + ", interest="
                + interest + ", region=" + region + ", vehicle_code=" + vehicle_code
                 + ", industry=" + industry + ", auth_type=" + auth_type
                 + ", creator_time=" + creator_time + "]";
    }

}
