/*
 * Serves the history, favorite, waypoint and altometer tables through content URIs and routes each
 * call by the code URI_MATCHER assigns. onCreate must open mReadDb and mWritDb before any call can
 * do work; insert, query and delete check for a null handle and return null or 0 instead. query
 * builds its statement with SQLiteQueryBuilder. update and delete share getTableAndWhere, which
 * fills the static sGetTableAndWhereParam and so runs only while that object's lock is held.
 * Writes call notifyChange on the request URI, and query cursors are registered on that URI so
 * they can see those notifications.
 */
package com.teltelio.android.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import com.teltelio.android.tools.TeltelioTools;
import com.teltelio.settings.configs.TeltelioConfig;

import java.io.File;
import java.io.IOException;

/**
 * Keeps history, favorite, waypoint and altometer rows in one SQLite file under
 * TeltelioConfig.PATH_GOU. Each table is reached by its list URI, or by that URI plus a numeric
 * row id.
 */
public class TeltelioContentProvider extends ContentProvider{
	private static final String TAG ="TeltelioContentProvider";

    private static final boolean DBG = false;

	private static final String DATABASE_NAME = "teltelio.db";
	/**
	 * Raising this value makes SQLiteOpenHelper run onUpgrade on an existing file, which drops and
	 * rebuilds the history, favorite and waypoint tables and so discards their rows.
	 */
	private static final int DATABASE_VERSION = 4;

	/**
	 * Each table has a list code ending in 00 and a single-row code one higher, matched by the
	 * "table/" and "table/#" patterns below.
	 */
	private static final int HISTORY = 100;
    private static final int HISTORY_ID = 101;
    private static final int FAVORITE = 200;
    private static final int FAVORITE_ID = 201;
    private static final int WAYPOINT = 300;
    private static final int WAYPOINT_ID = 301;
    
    private static final int ALTOMETER = 400;
    private static final int ALTOMETER_ID = 401;
    
    /**
     * Coordinates are stored as INTEGER columns; of the four tables only favorite has description,
     * and only waypoint and altometer have a REAL height.
     */
    private static final String CREATE_TABLE_HISTORY = "CREATE TABLE IF NOT EXISTS history (" 
    		+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, " 
    		+ "name TEXT, " 
    		+ "address TEXT, " 
    		+ "phone TEXT, " 
    		+ "PoiId INTEGER, " 
    		+ "cityId INTEGER, " 
    		+ "child_number INTEGER, " 
    		+ "longitude INTEGER, " 
    		+ "latitude INTEGER, "
    		+ "short_long INTEGER, "
    		+ "short_lati INTEGER, "
    		+ "datetime INTEGER, " 
    		+ "type INTEGER" + ");";
	private static final String DROP_TABLE_HISTORY = "DROP TABLE IF EXISTS history";

	private static final String CREATE_TABLE_FAVORITE = "CREATE TABLE IF NOT EXISTS favorite (" 
		+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
		+ "name TEXT, " 
		+ "address TEXT, " 
		+ "phone TEXT, " 
		+ "description TEXT, " 
		+ "PoiId INTEGER, " 
		+ "cityId INTEGER, " 
		+ "child_number INTEGER, " 
		+ "longitude INTEGER, " 
		+ "latitude INTEGER, "
		+ "short_long INTEGER, "
		+ "short_lati INTEGER, "
		+ "datetime INTEGER, " 
		+ "type INTEGER" + ");";
	private static final String DROP_TABLE_FAVORITE = "DROP TABLE IF EXISTS favorite";

	private static final String CREATE_TABLE_WAYPOINT = "CREATE TABLE IF NOT EXISTS waypoint (" 
		+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
		+ "name TEXT, " 
		+ "PoiId INTEGER, " 
		+ "longitude INTEGER, " 
		+ "latitude INTEGER, " 
		+ "short_long INTEGER, "
		+ "short_lati INTEGER, "
		+ "height REAL, "
		+ "datetime INTEGER, "
		+ "type INTEGER" + ");";
	
	private static final String DROP_TABLE_WAYPOINT = "DROP TABLE IF EXISTS waypoint";
	
	/**
	 * No DROP statement exists for this table, so onUpgrade leaves it and its rows in place, and
	 * the IF NOT EXISTS clause turns the later create into a no-op.
	 */
	private static final String CREATE_TABLE_ALTOMETER = "CREATE TABLE IF NOT EXISTS altometer (" 
		+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
		+ "name TEXT, " 
		+ "height REAL, " 
		+ "pressure REAL, "
		+ "datetime INTEGER"
		+ ");";
	
    private static final UriMatcher URI_MATCHER;
    static {
        URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
        // Only the com.teltelio.android.map authority is matched, so URIs with any other
        // authority give NO_MATCH. "#" matches only a numeric segment, which is why the id is path
        // segment 1.
        URI_MATCHER.addURI("com.teltelio.android.map", "history/",
        		HISTORY);
        URI_MATCHER.addURI("com.teltelio.android.map", "history/#",
        		HISTORY_ID);
        URI_MATCHER.addURI("com.teltelio.android.map", "favorite/",
        		FAVORITE);
        URI_MATCHER.addURI("com.teltelio.android.map", "favorite/#",
        		FAVORITE_ID);
        URI_MATCHER.addURI("com.teltelio.android.map", "waypoint/",
        		WAYPOINT);
        URI_MATCHER.addURI("com.teltelio.android.map", "waypoint/#",
        		WAYPOINT_ID);
        
        URI_MATCHER.addURI("com.teltelio.android.map", "altometer/",
        		ALTOMETER);
        URI_MATCHER.addURI("com.teltelio.android.map", "altometer/#",
        		ALTOMETER_ID);
    }

	/**
	 * Both handles come from the same helper and stay null if onCreate cannot open the file; each
	 * operation works through them rather than asking the helper again.
	 */
	private DatabaseHelper mDbHelper = null;
    private SQLiteDatabase mReadDb = null;
    private SQLiteDatabase mWritDb = null;
    
    
    /**
     * The version arguments are not read: every call runs the same four IF NOT EXISTS statements,
     * so tables that already exist are left as they are.
     */
    private static void CreateDatabase(SQLiteDatabase db, int version, int maxVersion){
    	
    	//创建History表
    	db.execSQL(CREATE_TABLE_HISTORY);
    	//创建Favorite表
    	db.execSQL(CREATE_TABLE_FAVORITE);
    	//创建Waypoint表
    	db.execSQL(CREATE_TABLE_WAYPOINT);		
		//创建Altometer表
		db.execSQL(CREATE_TABLE_ALTOMETER);
    }
    
    private static class DatabaseHelper extends SQLiteOpenHelper {
		public DatabaseHelper(Context context, String filePath){
			super(context, filePath, null, DATABASE_VERSION);
		}
		@Override
		public void onCreate(SQLiteDatabase db){
			CreateDatabase(db, 0, DATABASE_VERSION);
		}

		/**
		 * oldVersion and newVersion are ignored: any version change drops three tables, then
		 * CreateDatabase recreates all four, which leaves an existing altometer table untouched.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			
			db.execSQL(DROP_TABLE_HISTORY);
			db.execSQL(DROP_TABLE_FAVORITE);
			db.execSQL(DROP_TABLE_WAYPOINT);
			CreateDatabase(db, 0, DATABASE_VERSION);
		}
	}
    /**
     * Always returns true, even when the outer catch swallows a failure and the handles stay null;
     * callers see that only as null or zero results.
     */
    @Override
	public boolean onCreate() {
        TeltelioConfig.initPreferences(getContext());
        try {
    		TeltelioTools.saveSdPath(true);
    		//确保文件夹存在
    		File pathGouFile = new File(TeltelioConfig.PATH_GOU);
    		if (pathGouFile!= null && !pathGouFile.isDirectory())
    			pathGouFile.mkdirs();
    		
    		// This full path is given to the helper as its database name, so the file is opened
    		// inside PATH_GOU.
    		final String dataPath = TeltelioConfig.PATH_GOU + "/" + DATABASE_NAME;
    		
    		try {
    			File dataFile = new File(dataPath);
    			// An empty file is created first so the open below finds a file at this path; a
    			// failure here is only printed and the open is still attempted.
    			if (!dataFile.isFile())
    				dataFile.createNewFile();
    		} catch (IOException e) {
    			e.printStackTrace();
    		}
    		
    		try {
    			mDbHelper = new DatabaseHelper(getContext(), dataPath);
    			mReadDb = mDbHelper.getReadableDatabase();
    			mWritDb = mDbHelper.getWritableDatabase();
    		} catch (SQLiteException e) {  
    			File dataFile = new File(dataPath);
    			if (dataFile.isFile())
    				dataFile.delete();
    			try {
    				File oldfile = new File(dataPath);
    				if (!oldfile.isFile())
    					oldfile.createNewFile();
    			} catch (IOException ex) {
    			}
    			mDbHelper = new DatabaseHelper(getContext(), dataPath);
    			mReadDb = mDbHelper.getReadableDatabase();
    			mWritDb = mDbHelper.getWritableDatabase();
    		}
    	} catch (Exception e) {
    	}
        return true;
    }
    
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// A null values map is replaced with an empty one so the insert call below always receives
		// a ContentValues object.
		if (null == values) {
            values = new ContentValues();
		}

        Uri result = null;
        // With no database, null is returned before the URI is matched, so an unknown URI does not
        // throw in that state.
        if (null == mWritDb) {
        	return result;
        }
        
        // Only the four list codes are accepted; a row-id URI such as .../history/7 falls to
        // default and throws.
        int match = URI_MATCHER.match(uri);
        long rowId = 0;

        switch (match) {
        case HISTORY: {
        	rowId = mWritDb.insert("history", null, values);
        	// SQLiteDatabase.insert returns -1 on failure, so only a positive row id yields a
        	// result URI, built from the table's TeltelioStore URI with the new id appended.
        	if (rowId > 0) {
        		result = ContentUris.withAppendedId(TeltelioStore.HistoryColumns.CONTENT_URI, rowId);
        	}
        	break;
        }
        case FAVORITE: {
        	rowId = mWritDb.insert("favorite", null, values);
        	if (rowId > 0) {
        		result = ContentUris.withAppendedId(TeltelioStore.FavoriteColumns.CONTENT_URI, rowId);
        	}
        	break;
        }
        case WAYPOINT: {
        	rowId = mWritDb.insert("waypoint", null, values);
        	if (rowId > 0) {
        		result = ContentUris.withAppendedId(TeltelioStore.WaypointColumns.CONTENT_URI, rowId);
        	}
        	break;
        }
        case ALTOMETER: {
        	rowId = mWritDb.insert("altometer", null, values);
        	if (rowId > 0) {
        		result = ContentUris.withAppendedId(TeltelioStore.AltometerColumns.CONTENT_URI, rowId);
        	}
        	break;
        }
        default: {
        	throw new UnsupportedOperationException("Invalid URI " + uri);
        }
        }
        // Observers are told only when a row was added, and on the URI the caller passed rather
        // than on the returned row URI.
        if (result != null) {
        	getContext().getContentResolver().notifyChange(uri, null);
        }
        return result;
	}
	
	/**
	 * Output pair for getTableAndWhere: the table name and the combined WHERE text, which is null
	 * when no filter applies.
	 */
	private static final class GetTableAndWhereOutParameter {
        public String table;
        public String where;
	}

    /**
     * One static instance is shared by all provider instances and threads, so update and delete
     * hold its lock from filling it until they have read table and where.
     */
    static final GetTableAndWhereOutParameter sGetTableAndWhereParam =
            new GetTableAndWhereOutParameter();

	
	
	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		// An unmatched URI reaches the default branch and throws before the database is touched.
		int match = URI_MATCHER.match(uri);
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		// The optional limit query parameter goes straight to the builder, so limit=10 caps the
		// result at ten rows; without it the value is null and no limit applies.
		String limit = uri.getQueryParameter("limit");
		String groupBy = null;

        switch (match) {
        case HISTORY: {
            qb.setTables("history");
            // Any value of the distinct parameter, even an empty one, turns on SELECT DISTINCT,
            // because only its presence is tested.
            if (uri.getQueryParameter("distinct") != null) {
                qb.setDistinct(true);
            }
        }
        break;

        case HISTORY_ID: {
            qb.setTables("history");
            if (uri.getQueryParameter("distinct") != null) {
                qb.setDistinct(true);
            }
            // Segment 1 is the numeric id matched by #; for .../history/7 this adds _id = 7, and
            // the builder ANDs it with any selection from the caller.
            qb.appendWhere("_id = " + uri.getPathSegments().get(1));
        }
        break;

        case FAVORITE: {
            qb.setTables("favorite");
            if (uri.getQueryParameter("distinct") != null) {
                qb.setDistinct(true);
            }
        }
        break;

        case FAVORITE_ID: {
            qb.setTables("favorite");
            if (uri.getQueryParameter("distinct") != null) {
                qb.setDistinct(true);
            }
            qb.appendWhere("_id = " + uri.getPathSegments().get(1));
        }
        break;

        case WAYPOINT: {
            qb.setTables("waypoint");
            if (uri.getQueryParameter("distinct") != null) {
                qb.setDistinct(true);
            }
        }
        break;

        case WAYPOINT_ID: {
            qb.setTables("waypoint");
            if (uri.getQueryParameter("distinct") != null) {
                qb.setDistinct(true);
            }
            qb.appendWhere("_id = " + uri.getPathSegments().get(1));
        }
        break;
        
        case ALTOMETER: {
            qb.setTables("altometer");
            if (uri.getQueryParameter("distinct") != null) {
                qb.setDistinct(true);
            }
        }
        break;
        
        case ALTOMETER_ID: {
            qb.setTables("altometer");
            if (uri.getQueryParameter("distinct") != null) {
                qb.setDistinct(true);
            }
            qb.appendWhere("_id = " + uri.getPathSegments().get(1));
        }
        break;
        
        default:
            throw new IllegalStateException("Unknown URL: " + uri.toString());
        }
        Cursor c;
        if (null == mReadDb) {
        	return null;
        }
        // groupBy stays null and having is null, so rows are never grouped here.
        c = qb.query(mReadDb, projection, selection, selectionArgs, groupBy, null, sortOrder, limit);
        if (null != c) {
        	// Registering the request URI lets the cursor's owner hear the notifyChange calls that
        	// insert, update and delete make on that URI.
        	c.setNotificationUri(getContext().getContentResolver(), uri);
        }
        return c;
	}
	
	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int affected = 0;
        int match = URI_MATCHER.match(uri);
    	// The lock covers both filling and reading sGetTableAndWhereParam, as getTableAndWhere
    	// requires.
    	synchronized(sGetTableAndWhereParam) {
        	try {
                // An unknown URI makes getTableAndWhere throw UnsupportedOperationException, which
                // the generic catch below absorbs, so update returns 0 instead of failing.
                getTableAndWhere(uri, match, selection, sGetTableAndWhereParam);

                // Every matched code runs the same update on the table and where filled in above;
                // the branches differ only in which codes reach them.
                switch (match) {
                case HISTORY:
                case HISTORY_ID: {
                    affected = mWritDb.update(sGetTableAndWhereParam.table, values,
                            sGetTableAndWhereParam.where, selectionArgs);
                }
                break;

                case FAVORITE:
                case FAVORITE_ID: {
                    affected = mWritDb.update(sGetTableAndWhereParam.table, values,
                            sGetTableAndWhereParam.where, selectionArgs);
                }
                break;

                case WAYPOINT:
                case WAYPOINT_ID: {
                    affected = mWritDb.update(sGetTableAndWhereParam.table, values,
                            sGetTableAndWhereParam.where, selectionArgs);
                }
                break;
                
                case ALTOMETER:
                case ALTOMETER_ID: {
                    affected = mWritDb.update(sGetTableAndWhereParam.table, values,
                            sGetTableAndWhereParam.where, selectionArgs);
                }
                break;
                
                default: {
                	break;
                }
                }
        	} catch (SQLiteException e) {
        		// Database errors still reach the caller; any other exception, including one
        		// caused by a null mWritDb, is dropped and leaves affected at 0.
        		throw e;
        	} catch (Exception e) {
        	}
    	}

        // Notification is skipped when nothing changed or while a transaction is open on this
        // handle.
        if (null == mWritDb) {
        	affected = 0;
        } else if (affected > 0 && !mWritDb.inTransaction()) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
		
		return affected;
	}
    /*
     * 根据path，得到对应操作的表的名称
     * Note: This method MUST be called while synchronized on sGetTableAndWhereParam in order
     * to protect the static object that we return.
     */
    private void getTableAndWhere(Uri uri, int match, String userWhere,
            GetTableAndWhereOutParameter out) {
        // For a list URI, where stays null, so without a caller selection out.where is null and
        // the update or delete covers the whole table.
        String where = null;
        switch (match) {
        case HISTORY:
            out.table = "history";
            break;

        case HISTORY_ID:
            out.table = "history";
            where =  "_id = " + uri.getPathSegments().get(1);
            break;

        case FAVORITE:
            out.table = "favorite";
            break;

        case FAVORITE_ID:
            out.table = "favorite";
            where =  "_id = " + uri.getPathSegments().get(1);
            break;

        case WAYPOINT:
            out.table = "waypoint";
            break;

        case WAYPOINT_ID:
            out.table = "waypoint";
            where =  "_id = " + uri.getPathSegments().get(1);
            break;
            
        case ALTOMETER:
        	out.table = "altometer";
			break;
			
        case ALTOMETER_ID:
        	out.table = "altometer";
        	where =	"_id = " + uri.getPathSegments().get(1);
        	break;

        default:
            throw new UnsupportedOperationException(
                    "Unknown or unsupported URL: " + uri.toString());
        }

        // Add in the user's where clause
        out.where = where;
        // Worked example: .../favorite/3 with selection "type = 1" gives "_id = 3 AND (type = 1)";
        // the parentheses keep an OR inside the caller's text from escaping the id filter.
        if (!TextUtils.isEmpty(userWhere)) {
            if (!TextUtils.isEmpty(where)) {
                out.where += " AND (" + userWhere + ")";
            } else {
                out.where = userWhere;
            }
        }

    }
    
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int affected = 0;
        int match = URI_MATCHER.match(uri);
		
        // With no database the lock is never taken and 0 is returned without the URI being
        // checked.
        if (null == mWritDb) { 
        	affected = 0;
        } else {
        	synchronized(sGetTableAndWhereParam) {
                // Unlike in update, an unknown URI is not caught here, so
                // UnsupportedOperationException reaches the caller.
                getTableAndWhere(uri, match, selection, sGetTableAndWhereParam);
                // A null where, from a list URI with no selection, deletes every row of the table.
                affected = mWritDb.delete(sGetTableAndWhereParam.table, 
                        sGetTableAndWhereParam.where, selectionArgs);
                // Observers are notified on every call, even when no row matched.
                getContext().getContentResolver().notifyChange(uri, null);
        	}
        }
		return affected;
	}

	@Override
	public String getType(Uri uri) {
		String type = null;
		int match = URI_MATCHER.match(uri);
        // The list code and the single-row code of a table report the same vnd.android.cursor.dir
        // type; an unmatched URI throws IllegalStateException rather than returning null.
        switch (match) {
        case HISTORY:
        case HISTORY_ID:
            type = "vnd.android.cursor.dir/history";
            break;

        case FAVORITE:
        case FAVORITE_ID:
            type = "vnd.android.cursor.dir/favorite";
            break;

        case WAYPOINT:
        case WAYPOINT_ID:
            type = "vnd.android.cursor.dir/waypoint";
            break;
        
        case ALTOMETER:
        case ALTOMETER_ID:
        	type = "vnd.android.cursor.dir/altometer";
        	break;

        default:
            throw  new IllegalStateException("Unknown URL");
        }
        return type;
	}

}
