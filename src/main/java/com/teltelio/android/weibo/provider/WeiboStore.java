/*
 * Names the content authority, table paths and column names of the weibo table, and builds its
 * content URIs.
 */
package com.teltelio.android.weibo.provider;

import android.net.Uri;

public class WeiboStore {
	public static final String AUTHORITY = "com.teltelio.android.weibo";
	/**
	 * Compile-time constant, so CONTENT_URI in the nested interface can use it during static
	 * initialisation without depending on class load order.
	 */
	public static final String CONTENT_AUTHORITY_SLASH = "content://"
			+ AUTHORITY;

	/**
	 * 基类
	 * 
	 */
	public interface BaseColumns {
		public static final String _ID = "_id";
		public static final String TYPE = "type";
	}

	/**
	 * WEIBO表
	 * 
	 */
	public interface WeiboBase {

		public static final String WEIBO_TABLE = "weibo";

		public static final String PATH_WEIBO = WEIBO_TABLE + "/";
		/**
		 * "#" is the UriMatcher wildcard for a numeric segment, matching a single row by id.
		 */
		public static final String PATH_WEIBO_IDX = WEIBO_TABLE + "/#";
	}

	/**
	 * WEIBO表，Weibo字段
	 * 
	 */
	public interface WeiboColumns extends BaseColumns {
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/"
				+ WeiboBase.WEIBO_TABLE;

		/**
		 * 构造WEIBO对应的Uri
		 */
		public static final Uri CONTENT_URI = getContentUri("/"
				+ WeiboBase.WEIBO_TABLE + "/");

		public static final String APPKEY = "app_key";
		public static final String ACCESS_TOKEN = "access_token";
		public static final String EXPIRES_TIME = "expires_time";
		public static final String OPEN_ID = "open_id";
		public static final String OPEN_KEY = "open_key";
		public static final String DATE = "date";
	}

	public static Uri getContentUri(String tablePath) {
		return Uri.parse(CONTENT_AUTHORITY_SLASH + tablePath);
	}
}
