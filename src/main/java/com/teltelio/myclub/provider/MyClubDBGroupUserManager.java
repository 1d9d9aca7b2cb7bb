/*
 * Keeps the group-membership table at MyClubStore.GroupUserColumns.CONTENT_URI in step with user
 * data from parcels and from StructPnd network structures. Every read and write goes through the
 * ContentResolver. Rows are found by group id plus user id through the getWhere builders, and
 * lookups return UserStatusInfoParcel values read by getGroupUserStatusInfoParcel. Whenever
 * longitude or latitude is written, calcDistance recomputes the distance column against the last
 * position held in the TeltelioConfig singleton, so a stored distance depends on that config at
 * write time. The diff-based update overloads read the current row first and write only the
 * columns that changed.
 */
package com.teltelio.myclub.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.text.TextUtils;

import com.teltelio.android.parcel.WayPointParcel;
import com.teltelio.android.tools.TeltelioDefs;
import com.teltelio.android.tools.TeltelioTools;
import com.teltelio.myclub.parcel.UserParcel;
import com.teltelio.myclub.parcel.UserStatusInfoParcel;
import com.teltelio.myclub.tcpclient.CommandUtils;
import com.teltelio.myclub.tcpclient.StructPnd;
import com.teltelio.settings.configs.TeltelioConfig;

public class MyClubDBGroupUserManager implements CommandUtils, MyClubDBUtils.Defs, TeltelioDefs {

	/**
	 * Matches every member row of a group, so group 7 gives "group_id = 7".
	 */
	private static String getWhere(long groupID) {
		StringBuffer where = new StringBuffer();
		where.append("group_id");
		where.append(" = ");
		where.append(groupID);
		return where.toString();
	}
	
	private static String getWhere(long groupID, long userID) {
		return getWhere(groupID, String.valueOf(userID));
	}
	
	/**
	 * Builds "group_id = G AND user_id = U". A digits-only id is appended bare, so group 7 and
	 * user "42" give "group_id = 7 AND user_id = 42", and a null id is appended as the text null.
	 */
	private static String getWhere(long groupID, String userID) {
		StringBuffer where = new StringBuffer();
		where.append("group_id");
		where.append(" = ");
		where.append(groupID);
		where.append(" AND ");
		where.append("user_id");
		where.append(" = ");
		// user ids are numeric; anything else is quoted so it can't change the query
		where.append(userID == null || TextUtils.isDigitsOnly(userID) ? userID : DatabaseUtils.sqlEscapeString(userID));
		return where.toString();
	}

	/**
	 * Coordinates are integers scaled by 100000, so 12345678 becomes 123.45678 degrees. Returns 0
	 * when either coordinate is 0; otherwise it returns the result of TeltelioTools.getDistance
	 * truncated to a whole number.
	 */
	private static double calcDistance(long longitude, long latitude) {
		double distance = 0;
		if((longitude != 0) && (latitude != 0)){
			double lastLong = TeltelioConfig.getInstance().getLastLong() / 100000.0f;
			double lastLati = TeltelioConfig.getInstance().getLastLati() / 100000.0f;
			
			double longitudee = longitude / 100000.0f;
			double latitudee = latitude / 100000.0f;
			
			// When the stored last position equals this exact pair it is used as is. Any other
			// stored position is first passed through TeltelioTools.EncryptGPSPos, and its mCY and
			// mCX take the place of latitude and longitude.
			if((TeltelioConfig.getInstance().getLastLong() == 11649932) && (TeltelioConfig.getInstance().getLastLati() == 3997504)){
				distance = (int)TeltelioTools.getDistance(lastLati, lastLong, latitudee, longitudee);
			}else{
				WayPointParcel obj = TeltelioTools.EncryptGPSPos(lastLong, lastLati);
				distance = (int)TeltelioTools.getDistance(obj.mCY, obj.mCX, latitudee, longitudee);
			}
		}
		
		return distance;
	}
	
	/**
	 * Returns 0 when the query gives no cursor or no row, and a non-null cursor is always closed.
	 */
	public static int getCountByGroupId(Context context, long groupID) {
		int result = 0;
		String columns[] = {"count(*)"};
		String where = "group_id" + " = " + groupID;
		
		Cursor cur = context.getContentResolver().query(MyClubStore.GroupUserColumns.CONTENT_URI,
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
	 * Returns null when no member row matches; otherwise only the first matching row is read.
	 */
	public static UserStatusInfoParcel queryByID(Context context, long groupID, long userID) {
		UserStatusInfoParcel mUserParcel = null;
		final Cursor cursor = context.getContentResolver().query(MyClubStore.GroupUserColumns.CONTENT_URI,
				PROJECTION_GROUP_USER, getWhere(groupID, userID),
				null, null);
		if (cursor != null && cursor.moveToFirst()) {
			mUserParcel = getGroupUserStatusInfoParcel(cursor);
		}
		if (cursor != null) {
			cursor.close();
		}
		return mUserParcel;
	}

	public static Uri insert(Context context, long groupID, UserStatusInfoParcel info) {
		ContentValues values = new ContentValues();
		values.put("group_id", groupID);
		values.put("user_id", info.getUserId());
		values.put("nick_name", info.getNickname());
		values.put("online", info.getOnline());
		values.put("distance", info.getDistance());
		values.put("longitude", info.getLongitude());
		values.put("latitude", info.getLatitude());
		// This second put replaces the distance taken from the parcel, so the stored value is
		// always the one computed from the parcel's coordinates.
		values.put("distance", calcDistance(info.getLongitude(), info.getLatitude()));
		return context.getContentResolver().insert(MyClubStore.GroupUserColumns.CONTENT_URI, values);
	}
	
	/**
	 * A null parcel inserts nothing and returns null. Unlike the UserStatusInfoParcel overload,
	 * this one also stores user_name.
	 */
	public static Uri insert(Context context, long groupID, UserParcel info) {
		if (info == null) {
			return null;
		}
		ContentValues values = new ContentValues();
		values.put("group_id", groupID);
		values.put("user_id", info.getUser_id());
		values.put("user_name", info.getUser_name());
		values.put("nick_name", info.getNick_name());
		values.put("online", info.getOnline());
		values.put("distance", info.getDistance());
		values.put("longitude", info.getLongitude());
		values.put("latitude", info.getLatitude());
		values.put("distance", calcDistance(info.getLongitude(), info.getLatitude()));
		return context.getContentResolver().insert(MyClubStore.GroupUserColumns.CONTENT_URI, values);
	}

	/**
	 * Writes every field, changed or not, to the row matched by group and user id, and returns the
	 * count of rows updated. group_id itself is not among the values, so the row keeps its group.
	 */
	public static int update(Context context, long groupID, UserStatusInfoParcel info) {
		ContentValues values = new ContentValues();
		values.put("user_id", info.getUserId());
		values.put("nick_name", info.getNickname());
		values.put("online", info.getOnline());
		values.put("distance", info.getDistance());
		values.put("longitude", info.getLongitude());
		values.put("latitude", info.getLatitude());
		values.put("distance", calcDistance(info.getLongitude(), info.getLatitude()));
		return context.getContentResolver().update(MyClubStore.GroupUserColumns.CONTENT_URI, values,
				getWhere(groupID, info.getUserId()), null);
	}
	
	// 用新旧状态对比，只更新变化的字段；旧状态为空时插入
	public static void update(Context context, long nGroupId, UserStatusInfoParcel oldInfo, UserStatusInfoParcel newInfo){
		if(newInfo == null){
			return;
		}
		
		if(oldInfo == null){
			insert(context, nGroupId, newInfo);
			return;
		}
		
		// Null nicknames on both parcels are replaced with "" in place. The caller's objects are
		// changed, and the equals check below cannot throw.
		if(oldInfo.getNickname() == null){
			oldInfo.setNickname("");
		}
		
		if(newInfo.getNickname() == null){
			newInfo.setNickname("");
		}
		
			boolean bChangeLat = false;
			ContentValues values = new ContentValues();
			if(!oldInfo.getNickname().equals(newInfo.getNickname())){
				values.put("nick_name", newInfo.getNickname());
			}
			
			if(oldInfo.getLongitude() != newInfo.getLongitude()){
				bChangeLat = true;
				values.put("longitude", newInfo.getLongitude());
			}
			
			if(oldInfo.getLatitude() != newInfo.getLatitude()){
				bChangeLat = true;
				values.put("latitude", newInfo.getLatitude());
			}

			
			if(oldInfo.getOnline() != newInfo.getOnline()){
				values.put("online", newInfo.getOnline());
			}
			
			// Distance is recomputed only when a coordinate changed, and then from the new pair,
			// so a new latitude alone is still paired with the new parcel's longitude.
			if(bChangeLat){
				values.put("distance", calcDistance(newInfo.getLongitude(), newInfo.getLatitude()));
			}
			
			// When nothing differs, no write is made at all.
			if(values.size() > 0){
				context.getContentResolver().update(MyClubStore.GroupUserColumns.CONTENT_URI, values, getWhere(nGroupId, newInfo.getUserId()), null);
			}
	}

	// 接收结构体 StructGroupBasicOper 修改用户状态
	public static void update(Context context, StructPnd.StructGroupBasicOper item){
		if(item == null){
			return;
		}
		
		// Throws NumberFormatException if strUserID is not a number.
		long userID = Long.valueOf(item.strUserID);
		UserStatusInfoParcel user = MyClubDBGroupUserManager.queryByID(context, item.iGroupID, userID);
		if(user == null){
			// 如果取不出来当前用户，就插入一下
			ContentValues values = new ContentValues();
			// Only group, user and nickname are written here, so online state and position are
			// left out of the new row.
			values.put("group_id", item.iGroupID);
			values.put("user_id", item.strUserID);
			values.put("nick_name", item.strNickname);
			context.getContentResolver().insert(MyClubStore.GroupUserColumns.CONTENT_URI, values);
		}else{
			// 如果取出来就更新
			ContentValues values = new ContentValues();
			// TextUtils.equals treats two nulls as equal, so a null nickname on both sides causes
			// no write.
			if(!TextUtils.equals(user.getNickname(), item.strNickname)){
				values.put("nick_name", item.strNickname);
			}
			if(values.size() > 0){
				context.getContentResolver().update(MyClubStore.GroupUserColumns.CONTENT_URI, values, getWhere(item.iGroupID, userID), null);
			}
		}
	}
	
	// 接收结构体 StructGroupUserStatusInfo 修改用户状态
	public static void update(Context context, long groupID, StructPnd.StructGroupUserStatusInfo obj) {
		if(obj == null){
			return;
		}
		
		// A user id that is not numeric throws NumberFormatException. When no row exists the
		// status is dropped rather than inserted.
		long userID = Long.valueOf(obj.GroupUserState.getUserId());
		UserStatusInfoParcel user = MyClubDBGroupUserManager.queryByID(context, obj.nGroupId, userID);
		if(user == null){
			return;
		}
		boolean bChangeLat = false;
		ContentValues values = new ContentValues();
		if(user.getOnline() != obj.GroupUserState.getOnline()){
			values.put("online", obj.GroupUserState.getOnline());
		}
		if(user.getLongitude() != obj.GroupUserState.getLongitude()){
			bChangeLat = true;
			values.put("longitude", obj.GroupUserState.getLongitude());
		}
		if(user.getLatitude() != obj.GroupUserState.getLatitude()){
			bChangeLat = true;
			values.put("latitude", obj.GroupUserState.getLatitude());
		}
		
		// As in the parcel-based update, a change to either coordinate triggers the recompute, and
		// it uses the new longitude and latitude together.
		if(bChangeLat){
			values.put("distance", calcDistance(obj.GroupUserState.getLongitude(), obj.GroupUserState.getLatitude()));
		}
		
		if(values.size() > 0){
			context.getContentResolver().update(MyClubStore.GroupUserColumns.CONTENT_URI, values, getWhere(groupID, userID), null);
		}
	}

	/**
	 * Removes every member of the group and returns how many rows were deleted.
	 */
	public static int delete(Context mContext, long groupID) {
		return mContext.getContentResolver().delete(MyClubStore.GroupUserColumns.CONTENT_URI,
				getWhere(groupID), null);
	}

	public static int delete(Context mContext, long groupID, long userID) {
		return mContext.getContentResolver().delete(MyClubStore.GroupUserColumns.CONTENT_URI,
				getWhere(groupID, userID), null);
	}
	
	/**
	 * The arguments run user then group, the reverse of getWhere. Returns true when at least one
	 * row matches.
	 */
	public static boolean userIsInGroup(Context mContext, long userID, long groupID){
		boolean bResult = false;
		Cursor cursor = mContext.getContentResolver().query(MyClubStore.GroupUserColumns.CONTENT_URI, null, getWhere(groupID, userID), null, null);
		if(cursor != null && cursor.getCount() > 0){
			bResult = true;
		}
		if (cursor != null) {
			cursor.close();
		}
		return bResult;
	}
	
	/**
	 * A null parcel gives false without querying.
	 */
	public static boolean userIsInGroup(Context mContext, long groupID, UserParcel userParcel){
		boolean bResult = false;
		if(userParcel != null){
			bResult = userIsInGroup(mContext, userParcel.getUser_id(), groupID);
		}
		return bResult;
	}
	
	// reads a row laid out as PROJECTION_GROUP_USER
	public static UserStatusInfoParcel getGroupUserStatusInfoParcel(Cursor cursor) {
		UserStatusInfoParcel mUserParcel = null;
		if (cursor != null) {
			mUserParcel = new UserStatusInfoParcel();
			mUserParcel.setUserId(cursor.getString(1));
			mUserParcel.setNickname(cursor.getString(3));
			// Only a stored 1 reads as online. Distance is read as a float and truncated to int.
			mUserParcel.setOnline(cursor.getInt(4) == 1 ? true : false);
			mUserParcel.setDistance((int)cursor.getFloat(5));
			mUserParcel.setLongitude(cursor.getLong(6));
			mUserParcel.setLatitude(cursor.getLong(7));
		}
		return mUserParcel;
	}
}
