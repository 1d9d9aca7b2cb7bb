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

import com.teltelio.android.provider.MapDownStroe.MapBase;
import com.teltelio.android.provider.MapDownStroe.MapColumns;
import com.teltelio.android.tools.TeltelioTools;
import com.teltelio.settings.configs.TeltelioConfig;

import java.io.File;

/**
 * Keeps the name, size and status of downloaded map and update files (MapDBManager) in one
 * SQLite file under TeltelioConfig.PATH_GOU, next to the files it describes.
 */
public class MapDownContentProvider extends ContentProvider{
	private static final String DATABASE_NAME = "mapdown.db";
	private static final int DATABASE_VERSION = 1;

	private static final int MAP = 100;
	private static final int MAP_ID = 101;

	private static final String CREATE_TABLE_MAP = "CREATE TABLE IF NOT EXISTS " + MapBase.MAP_TABLE + " ("
		+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
		+ "type INTEGER, "
		+ "name TEXT, "
		+ "size INTEGER, "
		+ "status INTEGER" + ");";

    private static final UriMatcher URI_MATCHER;
    static {
        URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
        URI_MATCHER.addURI(MapDownStroe.AUTHORITY, MapBase.PATH_MAP, MAP);
        URI_MATCHER.addURI(MapDownStroe.AUTHORITY, MapBase.PATH_MAP_IDX, MAP_ID);
    }

	private SQLiteDatabase mDb = null;

    private static class DatabaseHelper extends SQLiteOpenHelper {
		public DatabaseHelper(Context context, String filePath){
			// A full file path as the name makes SQLiteOpenHelper open that file rather than one
			// in the app's databases directory.
			super(context, filePath, null, DATABASE_VERSION);
		}
		@Override
		public void onCreate(SQLiteDatabase db){
			db.execSQL(CREATE_TABLE_MAP);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			db.execSQL(CREATE_TABLE_MAP);
		}
	}

    @Override
	public boolean onCreate() {
        TeltelioConfig.initPreferences(getContext());
        try {
    		TeltelioTools.saveSdPath(true);
    		//确保文件夹存在
    		File pathGouFile = new File(TeltelioConfig.PATH_GOU);
    		if (!pathGouFile.isDirectory())
    			pathGouFile.mkdirs();

    		mDb = new DatabaseHelper(getContext(), TeltelioConfig.PATH_GOU + "/" + DATABASE_NAME)
    				.getWritableDatabase();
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
        case MAP:
            return userWhere;
        case MAP_ID:
            if (TextUtils.isEmpty(userWhere))
                return "_id = ?";
            return "_id = ? AND (" + userWhere + ")";
        default:
            throw new UnsupportedOperationException(
                    "Unknown or unsupported URL: " + uri.toString());
        }
    }

    private static String[] getArgs(Uri uri, int match, String[] selectionArgs) {
        if (match != MAP_ID)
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
        if (URI_MATCHER.match(uri) != MAP) {
        	throw new UnsupportedOperationException("Invalid URI " + uri);
        }
        if (null == mDb) {
        	return null;
        }
        long rowId = mDb.insert(MapBase.MAP_TABLE, null, values);
        if (rowId > 0) {
        	return ContentUris.withAppendedId(MapColumns.CONTENT_URI, rowId);
        }
        return null;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		int match = URI_MATCHER.match(uri);
		if (match != MAP && match != MAP_ID) {
			throw new IllegalStateException("Unknown URL: " + uri.toString());
		}
        if (null == mDb) {
        	return null;
        }
        return mDb.query(MapBase.MAP_TABLE, projection, getWhere(uri, match, selection),
        		getArgs(uri, match, selectionArgs), null, null, sortOrder);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int match = URI_MATCHER.match(uri);
        String where = getWhere(uri, match, selection);
        if (null == mDb) {
        	return 0;
        }
        return mDb.update(MapBase.MAP_TABLE, values, where, getArgs(uri, match, selectionArgs));
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
        int match = URI_MATCHER.match(uri);
        String where = getWhere(uri, match, selection);
        if (null == mDb) {
        	return 0;
        }
        return mDb.delete(MapBase.MAP_TABLE, where, getArgs(uri, match, selectionArgs));
	}

	@Override
	public String getType(Uri uri) {
        switch (URI_MATCHER.match(uri)) {
        case MAP:
        case MAP_ID:
            return MapColumns.CONTENT_TYPE;
        default:
            throw new IllegalStateException("Unknown URL");
        }
	}

}
