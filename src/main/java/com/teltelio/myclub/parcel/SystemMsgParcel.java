package com.teltelio.myclub.parcel;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 系统消息：消息字段加上所属群组的ID和名称。
 */
public class SystemMsgParcel implements Parcelable {
	private long _id;
	private long user_id;
	private long group_id;
	private String group_name;
	private String nick_name;
	private String body;
	private long date;
	private int read;
	private int msgType;

	public SystemMsgParcel() {

	}

	/**
	 * Reads fields in the order writeToParcel writes them.
	 */
	public SystemMsgParcel(Parcel in) {
		_id        = in.readLong();
		user_id    = in.readLong();
		group_id   = in.readLong();
		group_name = in.readString();
		nick_name  = in.readString();
		body       = in.readString();
		date       = in.readLong();
		read       = in.readInt();
		msgType    = in.readInt();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(_id);
		dest.writeLong(user_id);
		dest.writeLong(group_id);
		dest.writeString(group_name);
		dest.writeString(nick_name);
		dest.writeString(body);
		dest.writeLong(date);
		dest.writeInt(read);
		dest.writeInt(msgType);
	}

	public long   get_id() { return _id; }
	public long   getUser_id() { return user_id; }
	public long   getGroup_id() { return group_id; }
	public String getGroup_name() { return group_name; }
	public String getNick_name() { return nick_name; }
	public String getBody() { return body; }
	public long   getDate() { return date; }
	public int    getRead() { return read; }
	public int    getMsgType() { return msgType; }

	public void set_id(long value) { _id = value; }
	public void setUser_id(long value) { user_id = value; }
	public void setGroup_id(long value) { group_id = value; }
	public void setGroup_name(String value) { group_name = value; }
	public void setNick_name(String value) { nick_name = value; }
	public void setBody(String value) { body = value; }
	public void setDate(long value) { date = value; }
	public void setRead(int value) { read = value; }
	public void setMsgType(int value) { msgType = value; }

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
