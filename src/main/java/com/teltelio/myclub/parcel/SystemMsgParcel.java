/*
 * Adds a group ID and group name to a message. Both the constructor and writeToParcel first hand
 * the seven message fields to the parent and then handle the two group fields, so the parcel holds
 * the message layout followed by group_id and group_name.
 */
package com.teltelio.myclub.parcel;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 系统消息：消息字段加上所属群组的ID和名称。
 */
public class SystemMsgParcel extends MessagesParcel {
	private long group_id;
	private String group_name;

	public SystemMsgParcel() {

	}

	/**
	 * Reads fields in the order writeToParcel writes them: the message's, then the group's.
	 */
	public SystemMsgParcel(Parcel in) {
		// This call must come first: the parent reads the message fields and leaves the read
		// position at group_id.
		super(in);
		group_id   = in.readLong();
		group_name = in.readString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeLong(group_id);
		dest.writeString(group_name);
	}

	public long   getGroup_id() { return group_id; }
	public String getGroup_name() { return group_name; }

	public void setGroup_id(long value) { group_id = value; }
	public void setGroup_name(String value) { group_name = value; }

	/**
	 * This CREATOR hides the parent's, so unparcelling through this class yields a SystemMsgParcel
	 * with its group fields.
	 */
	public static final Parcelable.Creator<SystemMsgParcel> CREATOR = new Parcelable.Creator<SystemMsgParcel>() {

		@Override
		public SystemMsgParcel createFromParcel(Parcel source) {
			return new SystemMsgParcel(source);
		}

		@Override
		public SystemMsgParcel[] newArray(int size) {
			return new SystemMsgParcel[size];
		}
	};
}
