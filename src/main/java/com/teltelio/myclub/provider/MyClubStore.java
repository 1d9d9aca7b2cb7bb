/*
 * Holds the content-provider contract for the club app: one authority, the path and table names in
 * MyClubBase, and a column-name interface for each table with its own content URI and directory
 * MIME type. Every column interface extends BaseColumns, so each one inherits _ID and TYPE.
 * GroupMsgColumns extends MessagesColumns, and SystemMsgColumns extends GroupMsgColumns, so their
 * column sets build up along that chain. Each of those re-declares CONTENT_URI and CONTENT_TYPE,
 * which hides the parent's values. All URIs are built once, when each interface is initialised, by
 * getContentUri.
 */
package com.teltelio.myclub.provider;

import android.net.Uri;

public class MyClubStore
{
	public static final String AUTHORITY = "com.teltelio.android.myclub";
	/**
	 * The value ends at the authority with no trailing slash, so every path handed to
	 * getContentUri supplies its own leading '/'.
	 */
	public static final String CONTENT_AUTHORITY_SLASH = "content://" + AUTHORITY;
	
	/**
	 * Each path matches its table name except PATH_SYSTEM_MSG, which carries a trailing slash. In
	 * UriMatcher pattern syntax the '#' in the _IDX forms matches one numeric segment, such as
	 * user/42.
	 */
	public interface MyClubBase
	{
		String PATH_USER = "user";
		String USER_TABLE = "user";
		String PATH_USER_IDX = "user/#";
		
		String PATH_VEHICLE = "vehicle";
		String VEHICLE_TABLE = "vehicle";
		String PATH_VEHICLE_IDX = "vehicle/#";
		
		String PATH_AGES = "ages";
		String AGES_TABLE = "ages";
		String PATH_AGES_IDX = "ages/#";
		
		String PATH_INTEREST = "interest";
		String INTEREST_TABLE = "interest";
		String PATH_INTEREST_IDX = "interest/#";
	
		String PATH_INDUSTRY = "industry";
		String INDUSTRY_TABLE = "industry";
		String PATH_INDUSTRY_IDX = "industry/#";
	
		String PATH_GROUPINFO = "groupinfo";
		String GROUPINFO_TABLE = "groupinfo";
		String PATH_GROUPINFO_IDX = "groupinfo/#";
	
		String PATH_GROUP_USER = "groupuser";
		String GROUP_USER_TABLE = "groupuser";
		String PATH_GROUP_USER_IDX = "groupuser/#";
	
		String PATH_GROUPMSG = "groupmsg";
		String GROUPMSG_TABLE = "groupmsg";
		String PATH_GROUPMSG_IDX = "groupmsg/#";
	
		String PATH_SYSTEM_MSG = "systemmsg/";
		String SYSTEM_MSG_TABLE = "systemmsg";
		String PATH_SYSTEM_MSG_IDX = "systemmsg/#";
	
		String PATH_MESSAGES = "messages";
		String MESSAGES_TABLE = "messages";
		String PATH_MESSAGES_IDX = "messages/#";
		/**
		 * In this class this two-segment path is used only for MessagesColumns.GROUPBY_URI.
		 */
		String PATH_MESSAGES_GROUP = "messages/group";
		/**
		 * No path or content URI is defined here for this table.
		 */
		String COMMONPHRASES_TABLE="commonphrases";
	}
	
	public interface UserColumns extends BaseColumns
	{
		public static final Uri CONTENT_URI = getContentUri("/" + MyClubBase.PATH_USER);
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/user";
			
		String USER_ID = "user_id";
		String USER_NAME = "user_name";
		String NICK_NAME = "nick_name";
		String PHONE = "phone";
		String EMAIL = "email";
		String SEX = "sex";
		String AUTH_TYPE="auth_type";
		String BIRTH = "birth";
		String AGE = "age";
		String INDUSTRY = "industry";
		String LATITUDE = "latitude";
		String LONGITUDE = "longitude";
		String ONLINE = "online";
		String CITY = "city";
		String INTEREST = "interest";
		String VEHICLE_CODE = "vehicle_code";
		String VEHICLE_NO="vehicle_no";
		String DISTANCE="distance";
		String BRIEF="brief";
		String USER_INFO="user_info";
		String APPLY_TIME="apply_time";
		
	}
	
	public interface VehicleColumns extends BaseColumns
	{
		public static final Uri CONTENT_URI = getContentUri("/" + MyClubBase.PATH_VEHICLE);
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vehicle";
		
		String VEHICLE_CODE = "vehicle_code";
		String VEHICLE_NAME = "vehicle_name";
	}
	
	public interface AgesColumns extends BaseColumns
	{
		public static final Uri CONTENT_URI = getContentUri("/" + MyClubBase.PATH_AGES);
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/ages";
		
		String AGES_ID = "ages_id";
		String AGES_CONTENT = "ages_content";
	}
	
	public interface InterestColumns extends BaseColumns
	{
		public static final Uri CONTENT_URI = getContentUri("/" + MyClubBase.PATH_INTEREST);
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/interest";
		
		String INTEREST_ID = "interest_id";
		String INTEREST_NAME = "interestr_name";
	}
	
	public interface IndustryColumns extends BaseColumns
	{
		public static final Uri CONTENT_URI = getContentUri("/" + MyClubBase.PATH_INDUSTRY);
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/industry";
		
		String INDUSTRY_ID = "industry_id";
		String INDUSTRY_NAME = "industry_name";
	}
	
	public interface GroupinfoColumns extends BaseColumns
	{
		public static final Uri CONTENT_URI = getContentUri("/" + MyClubBase.PATH_GROUPINFO);
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/groupinfo";
		
		String GROUP_ID = "group_id";
		String DISPLAY_NAME = "display_name";
		String CREATOR_USER_ID = "creator_user_id";
		String CREATOR_TIME = "creator_time";
		String CREATOR_NICK_NAME = "creator_user_name";
		String ADMINISTRATORS = "administrators";
		String INTEREST = "interest";
		String VEHICLE_CODE = "vehicle_code";
		String REGION = "region";
		String INDUSTRY = "industry";
		String NUMBER = "number";
		String TYPE = "type";
		String AUTH_TYPE = "auth_type";
		String BRIEF="brief";
	}
	
	public interface GroupUserColumns extends BaseColumns
	{
		public static final Uri CONTENT_URI = getContentUri("/" + MyClubBase.PATH_GROUP_USER);
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/groupuser";
		
		String GROUP_ID = "group_id";
		String USER_ID = "user_id";
		String USER_NAME = "user_name";
		String NICK_NAME = "nick_name";
		String LATITUDE = "latitude";
		String LONGITUDE = "longitude";
		String ONLINE = "online";
		String DISTANCE="distance";
	}
	
	public interface MessagesColumns extends BaseColumns
	{
		public static final Uri CONTENT_URI = getContentUri("/" + MyClubBase.PATH_MESSAGES);
		/**
		 * GroupMsgColumns and SystemMsgColumns do not redeclare this field, so they inherit it
		 * unchanged.
		 */
		public static final Uri GROUPBY_URI = getContentUri("/" + MyClubBase.PATH_MESSAGES_GROUP);
		
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/messages";
		
		
		String USER_ID = "user_id";
		String NICK_NAME = "nick_name";
		String BODY = "body";
		String DATE = "date";
		String MSG_TYPE = "msg_type";
		String READ = "read";
		String RECEIVE_DATE="receive_date";
	}
	
	public interface GroupMsgColumns extends MessagesColumns
	{
		public static final Uri CONTENT_URI = getContentUri("/" + MyClubBase.PATH_GROUPMSG);
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/groupmsg";
		/**
		 * Together with the inherited message columns, this is what separates a group-message row
		 * from a plain message row.
		 */
		String GROUP_ID = "group_id";
	}
	
	public interface SystemMsgColumns extends GroupMsgColumns
	{
		public static final Uri CONTENT_URI = getContentUri("/" + MyClubBase.PATH_SYSTEM_MSG);
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/systemmsg";
		/**
		 * With this added, one projection can name GROUP_ID, USER_ID, BODY and GROUP_NAME through
		 * this single interface.
		 */
		String GROUP_NAME="group_name";
	}
	
	/**
	 * Columns common across the specific types.
	 */
	public interface BaseColumns
	{
		/**
		 * Interface constants are implicitly public static final. GroupinfoColumns.TYPE redeclares
		 * TYPE with the same value "type".
		 */
		String _ID = "_id";
		String TYPE = "type";
	}


	public static Uri getContentUri(String path)
	{
		return Uri.parse(CONTENT_AUTHORITY_SLASH + path);
	}

}
