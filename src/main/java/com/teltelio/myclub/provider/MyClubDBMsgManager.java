/*
 * Reads and writes chat messages through the content provider: one-to-one messages under
 * MyClubStore.MessagesColumns.CONTENT_URI and group messages under
 * MyClubStore.GroupMsgColumns.CONTENT_URI. Incoming data arrives as a MessagesParcel or a
 * StructPnd.StructGroupMessageInfo, and each kind is turned into ContentValues by its own
 * getContentValues overload before an insert or update. The convenience insert methods build a
 * message sent by the local user, stamped with the current time and already marked read. They use
 * MyClubDBUserManager for a peer's nickname and SocketManager for the local user's id and
 * nickname.
 */
package com.teltelio.myclub.provider;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.teltelio.myclub.parcel.MessagesParcel;
import com.teltelio.myclub.parcel.UserParcel;
import com.teltelio.myclub.tcpclient.CommandUtils;
import com.teltelio.myclub.tcpclient.SocketManager;
import com.teltelio.myclub.tcpclient.StructPnd;

import java.util.Date;

public class MyClubDBMsgManager implements CommandUtils {
	
	/**
	 * Runs a count(*) query with the caller's raw where clause and no arguments. Returns 0 when
	 * there is no cursor or no row, and closes any non-null cursor.
	 */
	public static int getCount(Context context, Uri uri, String where) {
		int result = 0;
		String columns[] = {"count(*)"};
		
		Cursor cur = context.getContentResolver().query(uri,
				columns,
				where,
				null,
				null);
		if (cur != null && cur.moveToFirst()) {
			result = cur.getInt(0);
		}
		if (cur != null) {
			cur.close();
		}
		return result;
	}
	
	/**
	 * Returns only the first row for this user, or null when none exists.
	 */
	public static MessagesParcel queryStructMsgInfoByUserID(Context mContext, long used_id){
		final String where = "user_id" + " = " + used_id;
		final Cursor cursor = mContext.getContentResolver().query(MyClubStore.MessagesColumns.CONTENT_URI,
				null, where,
				null, null);
		MessagesParcel mStructMsgInfo = getMsgInfo(cursor);
		if (cursor != null) {
			cursor.close();
		}
		return mStructMsgInfo;
	}
	/**
	 * Columns are looked up by name, so getColumnIndexOrThrow throws IllegalArgumentException if
	 * the cursor lacks any of them. A null nickname or body becomes "".
	 */
	private static MessagesParcel getMsgInfo(Cursor cursor) {
		MessagesParcel mStructMsgInfo = null;
		if (cursor != null && cursor.moveToFirst()) {
			mStructMsgInfo = new MessagesParcel();
			mStructMsgInfo.setUser_id(cursor.getLong(cursor.getColumnIndexOrThrow("user_id")));
			String nick_name = cursor.getString(cursor.getColumnIndexOrThrow("nick_name"));
			if(nick_name == null){
				nick_name = "";
			}
			mStructMsgInfo.setNick_name(nick_name);
			String body = cursor.getString(cursor.getColumnIndexOrThrow("body"));
			if(body == null){
				body = "";
			}
			mStructMsgInfo.setBody(body);
			mStructMsgInfo.setDate(cursor.getLong(cursor.getColumnIndexOrThrow("date")));
			mStructMsgInfo.setRead(cursor.getInt(cursor.getColumnIndexOrThrow("read")));
			mStructMsgInfo.setMsgType(cursor.getInt(cursor.getColumnIndexOrThrow("msg_type")));
		}
		return mStructMsgInfo;
	}
	
	public static void insertMessage(Context mContext,String userId, String strMsg) {
		// A non-numeric userId throws NumberFormatException. If the user is not in the user table,
		// the nickname is stored as "".
		long lUserId = Long.valueOf(userId);
		UserParcel user = MyClubDBUserManager.query(mContext, lUserId);
		
		MessagesParcel info = new MessagesParcel();
		info.setUser_id(lUserId);
		info.setNick_name( user != null ? user.getNick_name() : "");
		info.setBody(strMsg);
		info.setRead(1);
		info.setMsgType(2);
		info.setDate(new Date().getTime());
		insertMessage(mContext, info);
	}

	public static Uri insertMessage(Context mContext,MessagesParcel mStructMsgInfo){
		final ContentValues values =getContentValues(mStructMsgInfo);
		return mContext.getContentResolver().insert(MyClubStore.MessagesColumns.CONTENT_URI, values);
	}

	public static void updateMessage(Context context,long id, int read) {
		// The row is addressed by appending its _id to the content URI, so no where clause is
		// needed.
		Uri uri = ContentUris.withAppendedId(MyClubStore.MessagesColumns.CONTENT_URI, id);
		ContentValues values = new ContentValues();
		values.put("read", read);
		context.getContentResolver().update(uri, values, null, null);
	}
	
	public static int updateMessage(Context mContext,MessagesParcel mStructMsgInfo){
		// The values carry a fresh receive_date, so each update also resets that column to the
		// current time.
		final ContentValues values =getContentValues(mStructMsgInfo);
		// Only the rows with this message's user id and date are written.
		final String where = "user_id = ? AND date = ?";
		final String[] args = { String.valueOf(mStructMsgInfo.getUser_id()), String.valueOf(mStructMsgInfo.getDate()) };
		return mContext.getContentResolver().update(MyClubStore.MessagesColumns.CONTENT_URI, values, where, args);
	}
	
	/**
	 * Deletes every message of that user, not a single one.
	 */
	public static int deleteMessage(Context mContext, int userId) {
		StringBuffer where = new StringBuffer();
		where.append("user_id");
		where.append(" = ");
		where.append(userId);
		return mContext.getContentResolver().delete(MyClubStore.MessagesColumns.CONTENT_URI, where.toString(), null);
	}
	
	public static int deleteMessageById(Context mContext, int _id){
		StringBuffer where = new StringBuffer();
		where.append("_id");
		where.append(" = ");
		where.append(_id);
		return mContext.getContentResolver().delete(MyClubStore.MessagesColumns.CONTENT_URI, where.toString(), null);
	}
	

	private static ContentValues getContentValues(MessagesParcel mStructMsgInfo){
		ContentValues values = new ContentValues();
		
		// A null parcel yields empty values. An empty nickname or body is left out, so on update
		// the existing column keeps its value.
		if(mStructMsgInfo != null) {
			values.put("user_id", mStructMsgInfo.getUser_id());
			if(!TextUtils.isEmpty(mStructMsgInfo.getNick_name())){
				values.put("nick_name", mStructMsgInfo.getNick_name());
			}
			if(!TextUtils.isEmpty(mStructMsgInfo.getBody())){
				values.put("body", mStructMsgInfo.getBody());
			}
			values.put("date", mStructMsgInfo.getDate());
			values.put("receive_date", System.currentTimeMillis());
			values.put("read", mStructMsgInfo.getRead());
			values.put("msg_type", mStructMsgInfo.getMsgType());
		}

		return values;
	}
	
	public static Uri insertGroupMsg(Context mContext, int nGroupId, String message) {
		StructPnd.StructMessageInfo msgInfo = new StructPnd.StructMessageInfo();
		
		StructPnd.StructGroupMessageInfo info = new StructPnd.StructGroupMessageInfo();
		info.nGroupId = nGroupId;
		// The sender is the local user taken from SocketManager, and the read flag and message
		// type 2 match what insertMessage sets for one-to-one messages.
		msgInfo.strUserId = SocketManager.get().getUserId();
		msgInfo.strNickName = SocketManager.get().getSelfNickname();
		msgInfo.strMessage = message;
		msgInfo.tmTime = new Date().getTime();
		msgInfo.bIsRead = true;
		msgInfo.enMsgType = 2;
		info.MsgInfo = msgInfo;
		return insertGroupMsg(mContext, info);
	}

	public static Uri insertGroupMsg(Context mContext,StructPnd.StructGroupMessageInfo info) {
		final ContentValues values = getContentValues(info);
		return mContext.getContentResolver().insert(MyClubStore.GroupMsgColumns.CONTENT_URI, values);
	}

	/**
	 * Returns the number of rows updated, which is 0 when no message has this id.
	 */
	public static int updateGroupMsg(Context context, long id, int isRead) {
		Uri uri = ContentUris.withAppendedId(MyClubStore.GroupMsgColumns.CONTENT_URI, id);
		ContentValues values = new ContentValues();
		values.put("read", isRead);
		return context.getContentResolver().update(uri, values, null, null);
	}
	
	/**
	 * Removes every message of the group.
	 */
	public static int deleteGroupMsg(Context mContext, long groupId) {
		StringBuffer where = new StringBuffer();
		where.append("group_id");
		where.append(" = ");
		where.append(groupId);
		return mContext.getContentResolver().delete(MyClubStore.GroupMsgColumns.CONTENT_URI, where.toString(), null);
	}
	
	private static ContentValues getContentValues(StructPnd.StructGroupMessageInfo mStructGroupMessageInfo){
		ContentValues values = null;
		// A null structure yields null values rather than an empty set. MsgInfo is read without a
		// null check, so it must be set.
		if(mStructGroupMessageInfo != null){
			values = new ContentValues();
			values.put("group_id", (long) mStructGroupMessageInfo.nGroupId);
			String strUserId = mStructGroupMessageInfo.MsgInfo.strUserId;
			if (!TextUtils.isEmpty(strUserId)){
				values.put("user_id", strUserId);
			}
			String strNickName = mStructGroupMessageInfo.MsgInfo.strNickName;
			if (!TextUtils.isEmpty(strNickName)){
				values.put("nick_name", strNickName);
			}
			String strMessage = mStructGroupMessageInfo.MsgInfo.strMessage;
			if(!TextUtils.isEmpty(strMessage)){
				values.put("body", strMessage);
			}

			values.put("date", mStructGroupMessageInfo.MsgInfo.tmTime);
			values.put("receive_date", System.currentTimeMillis());
			// The boolean read flag is stored through the Boolean put of ContentValues, unlike the
			// int read of one-to-one messages.
			values.put("read", mStructGroupMessageInfo.MsgInfo.bIsRead);
			values.put("msg_type", mStructGroupMessageInfo.MsgInfo.enMsgType);
		}
		return values;
	}
}
