package com.teltelio.android.weibo.provider;

import com.teltelio.android.provider.OneTableProvider;
import com.teltelio.android.weibo.provider.WeiboStore.WeiboBase;
import com.teltelio.android.weibo.provider.WeiboStore.WeiboColumns;

/**
 * Keeps the weibo authorisations (WeiboDBManager), one row per weibo type, in weibo.db. The file
 * holds access tokens, so it stays in the app's own databases directory, not on the SD card.
 */
public class WeiboContentProvider extends OneTableProvider {
	private static final String DATABASE_NAME = "weibo.db";

	/**
	 * _id is given by the caller (the weibo type, starting at 0), so it has no AUTOINCREMENT.
	 */
	private static final String CREATE_TABLE_WEIBO = "CREATE TABLE IF NOT EXISTS "
			+ WeiboBase.WEIBO_TABLE + " ("
			+ "_id INTEGER PRIMARY KEY, "
			+ "type INTEGER, "
			+ "app_key TEXT, "
			+ "access_token TEXT, "
			+ "expires_time TEXT, "
			+ "open_id TEXT, "
			+ "open_key TEXT, "
			+ "date INTEGER" + ");";

	public WeiboContentProvider() {
		super(WeiboStore.AUTHORITY, WeiboBase.PATH_WEIBO, WeiboBase.PATH_WEIBO_IDX, WeiboBase.WEIBO_TABLE,
				CREATE_TABLE_WEIBO, WeiboColumns.CONTENT_URI, WeiboColumns.CONTENT_TYPE);
	}

	@Override
	protected String databaseFile() {
		return DATABASE_NAME;
	}
}
