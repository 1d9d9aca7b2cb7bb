/*
 * Holds constants for reading group and group-member rows. The *_COLUMN indexes give positions
 * within PROJECTION_GROUP or PROJECTION_GROUP_USER, so an index stays correct only while its
 * projection keeps the same order.
 */
package com.teltelio.myclub.provider;

public class MyClubDBUtils {
	
	/**
	 * Classes such as MyClubDBUserManager implement this interface to get the constants without
	 * qualifying them.
	 */
	public interface Defs {

		public static final int GROUP_ID_COLUMN = 0;
		/**
		 * Same index as GROUP_ID_COLUMN; both point at "group_id" in PROJECTION_GROUP.
		 */
		public static final int GROUP_GROUP_ID_COLUMN = 0;
		public static final int GROUP_NUMBER_COLUMN = 1;
		public static final int GROUP_NAME_COLUMN = 2;
		public static final int GROUP_ADMINISTRATORS_COLUMN = 3;
		public static final int GROUP_BRIEF_COLUMN = 4;
		public static final int GROUP_CREATOR_USER_ID_COLUMN = 5;
		/**
		 * Index 6 selects "creator_user_name" in PROJECTION_GROUP.
		 */
		public static final int GROUP_CREATOR_NICK_NAME_COLUMN = 6;
		public static final int GROUP_INTEREST_COLUMN = 7;
		public static final int GROUP_REGION_COLUMN = 8;
		public static final int GROUP_VEHICLE_CODE_COLUMN = 9;
		public static final int GROUP_INDUSTRY_COLUMN = 10;
		public static final int GROUP_AUTH_TYPE_COLUMN = 11;
		public static final int GROUP_CREATOR_TIME_COLUMN = 12;
		
		public static final String[] PROJECTION_GROUP = { 
			"group_id",
			"number",
			"display_name",
			"administrators",
			"brief", 
			"creator_user_id",
			"creator_user_name",
			"interest",
			"region",
			"vehicle_code",
			"industry",
			"auth_type",
			"creator_time",
			};

		
		/**
		 * These start at 1 because index 0 of PROJECTION_GROUP_USER is "group_id".
		 */
		public static final int GROUP_USER_ID_COLUMN = 1;
		public static final int GROUP_USER_USER_NAME_COLUMN = 2;
		public static final int GROUP_USER_NICK_NAME_COLUMN = 3;
		public static final int GROUP_USER_ONLINE_COLUMN = 4;
		public static final int GROUP_USER_DISTANCE_COLUMN = 5;
		public static final int GROUP_USER_LONGITUDE_COLUMN = 6;
		public static final int GROUP_USER_LATITUDE_COLUMN = 7;
	
		
		public static final String[] PROJECTION_GROUP_USER = { 
			"group_id",
			"user_id",
			"user_name",
			"nick_name",
			"online", 
			"distance",
			"longitude",
			"latitude",
			};
	}

}
