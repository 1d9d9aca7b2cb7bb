/*
 * Holds one chat or system message record (ids, nickname, body, date, read flag, type) and carries
 * it across a Parcel in the field order below. SystemMsgParcel extends this class and calls this
 * constructor and writeToParcel before handling its own fields. That makes this layout the opening
 * part of the subclass's layout too.
 */
package com.teltelio.myclub.parcel;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 消息：聊天消息及系统消息的一条记录。
 */
public class MessagesParcel implements Parcelable {
	private long _id;
	private long user_id;
	private String nick_name;
	private String body;
	private long date;
	private int read;
	private int msgType;

	public MessagesParcel() {

	}

	/**
	 * Reads fields in the order writeToParcel writes them.
	 */
	public MessagesParcel(Parcel in) {
		// Every read must mirror the write order. A field added here and in writeToParcel keeps
		// SystemMsgParcel consistent too, because that class goes through both methods before its
		// own fields.
		_id       = in.readLong();
		user_id   = in.readLong();
		nick_name = in.readString();
		body      = in.readString();
		date      = in.readLong();
		read      = in.readInt();
		msgType   = in.readInt();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// _id, user_id and date are written as longs, and read and msgType as ints; readers must
		// use the same widths.
		dest.writeLong(_id);
		dest.writeLong(user_id);
		dest.writeString(nick_name);
		dest.writeString(body);
		dest.writeLong(date);
		dest.writeInt(read);
		dest.writeInt(msgType);
	}

	public long   get_id() { return _id; }
	public long   getUser_id() { return user_id; }
	public String getNick_name() { return nick_name; }
	public String getBody() { return body; }
	public long   getDate() { return date; }
	public int    getRead() { return read; }
	public int    getMsgType() { return msgType; }

	public void set_id(long value) { _id = value; }
	public void setUser_id(long value) { user_id = value; }
	public void setNick_name(String value) { nick_name = value; }
	public void setBody(String value) { body = value; }
	public void setDate(long value) { date = value; }
	public void setRead(int value) { read = value; }
	public void setMsgType(int value) { msgType = value; }

	/**
	 * Rebuilds a plain MessagesParcel; SystemMsgParcel declares its own CREATOR for its extra
	 * fields.
	 */
	public static final Parcelable.Creator<MessagesParcel> CREATOR = new Parcelable.Creator<MessagesParcel>() {

		@Override
		public MessagesParcel createFromParcel(Parcel source) {
			return new MessagesParcel(source);
		}

		@Override
		public MessagesParcel[] newArray(int size) {
			return new MessagesParcel[size];
		}
	};
}
