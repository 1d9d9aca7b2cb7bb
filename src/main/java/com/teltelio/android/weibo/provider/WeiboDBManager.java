/*
 * Static helpers that read and write token rows of the weibo table through the ContentResolver at
 * WeiboColumns.CONTENT_URI. A row holds an app key with its OAuth2 access token, expiry, open id
 * and open key. Lookups by app key pass the key as a selection argument, and counting uses a
 * count(*) projection. query builds an Oauth2AccessToken from the first match, and insert and
 * update stamp DATE with the write time. No state is kept between calls, and the reading methods
 * close every cursor they get.
 */
package com.teltelio.android.weibo.provider;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.teltelio.android.weibo.Oauth2AccessToken;
import com.teltelio.android.weibo.provider.WeiboStore.WeiboColumns;

/**
 * WeiboDBManager,只与WEIBO表相关
 * 
 */
public class WeiboDBManager {
	/**
	 * 获取符合条件的记录条数
	 * 
	 * @param context
	 *            上下文
	 * @param uri
	 *            数据库的uri
	 * @param where
	 *            查询条件
	 * @return 符合条件的记录条数，0表示没有符合条件的记录
	 */
	public static int getCount(Context context, Uri uri, String where) {
		// The count(*) projection yields one row whose column 0 is the number of matching rows.
		String[] cols = new String[] { "count(*)" };
		Cursor cur = context.getContentResolver().query(uri, cols, where, null,
				null);
		int count = 0;
		// A null or empty cursor leaves the result at 0 rather than failing.
		if (cur != null && cur.moveToFirst()) {
			count = cur.getInt(0);
		}
		if (cur != null) {
			cur.close();
		}
		return count;
	}

	public static boolean isFound(Context mContext, long id) {
		// The long id is concatenated straight into the selection, so no selection arguments are
		// needed.
		String where = WeiboColumns._ID + " = " + id;
		return getCount(mContext, WeiboColumns.CONTENT_URI, where) > 0;
	}

	public static boolean isFound(Context mContext, String appkey) {
		String where = WeiboColumns.APPKEY + " == ?";
		Cursor cur = mContext.getContentResolver().query(
				WeiboColumns.CONTENT_URI, new String[] { "count(*)" }, where,
				new String[] { String.valueOf(appkey) }, null);
		int count = 0;
		if (cur != null && cur.moveToFirst()) {
			count = cur.getInt(0);
		}
		if (cur != null) {
			cur.close();
		}
		return count > 0;
	}

	public static Oauth2AccessToken query(Context context, String appkey) {
		Oauth2AccessToken token = null;
		String where = WeiboColumns.APPKEY + " == ?";
		Cursor cursor = context.getContentResolver().query(
				WeiboColumns.CONTENT_URI, null, where,
				new String[] { String.valueOf(appkey) }, null);
		// Only the first matching row is read, with columns looked up by name; with no match the
		// method returns null.
		if (cursor != null && cursor.moveToFirst()) {
			String access_token = cursor.getString(cursor
					.getColumnIndex(WeiboColumns.ACCESS_TOKEN));
			String expires_time = cursor.getString(cursor
					.getColumnIndex(WeiboColumns.EXPIRES_TIME));
			String open_id = cursor.getString(cursor
					.getColumnIndex(WeiboColumns.OPEN_ID));
			String open_key = cursor.getString(cursor
					.getColumnIndex(WeiboColumns.OPEN_KEY));
			token = new Oauth2AccessToken(access_token, expires_time, open_id,
					open_key);
		}
		if (cursor != null) {
			cursor.close();
		}
		return token;
	}

	public static Uri insert(Context context, long id, String appkey,
			String access_token, String expires_time, String open_id,
			String open_key) {
		// Null open id or key is stored as an empty string, so these columns never receive null
		// from this method.
		if (open_id == null) {
			open_id = "";
		}
		if (open_key == null) {
			open_key = "";
		}

		ContentValues values = new ContentValues();
		// The caller supplies _ID explicitly instead of letting the store assign one.
		values.put(WeiboColumns._ID, id);
		values.put(WeiboColumns.APPKEY, appkey);
		values.put(WeiboColumns.ACCESS_TOKEN, access_token);
		values.put(WeiboColumns.EXPIRES_TIME, expires_time);
		values.put(WeiboColumns.OPEN_ID, open_id);
		values.put(WeiboColumns.OPEN_KEY, open_key);
		// DATE records the time of this write in epoch milliseconds; update refreshes it the same
		// way.
		values.put(WeiboColumns.DATE, System.currentTimeMillis());

		return context.getContentResolver().insert(WeiboColumns.CONTENT_URI,
				values);
	}

	public static int update(Context context, String appkey,
			String access_token, String expires_time, String open_id,
			String open_key) {
		if (open_id == null) {
			open_id = "";
		}
		if (open_key == null) {
			open_key = "";
		}

		String where = WeiboColumns.APPKEY + " == ?";

		ContentValues values = new ContentValues();
		values.put(WeiboColumns.ACCESS_TOKEN, access_token);
		values.put(WeiboColumns.EXPIRES_TIME, expires_time);
		values.put(WeiboColumns.OPEN_ID, open_id);
		values.put(WeiboColumns.OPEN_KEY, open_key);
		values.put(WeiboColumns.DATE, System.currentTimeMillis());

		// Returns the number of rows changed; 0 means no row has that app key, and no row is
		// inserted in that case.
		return context.getContentResolver().update(WeiboColumns.CONTENT_URI,
				values, where, new String[] { String.valueOf(appkey) });
	}

	public static int delete(Context context, long id) {
		// The id is appended to the URI path, for example .../weibo/5, instead of being given as a
		// where clause, leaving the provider to match it from the path.
		Uri uri = ContentUris.withAppendedId(WeiboColumns.CONTENT_URI, id);
		return context.getContentResolver().delete(uri, null, null);
	}

	public static int delete(Context context, String appkey) {
		String where = WeiboColumns.APPKEY + " == ?";
		return context.getContentResolver().delete(WeiboColumns.CONTENT_URI,
				where, new String[] { String.valueOf(appkey) });
	}

	/**
	 * No selection, so every row in the table is deleted; the return value is the count removed.
	 */
	public static int clear(Context context) {
		return context.getContentResolver().delete(WeiboColumns.CONTENT_URI,
				null, null);
	}
}
