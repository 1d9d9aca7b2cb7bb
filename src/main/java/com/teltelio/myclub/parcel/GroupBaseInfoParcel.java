/*
 * Holds a group's ID, name, admin ID and member count, and carries them across a Parcel:
 * writeToParcel writes the four fields, and the Parcel constructor, reached through CREATOR, reads
 * them in the same order.
 */
package com.teltelio.myclub.parcel;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 群组基本信息：ID、名称、管理员ID及成员数量。
 */
public class GroupBaseInfoParcel implements Parcelable {
	private int groupId;
	private String groupName;
	/**
	 * The admin ID is a String while the group ID is an int, so they are written with different
	 * Parcel calls.
	 */
	private String groupAdminId;
	private int groupMemberNum;

	public GroupBaseInfoParcel() {

	}

	/**
	 * Reads fields in the order writeToParcel writes them.
	 */
	public GroupBaseInfoParcel(Parcel in) {
		// Reads must keep the int, string, string, int order of writeToParcel, or the values shift
		// into the wrong fields.
		groupId        = in.readInt();
		groupName      = in.readString();
		groupAdminId   = in.readString();
		groupMemberNum = in.readInt();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(groupId);
		dest.writeString(groupName);
		dest.writeString(groupAdminId);
		dest.writeInt(groupMemberNum);
	}

	public int    getGroupId() { return groupId; }
	public String getGroupName() { return groupName; }
	public String getGroupAdminId() { return groupAdminId; }
	public int    getGroupMemberNum() { return groupMemberNum; }

	public void setGroupId(int value) { groupId = value; }
	public void setGroupName(String value) { groupName = value; }
	public void setGroupAdminId(String value) { groupAdminId = value; }
	public void setGroupMemberNum(int value) { groupMemberNum = value; }

	/**
	 * The static CREATOR rebuilds a group from a Parcel on the receiving side.
	 */
	public static final Parcelable.Creator<GroupBaseInfoParcel> CREATOR = new Parcelable.Creator<GroupBaseInfoParcel>() {

		@Override
		public GroupBaseInfoParcel createFromParcel(Parcel source) {
			return new GroupBaseInfoParcel(source);
		}

		@Override
		public GroupBaseInfoParcel[] newArray(int size) {
			return new GroupBaseInfoParcel[size];
		}
	};
}
