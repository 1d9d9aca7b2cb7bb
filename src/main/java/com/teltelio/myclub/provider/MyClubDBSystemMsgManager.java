/*
 * Turns chat, friend-request and group-operation objects into SystemMsgParcel records and reads,
 * inserts, updates and deletes rows of the system-message table through the ContentResolver at
 * MyClubStore.SystemMsgColumns.CONTENT_URI. A single row is addressed by appending its _id to that
 * URI, while a group's rows are matched with a "group_id = n" where clause. Most writes stamp
 * receive_date with the current time, and new rows start with read = 0.
 */
package com.teltelio.myclub.provider;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.teltelio.android.map.R;
import com.teltelio.myclub.parcel.AddFriendParcel;
import com.teltelio.myclub.parcel.MessagesParcel;
import com.teltelio.myclub.parcel.SystemMsgParcel;
import com.teltelio.myclub.tcpclient.CommandUtils;
import com.teltelio.myclub.tcpclient.StructPnd;

public class MyClubDBSystemMsgManager implements CommandUtils {

	/**
	 * Copies the sender, body, type and date and sets read to 0; _id is left unset, so inserting
	 * the result through insert(Context, SystemMsgParcel) creates a new row.
	 */
	public static SystemMsgParcel msgToSysMsg(Context context,MessagesParcel obj) {
		SystemMsgParcel msg = new SystemMsgParcel();
		msg.setUser_id(obj.getUser_id());
		msg.setNick_name(obj.getNick_name());
		msg.setBody(obj.getBody());
		msg.setRead(0);
		msg.setMsgType(obj.getMsgType());
		msg.setDate(obj.getDate());
		return msg;
	}
	/**
	 * Carries _id and read across so the returned message still refers to the same stored row;
	 * group id and group name are not copied.
	 */
	public static MessagesParcel sysMsgToMsg(SystemMsgParcel obj) {
		MessagesParcel msg = new MessagesParcel();
		msg.set_id(obj.get_id());
		msg.setUser_id(obj.getUser_id());
		msg.setNick_name(obj.getNick_name());
		msg.setBody(obj.getBody());
		msg.setRead(obj.getRead());
		msg.setMsgType(obj.getMsgType());
		msg.setDate(obj.getDate());
		return msg;
	}

	/**
	 * 添加好友转存到系统消息表
	 */
	public static SystemMsgParcel addFriendToSysMsg(Context context, int msgType, AddFriendParcel obj) {
		SystemMsgParcel msg = new SystemMsgParcel();
		msg.setUser_id(obj.getUserId());
		msg.setNick_name(obj.getNickname());
		msg.setBody(obj.getAdditionInfo());
		msg.setRead(0);
		msg.setMsgType(msgType);
		// getDate() must not be null, or getTime() throws NullPointerException.
		msg.setDate(obj.getDate().getTime());
		return msg;
	}

	/**
	 * 群组基本操作比如加群等转存到系统消息表
	 */
	public static SystemMsgParcel groupOperToSysMsg(Context context, int msgType, StructPnd.StructGroupBasicOper obj) {
		SystemMsgParcel msg = new SystemMsgParcel();
		msg.setGroup_id(obj.iGroupID);
		// strUserID must hold a decimal number; null or any other text makes parseLong throw
		// NumberFormatException.
		msg.setUser_id(Long.parseLong(obj.strUserID));
		msg.setNick_name(obj.strNickname);
		msg.setBody(obj.strAdditionInfo);
		msg.setRead(0);
		msg.setMsgType(msgType);
		msg.setDate(obj.tmTime.getTime());
		return msg;
	}

	/**
	 * 取出群聊天记录中的消息内容
	 */
	public static StructPnd.StructMessageInfo groupMsg(Context context,StructPnd.StructGroupMessageInfo obj) {
		// Returns the nested MsgInfo reference itself, so changes made to it are seen through obj.
		StructPnd.StructMessageInfo groupInfo = obj.MsgInfo;
		return groupInfo;
	}

	public static Cursor query(Context mContext) {
		// Null projection, selection and sort order request every column of every row in the
		// provider's default order; the caller must close the cursor.
		return mContext.getContentResolver().query(MyClubStore.SystemMsgColumns.CONTENT_URI, null, null, null, null);
	}

	public static Uri insert(Context context, long groupId, int msgType, String body) {
		ContentValues values = new ContentValues();
		values.put("group_id", groupId);
		// The sender name is always the localized system-message string, not a user's nickname.
		values.put("nick_name", context.getString(R.string.myclub_system_msg));
		values.put("read", (byte) 0);
		values.put("msg_type", msgType);
		values.put("body", body);
		// date and receive_date come from separate clock reads, so they can differ by a
		// millisecond.
		values.put("date", System.currentTimeMillis());
		values.put("receive_date", System.currentTimeMillis());
		Uri mUri = context.getContentResolver().insert(MyClubStore.SystemMsgColumns.CONTENT_URI, values);
		return mUri;
	}

	/**
	 * Keeps the message's own date but ignores its nickname and read flag.
	 */
	public static Uri insert(Context context, MessagesParcel obj) {
		ContentValues values = new ContentValues();
		values.put("user_id", obj.getUser_id());
		values.put("nick_name", context.getString(R.string.myclub_system_msg));
		values.put("body", obj.getBody());
		values.put("read", (byte) 0);
		values.put("msg_type", obj.getMsgType());
		values.put("date", obj.getDate());
		values.put("receive_date", System.currentTimeMillis());
		Uri mUri = context.getContentResolver().insert(MyClubStore.SystemMsgColumns.CONTENT_URI, values);
		return mUri;
	}
	public static Uri insert(Context mContext, SystemMsgParcel msg) {
		ContentValues values = getContentValues(msg);
		Uri mUri = mContext.getContentResolver().insert(MyClubStore.SystemMsgColumns.CONTENT_URI, values);
		return mUri;
	}

	/**
	 * 更新群组名称
	 */
	public static void update(Context context, long groupId, String groupName) {
		// For groupId 42 this builds "group_id = 42", so every row of that group gets the new
		// name.
		String where = new StringBuilder().append("group_id").append(" = ").append(groupId)
				.toString();
		ContentValues values = new ContentValues();
		values.put("group_name", groupName);
		MyClubDBSystemMsgManager.update(context, where, values);
	}

	/**
	 * 更新消息已读状态
	 */
	public static void update(Context context, long id, int read) {
		// For id 7 the URI ends in "/7", so only that one row is changed.
		Uri contentUri = ContentUris.withAppendedId(MyClubStore.SystemMsgColumns.CONTENT_URI, id);
		ContentValues values = new ContentValues();
		values.put("read", read);
		context.getContentResolver().update(contentUri, values, null, null);
	}

	/**
	 * 更新相应控制消息
	 */
	public static void update(Context context, long id, int read, int msgType, String message) {
		// Rewrites the row's read flag, type and body and resets both timestamps to now.
		Uri contentUri = ContentUris.withAppendedId(MyClubStore.SystemMsgColumns.CONTENT_URI, id);
		ContentValues values = new ContentValues();
		values.put("read", read);
		values.put("msg_type", msgType);
		values.put("body", message);
		values.put("date", System.currentTimeMillis());
		values.put("receive_date", System.currentTimeMillis());
		context.getContentResolver().update(contentUri, values, null, null);
	}
	
	/**
	 * Rewrites every column from the parcel, including a fresh receive_date, and returns the
	 * number of rows updated.
	 */
	public static int update(Context mContext, SystemMsgParcel mSystemMsgParcel) {
		ContentValues values = getContentValues(mSystemMsgParcel);
		Uri uri = ContentUris.withAppendedId(MyClubStore.SystemMsgColumns.CONTENT_URI, mSystemMsgParcel.get_id());
		int result = mContext.getContentResolver().update(uri, values, null, null);
		return result;
	}

	public static void update(Context context, String where, ContentValues values) {
		// The where clause is passed as written, with no selection arguments.
		context.getContentResolver().update(MyClubStore.SystemMsgColumns.CONTENT_URI, values, where, null);
	}

	/**
	 * Deletes every row of the group and returns how many were removed.
	 */
	public static int delete(Context mContext, long groupId) {
		StringBuffer where = new StringBuffer();
		where.append("group_id");
		where.append(" = ");
		where.append(groupId);
		int result = mContext.getContentResolver().delete(MyClubStore.SystemMsgColumns.CONTENT_URI, where.toString(),
				null);
		return result;
	}
	public static int delete(Context mContext, SystemMsgParcel msg) {
		Uri mUri = ContentUris.withAppendedId(MyClubStore.SystemMsgColumns.CONTENT_URI, msg.get_id());
		int result = mContext.getContentResolver().delete(mUri, null, null);
		return result;
	}
	public static int deleteAll(Context mContext) {
		// A null where clause matches every row, so the whole table is emptied.
		int result = mContext.getContentResolver().delete(MyClubStore.SystemMsgColumns.CONTENT_URI, null,
				null);
		return result;
	}

	/**
	 * Returns null for a null parcel; otherwise a null nickname or body is stored as an empty
	 * string, while group_name is stored as given.
	 */
	private static ContentValues getContentValues(SystemMsgParcel mSystemMsgParcel) {
		ContentValues values = null;
		if (mSystemMsgParcel != null) {
			values = new ContentValues();
			values.put("user_id", mSystemMsgParcel.getUser_id());
			values.put("group_id", mSystemMsgParcel.getGroup_id());
			String strGroupName = mSystemMsgParcel.getGroup_name();
			values.put("group_name", strGroupName);
			String strNickName = mSystemMsgParcel.getNick_name();
			if (strNickName != null) {
				values.put("nick_name", strNickName);
			} else {
				values.put("nick_name", "");
			}
			String strBody = mSystemMsgParcel.getBody();
			if (strBody != null) {
				values.put("body", strBody);
			} else {
				values.put("body", "");
			}
			values.put("date", mSystemMsgParcel.getDate());
			values.put("read", mSystemMsgParcel.getRead());
			values.put("msg_type", mSystemMsgParcel.getMsgType());
			// Because receive_date is always set to now, updating through this map replaces the
			// stored receive time.
			values.put("receive_date", System.currentTimeMillis());
		}
		return values;
	}

}
