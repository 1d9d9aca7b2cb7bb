/*
 * Reads and writes group rows in the group-info content provider, converting between cursor rows,
 * GroupInfoParcel objects and ContentValues. Reads go through query, which turns the first
 * matching row into a parcel with getGroupInfo. Full-row writes build their values with
 * getContentValues, which also sets type to 2 when the signed-in user from SocketManager is the
 * group's administrator and to 3 otherwise. Member-count changes pass through updateNumber into
 * the generic update by group id. Most selections are built by appending the numeric group id to a
 * "group_id = " string.
 */
package com.teltelio.myclub.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.teltelio.myclub.parcel.GroupBaseInfoParcel;
import com.teltelio.myclub.parcel.GroupInfoParcel;
import com.teltelio.myclub.tcpclient.CommandUtils;
import com.teltelio.myclub.tcpclient.SocketManager;
import com.teltelio.myclub.tcpclient.StructPnd;
import com.teltelio.myclub.tools.MyClubUtils;

import java.util.ArrayList;
import java.util.List;

public class MyClubDBGroupInfoManager implements MyClubDBUtils.Defs,
		CommandUtils, MyClubUtils.Defs {
	private static final boolean DBG = false;
	private static final String TAG = "MyClubDBGroupInfoManager";

	/**
	 * Returns the first matching row as a parcel, or null when no row matches or the resolver
	 * returns no cursor; any cursor is closed either way.
	 */
	public static GroupInfoParcel query(Context mContext, long group_id) {
		GroupInfoParcel mGroupInfo = null;
		String where = "group_id = " + group_id;
		Cursor cursor = mContext.getContentResolver().query(
				MyClubStore.GroupinfoColumns.CONTENT_URI, PROJECTION_GROUP, where, null,
				null);
		if (cursor != null && cursor.moveToFirst()) {
			mGroupInfo = getGroupInfo(cursor);
		}
		if (cursor != null) {
			cursor.close();
		}
		return mGroupInfo;
	}
	
	public static Uri insert(Context mContext, GroupInfoParcel mGroupInfo) {
		ContentValues values = getContentValues(mGroupInfo);
		return mContext.getContentResolver().insert(
				MyClubStore.GroupinfoColumns.CONTENT_URI, values);
	}
	
	/**
	 * Inserts a minimal row holding only the id, the member count and type 3, which is the value
	 * getContentValues uses when the current user is not the administrator; every other column is
	 * left to the provider.
	 */
	public static Uri insert(Context context,long groupId,int number){
		ContentValues values = new ContentValues();
		values.put("number", number);
		values.put("group_id", groupId);
		values.put("type", (byte)3);
		return context.getContentResolver().insert(
				MyClubStore.GroupinfoColumns.CONTENT_URI, values);
	}
	
	/**
	 * Overwrites only the type column of the group's rows and returns the count of rows changed.
	 */
	public static int update(Context mContext, long groupId,int groupType) {
		ContentValues values = new ContentValues();
		values.put("type", groupType);
		String where = "group_id = " + groupId;
		return mContext.getContentResolver().update(
				MyClubStore.GroupinfoColumns.CONTENT_URI, values, where, null);
	}
	
	/**
	 * 更新群组在线状态
	 */
	public static void updateOnlineStatus(Context mContext){
		// Each row with type 1 gets its type from its own administrator.
		String selection = "type = 1";
		// The loop reads group_id at index 0 and administrators at index 1, so this order must
		// stay in step with those getString calls.
		String[] projection={"group_id","administrators"};
		Cursor cursor = mContext.getContentResolver().query(
				MyClubStore.GroupinfoColumns.CONTENT_URI, projection, selection, null,
				null);
		while(cursor!=null && cursor.moveToNext()){
			String administrator = cursor.getString(1);
			ContentValues values = new ContentValues();
			String userId = SocketManager.get().getUserId();
			// A matching administrator gives type 2 and anything else gives 3, so each type-1 row
			// read here is rewritten to 2 or 3.
			if(userId.equals(administrator)){
				values.put("type", (byte)2);
			}else{
				values.put("type", (byte)3);
			}
			// Each group is updated on its own, with its id passed as a bound argument rather than
			// concatenated into the selection.
			mContext.getContentResolver().update(
					MyClubStore.GroupinfoColumns.CONTENT_URI, values, "group_id = ?", new String[] { cursor.getString(0) });
		}
		if(cursor!=null){
			cursor.close();
		}
	}
	
	/**
	 * Rewrites the row from the whole parcel, type included, and matches it by the parcel's group
	 * id; returns the count of rows changed.
	 */
	public static int update(Context mContext, GroupInfoParcel mGroupInfo) {
		ContentValues values = getContentValues(mGroupInfo);
		String where = "group_id = "
				+ mGroupInfo.getGroupBaseInfoParcel().getGroupId();
		return mContext.getContentResolver().update(
				MyClubStore.GroupinfoColumns.CONTENT_URI, values, where, null);
	}
	
	/**
	 * 存在该群组信息则更新，不存在则插入
	 */
	public static void update(Context context, GroupBaseInfoParcel groupBaseInfoParcel,GroupInfoParcel groupInfo) {
		// The choice between insert and update depends only on whether the caller passed an
		// existing parcel; the provider is not queried here. On insert, every field outside the
		// base info keeps its default from a new GroupInfoParcel.
		if (groupInfo == null) {
			groupInfo = new GroupInfoParcel();
			groupInfo.setGroupBaseInfoParcel(groupBaseInfoParcel);
			insert(context, groupInfo);
		} else {
			groupInfo.setGroupBaseInfoParcel(groupBaseInfoParcel);
			update(context, groupInfo);
		}
	}
	
	/**
	 * Writes only when the stored member count differs from the status list's nMemberNum; if no
	 * row exists for the group, nothing is written.
	 */
	public static void update(Context context, StructPnd.StructGroupUserStatusList obj) {
		GroupInfoParcel groupInfo = query(context, obj.nGroupId);
		if (groupInfo != null) {
			GroupBaseInfoParcel groupBaseInfoParcel = groupInfo.getGroupBaseInfoParcel();
			if (groupBaseInfoParcel.getGroupMemberNum() != obj.nMemberNum) {
				updateNumber(context,obj.nGroupId,obj.nMemberNum);
			}
		} 
	}
	
	/**
	 * An existing row has its count raised by one, for example 5 to 6. A missing group gets a
	 * minimal row with a count of 2 and type 3.
	 */
	public static void update(Context context, StructPnd.StructGroupBasicOper obj) {
		GroupInfoParcel groupInfo = query(context, obj.iGroupID);
		if (groupInfo != null) {
			GroupBaseInfoParcel groupBaseInfoParcel = groupInfo.getGroupBaseInfoParcel();
			int groupNum=groupBaseInfoParcel.getGroupMemberNum();
			updateNumber(context,obj.iGroupID,groupNum+1);
		} else {
			insert(context,obj.iGroupID,2);
		}
	}
	
	/**
	 * 更新群成员数量
	 */
	public static void updateAddNumber(Context context, StructPnd.StructGroupBasicOper obj) {
		GroupInfoParcel groupInfo = query(context, obj.iGroupID);
		if (groupInfo != null) {
			GroupBaseInfoParcel groupBaseInfoParcel = groupInfo.getGroupBaseInfoParcel();
			int groupNum=groupBaseInfoParcel.getGroupMemberNum();
			updateNumber(context,obj.iGroupID,groupNum+1);
		}
	}
	
	/**
	 * 更新群成员数量
	 */
	public static void updateSubNumber(Context context, StructPnd.StructGroupBasicOper obj) {
		GroupInfoParcel groupInfo = query(context, obj.iGroupID);
		if (groupInfo != null) {
			GroupBaseInfoParcel groupBaseInfoParcel = groupInfo.getGroupBaseInfoParcel();
			int groupNum=groupBaseInfoParcel.getGroupMemberNum();
			updateNumber(context,obj.iGroupID,groupNum-1);
		}
	}
	
	/**
	 * 更新群成员数量
	 */
	public static void updateNumber(Context context,long groupId,int number){
		ContentValues values = new ContentValues();
		values.put("number", number);
		update(context, groupId, values);
	}
	
	/**
	 * Generic write by group id that both updateNumber and the diffing update use; the count of
	 * changed rows is discarded.
	 */
	public static void update(Context context,long groupId,ContentValues values){
		String where = "group_id = " + groupId;
		context.getContentResolver().update(MyClubStore.GroupinfoColumns.CONTENT_URI,
				values, where, null);
	}
	
	/**
	 * Writes only the columns whose values differ between the two parcels, and only when both
	 * parcels are present and share a group id. Null strings on both parcels are first replaced
	 * with "", which changes the callers' objects, so that equals can compare them. Interest and
	 * creator_user_id are never compared, so this path never writes them.
	 */
	public static void update(Context context, GroupInfoParcel oldInfo,GroupInfoParcel groupInfo) {
		if (groupInfo != null && oldInfo!= null && oldInfo.getGroupBaseInfoParcel().getGroupId() == groupInfo.getGroupBaseInfoParcel().getGroupId()) {
			GroupBaseInfoParcel oldGroupBaseInfo = oldInfo.getGroupBaseInfoParcel();
			if(oldInfo.getBrief() == null){
				oldInfo.setBrief("");
			}
			if(oldInfo.getCreator_nick_name() == null){
				oldInfo.setCreator_nick_name("");
			}
			if(oldGroupBaseInfo.getGroupName() == null || oldGroupBaseInfo.getGroupAdminId() ==null){
				if(oldGroupBaseInfo.getGroupName() == null){
					oldGroupBaseInfo.setGroupName("");
				}
				if(oldGroupBaseInfo.getGroupAdminId() == null){
					oldGroupBaseInfo.setGroupAdminId("");
				}
			}
			GroupBaseInfoParcel groupBaseInfo = groupInfo.getGroupBaseInfoParcel();
			if(groupInfo.getBrief() == null){
				groupInfo.setBrief("");
			}
			if(groupInfo.getCreator_nick_name() == null){
				groupInfo.setCreator_nick_name("");
			}
			if(groupBaseInfo.getGroupName() == null || groupBaseInfo.getGroupAdminId() == null){
				if(groupBaseInfo.getGroupName() == null){
					groupBaseInfo.setGroupName("");
				}
				if(groupBaseInfo.getGroupAdminId() == null){
					groupBaseInfo.setGroupAdminId("");
				}
				groupInfo.setGroupBaseInfoParcel(groupBaseInfo);
			}
			
			// Example: if the old brief is null and the new one is "hi", the old brief becomes "",
			// the two differ, and only brief = "hi" is put.
			ContentValues values = new ContentValues();
			
			if(oldInfo.getAuth_type() != groupInfo.getAuth_type()){
				values.put("auth_type", groupInfo.getAuth_type());
			}
			if(!oldInfo.getBrief().equals(groupInfo.getBrief())){
				values.put("brief", groupInfo.getBrief());
			}
			if(!oldInfo.getCreator_nick_name().equals(groupInfo.getCreator_nick_name())){
				// The creator nick name is stored in the creator_user_name column, the same column
				// that getContentValues and getGroupInfo use.
				values.put("creator_user_name", groupInfo.getCreator_nick_name());
			}
			if(oldInfo.getCreator_time() != groupInfo.getCreator_time()){
				values.put("creator_time", groupInfo.getCreator_time());
			}
			if(oldInfo.getIndustry() != groupInfo.getIndustry()){
				values.put("industry", groupInfo.getIndustry());
			}
			if(oldInfo.getRegion() != groupInfo.getRegion()){
				values.put("region", groupInfo.getRegion());
			}
			if(oldInfo.getVehicle_code() != groupInfo.getVehicle_code()){
				values.put("vehicle_code", groupInfo.getVehicle_code());
			}
			if(!oldGroupBaseInfo.getGroupAdminId().equals(groupBaseInfo.getGroupAdminId())){
				values.put("administrators", groupBaseInfo.getGroupAdminId());
			}
			if(oldGroupBaseInfo.getGroupMemberNum() != groupBaseInfo.getGroupMemberNum()){
				values.put("number", groupBaseInfo.getGroupMemberNum());
			}
			if(!oldGroupBaseInfo.getGroupName().equals(groupBaseInfo.getGroupName())){
				values.put("display_name", groupBaseInfo.getGroupName());
			}
			// When nothing differs, the provider is not called at all.
			if(values.size() > 0){
				update(context, groupBaseInfo.getGroupId(), values);
			}
		}
	}

	/**
	 * Returns -1 without touching the provider when the parcel or its base info is null; otherwise
	 * returns the number of rows deleted.
	 */
	public static int delete(Context mContext, GroupInfoParcel mGroupInfo) {
		if (mGroupInfo != null && mGroupInfo.getGroupBaseInfoParcel() != null) {
			return delete(mContext, mGroupInfo.getGroupBaseInfoParcel()
					.getGroupId());
		}else{
			return -1;
		}
	}

	public static int delete(Context mContext, long group_id) {
		StringBuffer where = new StringBuffer();
		where.append("group_id");
		where.append(" = ");
		where.append(group_id);
		return mContext.getContentResolver().delete(
				MyClubStore.GroupinfoColumns.CONTENT_URI, where.toString(), null);
	}

	/**
	 * Reads columns by position from 0 to 12, so the cursor must come from a projection in that
	 * order, as in query. A null text column becomes "". The interest column holds comma-separated
	 * integers; for example "3,7" becomes [3, 7]. When that column is null or empty, the parcel's
	 * interest is not set.
	 */
	public static GroupInfoParcel getGroupInfo(Cursor cursor) {
		GroupInfoParcel mGroupInfo = new GroupInfoParcel();
		GroupBaseInfoParcel mGroupBaseInfo = new GroupBaseInfoParcel();
		mGroupInfo.setGroupBaseInfoParcel(mGroupBaseInfo);
		mGroupInfo.getGroupBaseInfoParcel().setGroupId(cursor.getInt(0));
		mGroupInfo.getGroupBaseInfoParcel().setGroupMemberNum(
				cursor.getInt(1));

		String groupName = cursor.getString(2);
		if (groupName == null) {
			groupName = "";
		}
		mGroupInfo.getGroupBaseInfoParcel().setGroupName(groupName);
		String adminId = cursor.getString(3);
		if (adminId == null) {
			adminId = "";
		}
		mGroupInfo.getGroupBaseInfoParcel().setGroupAdminId(adminId);
		String brief = cursor.getString(4);
		if (brief == null) {
			brief = "";
		}
		mGroupInfo.setBrief(brief);
		mGroupInfo.setCreator_user_id(cursor.getLong(5));
		String nickName = cursor.getString(6);
		if (nickName == null) {
			nickName = "";
		}
		mGroupInfo.setCreator_nick_name(nickName);
		String interest = cursor.getString(7);
		if (!TextUtils.isEmpty(interest)) {
			String[] strInterest = interest.split(",");
			ArrayList<Integer> array = new ArrayList<Integer>();
			for (int i = 0; i < strInterest.length; i++) {
				array.add(Integer.parseInt(strInterest[i]));
			}
			mGroupInfo.setInterest(array);
		}
		mGroupInfo.setRegion(cursor.getInt(8));
		mGroupInfo.setVehicle_code(cursor.getInt(9));
		mGroupInfo.setIndustry(cursor.getInt(10));
		mGroupInfo.setAuth_type(cursor.getInt(11));
		mGroupInfo.setCreator_time(cursor.getLong(12));
		return mGroupInfo;
	}

	/**
	 * Returns null for a null parcel. An empty or null name, admin id, brief or nick name is not
	 * put at all, so a full-row update leaves the stored value of that column as it was. Interest
	 * is joined with commas, for example [3, 7] becomes "3,7", and an empty list gives "".
	 */
	private static ContentValues getContentValues(GroupInfoParcel mGroupInfo) {
		ContentValues values = null;
		if (mGroupInfo != null) {
			values = new ContentValues();
			values.put("group_id", mGroupInfo
					.getGroupBaseInfoParcel().getGroupId());
			values.put("number", mGroupInfo
					.getGroupBaseInfoParcel().getGroupMemberNum());
			if (!TextUtils.isEmpty(mGroupInfo.getGroupBaseInfoParcel()
					.getGroupName())) {
				values.put("display_name", mGroupInfo
						.getGroupBaseInfoParcel().getGroupName());
			}
			if (!TextUtils.isEmpty(mGroupInfo.getGroupBaseInfoParcel()
					.getGroupAdminId())) {
				values.put("administrators", mGroupInfo
						.getGroupBaseInfoParcel().getGroupAdminId());
			}
			if (!TextUtils.isEmpty(mGroupInfo.getBrief())) {
				values.put("brief", mGroupInfo.getBrief());
			}
			values.put("creator_user_id",
					mGroupInfo.getCreator_user_id());
			if (!TextUtils.isEmpty(mGroupInfo.getCreator_nick_name())) {
				values.put("creator_user_name",
						mGroupInfo.getCreator_nick_name());
			}
			if (mGroupInfo.getInterest() != null) {
				List<Integer> interests = mGroupInfo.getInterest();
				StringBuffer sb = new StringBuffer();
				for (int i = 0; i < interests.size(); i++) {
					sb.append(interests.get(i));
					if (i < interests.size() - 1) {
						sb.append(",");
					}
				}
				values.put("interest", sb.toString());
			}
			values.put("region", mGroupInfo.getRegion());
			values.put("vehicle_code",
					mGroupInfo.getVehicle_code());
			values.put("industry", mGroupInfo.getIndustry());
			values.put("auth_type", mGroupInfo.getAuth_type());
			values.put("creator_time",
					mGroupInfo.getCreator_time());
			// The type is derived here from the signed-in user on every insert or full update, so
			// it always follows the current administrator id in the parcel.
			String userId = SocketManager.get().getUserId();
			if(userId.equals(mGroupInfo.getGroupBaseInfoParcel().getGroupAdminId())){
				values.put("type", (byte)2);
			}else{
				values.put("type", (byte)3);
			}
		}
		return values;
	}
}
