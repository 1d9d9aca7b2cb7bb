package com.teltelio.android.weibo.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

import com.teltelio.android.weibo.provider.WeiboStore.WeiboBase;
import com.teltelio.android.weibo.provider.WeiboStore.WeiboColumns;

/**
 * Keeps the weibo authorisations (WeiboDBManager), one row per weibo type, in weibo.db. The file
 * holds access tokens, so it stays in the app's own databases directory, not on the SD card.
 */
public class WeiboContentProvider extends ContentProvider {
	private static final String DATABASE_NAME = "weibo.db";
	private static final int DATABASE_VERSION = 1;

	private static final int WEIBO = 100;
	private static final int WEIBO_ID = 101;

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

	private static final UriMatcher URI_MATCHER;
	static {
		URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
		URI_MATCHER.addURI(WeiboStore.AUTHORITY, WeiboBase.PATH_WEIBO, WEIBO);
		URI_MATCHER.addURI(WeiboStore.AUTHORITY, WeiboBase.PATH_WEIBO_IDX, WEIBO_ID);
	}

	private SQLiteDatabase mDb = null;

	private static class DatabaseHelper extends SQLiteOpenHelper {
		public DatabaseHelper(Context context, String name) {
			super(context, name, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(CREATE_TABLE_WEIBO);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			db.execSQL(CREATE_TABLE_WEIBO);
		}
	}

	@Override
	public boolean onCreate() {
		try {
			mDb = new DatabaseHelper(getContext(), DATABASE_NAME).getWritableDatabase();
		} catch (Exception e) {
		}
		// Without a database, insert and query give null and update and delete give 0.
		return true;
	}

	/**
	 * For a row URI the id test comes first and the caller's selection is put in parentheses
	 * after it; the id is bound as the first argument (see getArgs).
	 */
	private static String getWhere(Uri uri, int match, String userWhere) {
		switch (match) {
		case WEIBO:
			return userWhere;
		case WEIBO_ID:
			if (TextUtils.isEmpty(userWhere))
				return "_id = ?";
			return "_id = ? AND (" + userWhere + ")";
		default:
			throw new UnsupportedOperationException(
					"Unknown or unsupported URL: " + uri.toString());
		}
	}

	private static String[] getArgs(Uri uri, int match, String[] selectionArgs) {
		if (match != WEIBO_ID)
			return selectionArgs;
		int n = (selectionArgs == null) ? 0 : selectionArgs.length;
		String[] args = new String[n + 1];
		args[0] = uri.getPathSegments().get(1);
		if (n > 0)
			System.arraycopy(selectionArgs, 0, args, 1, n);
		return args;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		if (URI_MATCHER.match(uri) != WEIBO) {
			throw new UnsupportedOperationException("Invalid URI " + uri);
		}
		if (null == mDb) {
			return null;
		}
		long rowId = mDb.insert(WeiboBase.WEIBO_TABLE, null, values);
		// insert gives -1 on failure; 0 is a real row id here (the first weibo type).
		if (rowId >= 0) {
			return ContentUris.withAppendedId(WeiboColumns.CONTENT_URI, rowId);
		}
		return null;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		int match = URI_MATCHER.match(uri);
		if (match != WEIBO && match != WEIBO_ID) {
			throw new IllegalStateException("Unknown URL: " + uri.toString());
		}
		if (null == mDb) {
			return null;
		}
		return mDb.query(WeiboBase.WEIBO_TABLE, projection, getWhere(uri, match, selection),
				getArgs(uri, match, selectionArgs), null, null, sortOrder);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		int match = URI_MATCHER.match(uri);
		String where = getWhere(uri, match, selection);
		if (null == mDb) {
			return 0;
		}
		return mDb.update(WeiboBase.WEIBO_TABLE, values, where, getArgs(uri, match, selectionArgs));
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int match = URI_MATCHER.match(uri);
		String where = getWhere(uri, match, selection);
		if (null == mDb) {
			return 0;
		}
		return mDb.delete(WeiboBase.WEIBO_TABLE, where, getArgs(uri, match, selectionArgs));
	}

	@Override
	public String getType(Uri uri) {
		switch (URI_MATCHER.match(uri)) {
		case WEIBO:
		case WEIBO_ID:
			return WeiboColumns.CONTENT_TYPE;
		default:
			throw new IllegalStateException("Unknown URL");
		}
	}
}
