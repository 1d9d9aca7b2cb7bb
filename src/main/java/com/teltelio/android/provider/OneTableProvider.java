package com.teltelio.android.provider;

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

/**
 * A provider over one SQLite table (MapDownContentProvider, WeiboContentProvider): the table's URI
 * for insert, it and its row URIs (path/#) for query, update and delete.
 */
public abstract class OneTableProvider extends ContentProvider {
	private static final int DATABASE_VERSION = 1;

	private static final int ALL = 100;
	private static final int ROW = 101;

	private final UriMatcher mMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	private final String mTable;
	private final String mCreateTable;
	private final Uri mContentUri;
	private final String mContentType;

	private SQLiteDatabase mDb = null;

	protected OneTableProvider(String authority, String path, String pathIdx, String table,
			String createTable, Uri contentUri, String contentType) {
		mMatcher.addURI(authority, path, ALL);
		mMatcher.addURI(authority, pathIdx, ROW);
		mTable = table;
		mCreateTable = createTable;
		mContentUri = contentUri;
		mContentType = contentType;
	}

	/**
	 * The database file: a name in the app's databases directory, or a full path, which makes
	 * SQLiteOpenHelper open that file instead.
	 */
	protected abstract String databaseFile();

	private static class DatabaseHelper extends SQLiteOpenHelper {
		private final String mCreateTable;

		public DatabaseHelper(Context context, String name, String createTable) {
			super(context, name, null, DATABASE_VERSION);
			mCreateTable = createTable;
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(mCreateTable);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			db.execSQL(mCreateTable);
		}
	}

	@Override
	public boolean onCreate() {
		try {
			mDb = new DatabaseHelper(getContext(), databaseFile(), mCreateTable).getWritableDatabase();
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
		case ALL:
			return userWhere;
		case ROW:
			if (TextUtils.isEmpty(userWhere))
				return "_id = ?";
			return "_id = ? AND (" + userWhere + ")";
		default:
			throw new UnsupportedOperationException(
					"Unknown or unsupported URL: " + uri.toString());
		}
	}

	private static String[] getArgs(Uri uri, int match, String[] selectionArgs) {
		if (match != ROW)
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
		if (mMatcher.match(uri) != ALL) {
			throw new UnsupportedOperationException("Invalid URI " + uri);
		}
		if (null == mDb) {
			return null;
		}
		long rowId = mDb.insert(mTable, null, values);
		// insert gives -1 on failure; 0 is a real row id where the caller gives the ids (the first weibo type).
		if (rowId >= 0) {
			return ContentUris.withAppendedId(mContentUri, rowId);
		}
		return null;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		int match = mMatcher.match(uri);
		if (match != ALL && match != ROW) {
			throw new IllegalStateException("Unknown URL: " + uri.toString());
		}
		if (null == mDb) {
			return null;
		}
		return mDb.query(mTable, projection, getWhere(uri, match, selection),
				getArgs(uri, match, selectionArgs), null, null, sortOrder);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		int match = mMatcher.match(uri);
		String where = getWhere(uri, match, selection);
		if (null == mDb) {
			return 0;
		}
		return mDb.update(mTable, values, where, getArgs(uri, match, selectionArgs));
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int match = mMatcher.match(uri);
		String where = getWhere(uri, match, selection);
		if (null == mDb) {
			return 0;
		}
		return mDb.delete(mTable, where, getArgs(uri, match, selectionArgs));
	}

	@Override
	public String getType(Uri uri) {
		switch (mMatcher.match(uri)) {
		case ALL:
		case ROW:
			return mContentType;
		default:
			throw new IllegalStateException("Unknown URL");
		}
	}
}
