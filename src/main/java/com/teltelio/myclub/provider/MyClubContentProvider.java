/*
 * Exposes a local SQLite database of ten tables (users, private messages, group info, group
 * messages, group members, system messages and four small code-and-name tables) through the
 * Android ContentProvider interface under the authority com.teltelio.android.myclub. Each call
 * matches the URI to a numeric code, maps that code to a table name and, for URIs ending in a
 * numeric id, to an _id condition, then runs the statement on one of two database handles opened
 * in onCreate. delete and update share one static out-parameter object filled by getTableAndWhere
 * and hold a lock on it while they use it. insert, delete and update notify observers of the
 * caller's URI, and query registers its cursors on that URI. The static write handle is also used
 * directly by the static DeleteUsers, which can only delete once onCreate has opened it.
 */
package com.teltelio.myclub.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.util.Iterator;
import java.util.List;

public class MyClubContentProvider extends ContentProvider {
	private static final String TAG = "MyClubContentProvider";	
	/**
	 * DBG gates the verbose log lines in insert, delete, query and update; while it is true every
	 * such call logs its match code under TAG.
	 */
	private static final boolean DBG = true;
	private static final String DATABASE_NAME = "club.db";
	private static final int DATABASE_VERSION = 1;
	
	
	/**
	 * mReadDb serves query, and mWriteDb serves insert, delete, update and DeleteUsers. mWriteDb
	 * is static so the static DeleteUsers can reach it, which also makes it one handle shared by
	 * every instance of this provider in the process.
	 */
	private DatabaseHelper mDbHelper = null;
	private SQLiteDatabase mReadDb = null;
	private static SQLiteDatabase mWriteDb = null;
	
	
	/**
	 * Match codes returned by URI_MATCHER. Each collection code has a partner one higher, used for
	 * the same path followed by a numeric id, and MESSAGES_GROUP is an extra code for messages
	 * grouped by user_id.
	 */
	private static final int USER = 100;
	private static final int USER_ID = 101;
	private static final int MESSAGES = 200;
	private static final int MESSAGES_ID = 201;
	private static final int MESSAGES_GROUP = 202;
	private static final int GROUPINFO = 300;
	private static final int GROUPINFO_ID = 301;
	private static final int GROUPMSG = 400;
	private static final int GROUPMSG_ID = 401;
	private static final int GROUPUSER = 500;
	private static final int GROUPUSER_ID = 501;
	private static final int AGES = 600;
	private static final int AGES_ID = 601;
	private static final int VEHICLE = 700;
	private static final int VEHICLE_ID = 701;
	private static final int INTEREST = 800;
	private static final int INTEREST_ID = 801;
	private static final int INDUSTRY = 900;
	private static final int INDUSTRY_ID = 901;
	private static final int SYSTEMMSG=110;
	 private static final int SYSTEMMSG_ID=111;

	
	/**
	 * Carries two results out of getTableAndWhere: the table name and the final where clause,
	 * which may be null.
	 */
	private static final class GetTableAndWhereOutParameter {
		public String table;		
		public String where;
	}
	
	/**
	 * Shared by delete and update. Each fills it through getTableAndWhere and reads it back inside
	 * a block synchronized on this object, so two concurrent calls cannot swap each other's table
	 * or where between the two steps.
	 */
	static final GetTableAndWhereOutParameter sGetTableAndWhereParam =new GetTableAndWhereOutParameter();
	/**
	 * Used only by onUpgrade, and they cover just the five message and group tables.
	 */
	private static final String DROP_TABLE_MESSAGE = "DROP TABLE IF EXISTS messages"; 	
	private static final String DROP_TABLE_GROUP_INFO = "DROP TABLE IF EXISTS groupinfo"; 	
	private static final String DROP_TABLE_GROUP_USER = "DROP TABLE IF EXISTS groupuser"; 	
	private static final String DROP_TABLE_GROUP_MSG = "DROP TABLE IF EXISTS groupmsg"; 	
	private static final String DROP_TABLE_SYSTEMMSG="DROP TABLE IF EXISTS systemmsg";
	/**
	 * Rows are keyed by the autoincrement _id, with the user's own id in a separate user_id
	 * column. Id URIs such as user/5 select by _id, while DeleteUsers matches on user_id.
	 */
	private static final String CREATE_TABLE_USER="CREATE TABLE IF NOT EXISTS user (" +
			"_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
			"user_id INTEGER, " +
			"user_name TEXT, " +
			"nick_name TEXT, " +
			"online INTEGER, " +
			"distance REAL, " +
			"longitude INTEGER DEFAULT 0, "+
			"latitude INTEGER DEFAULT 0, "+
			"user_info TEXT, "+
			"vehicle_no TEXT, "+
			"phone TEXT, "+
			"sex INTEGER, "+
			"age INTEGER, "+
			"email TEXT, "+
			"birth INTEGER, "+
			"city TEXT, "+
			"auth_type INTEGER, "+
			"brief TEXT, "+
			"apply_time INTEGER, "+
			"vehicle_code TEXT, "+
			"interest TEXT, "+
			"industry TEXT);";
		
	private static final String CREATE_TABLE_MESSAGES="CREATE TABLE IF NOT EXISTS messages (" +
			"_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
			"user_id INTEGER, " +
			"nick_name TEXT, " +
			"body TEXT," +
			"date INTEGER, " +
			"receive_date INTEGER, " +
			"read INTEGER, " +
			"msg_type INTEGER);";
	
	private static final  String CREATE_TABLE_GROUPINFO="CREATE TABLE IF NOT EXISTS groupinfo (" +
			"_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
			"group_id INTEGER, " +
			"number INTEGER, " +
			"display_name TEXT, " +
			"administrators TEXT, " +
			"brief TEXT, " +
			"creator_user_id INTEGER, " +
			"creator_user_name TEXT, " +
			"interest TEXT, " +
			"region INTEGER, " +
			"vehicle_code INTEGER, " +
			"industry TEXT, " +
			"auth_type INTEGER, " +
			"creator_time INTEGER, "+
			"type INTEGER);";
	
	
	/**
	 * Same columns as the messages table, plus group_id to tie each message to a group.
	 */
	private static final String CREATE_TABLE_GROUPMSG="CREATE TABLE IF NOT EXISTS groupmsg (" +
			"_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
			"group_id INTEGER, " +
			"user_id INTEGER, " +
			"nick_name TEXT, " +
			"body TEXT," +
			"date INTEGER, " +
			"receive_date INTEGER, " +
			"read INTEGER, " +
			"msg_type INTEGER);";

	private static final String CREATE_TABLE_GROUP_USER="CREATE TABLE IF NOT EXISTS groupuser (" +
			"_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
			"group_id INTEGER, " +
			"user_id INTEGER, " +
			"user_name TEXT, " +
			"nick_name TEXT, " +
			"online INTEGER, " +
			"distance REAL, " +
			"longitude INTEGER DEFAULT 0, " +
			"latitude INTEGER DEFAULT 0);";

	
	private static final String CREATE_TABLE_AGES="CREATE TABLE IF NOT EXISTS ages (" +
			"_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
			"ages_id INTEGER, " +
			"ages_content TEXT);";
	
	private static final String CREATE_TABLE_VEHICLE="CREATE TABLE IF NOT EXISTS vehicle (" +
			"_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
			"vehicle_code TEXT, " +		
			"vehicle_name TEXT);";
		 
	private static final String CREATE_TABLE_INTERESTR="CREATE TABLE IF NOT EXISTS interest (" +
			"_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
			"interest_id INTEGER, " +
			"interestr_name TEXT);";
	
	private static final String CREATE_TABLE_INDUSTRY="CREATE TABLE IF NOT EXISTS industry (" +
			"_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
			"industry_id INTEGER, " +
			"industry_name TEXT);";
	
    private static final String CREATE_TABLE_SYSTEMMSG="CREATE TABLE IF NOT EXISTS systemmsg (" +
     	  "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
     	  "user_id INTEGER, " +
     	  "group_id INTEGER, " +
     	  "group_name TEXT, " +
     	  "nick_name TEXT, " +
     	  "body TEXT," +
     	  "date INTEGER, " +
     	  "receive_date INTEGER, " +
     	  "read INTEGER, " +
     	  "msg_type INTEGER);";
  

	/**
	 * A "#" segment matches a single numeric path segment, so messages/group gets its own code
	 * instead of MESSAGES_ID. A path that is not listed yields NO_MATCH (-1), which every public
	 * method rejects with an exception.
	 */
	private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	
	static {
		URI_MATCHER.addURI("com.teltelio.android.myclub", "user", USER);
		URI_MATCHER.addURI("com.teltelio.android.myclub", "user/#", USER_ID);
		URI_MATCHER.addURI("com.teltelio.android.myclub", "messages", MESSAGES);
		URI_MATCHER.addURI("com.teltelio.android.myclub", "messages/#", MESSAGES_ID);
		URI_MATCHER.addURI("com.teltelio.android.myclub", "messages/group", MESSAGES_GROUP);
		URI_MATCHER.addURI("com.teltelio.android.myclub", "groupinfo", GROUPINFO);
		URI_MATCHER.addURI("com.teltelio.android.myclub", "groupinfo/#", GROUPINFO_ID);
		URI_MATCHER.addURI("com.teltelio.android.myclub", "groupmsg", GROUPMSG);
		URI_MATCHER.addURI("com.teltelio.android.myclub", "groupmsg/#", GROUPMSG_ID);
		URI_MATCHER.addURI("com.teltelio.android.myclub", "groupuser", GROUPUSER);
		URI_MATCHER.addURI("com.teltelio.android.myclub", "groupuser/#", GROUPUSER_ID);
		URI_MATCHER.addURI("com.teltelio.android.myclub", "ages", AGES);
		URI_MATCHER.addURI("com.teltelio.android.myclub", "ages/#", AGES_ID);
		URI_MATCHER.addURI("com.teltelio.android.myclub", "vehicle", VEHICLE);
		URI_MATCHER.addURI("com.teltelio.android.myclub", "vehicle/#", VEHICLE_ID);
		URI_MATCHER.addURI("com.teltelio.android.myclub", "interest", INTEREST);
		URI_MATCHER.addURI("com.teltelio.android.myclub", "interest/#", INTEREST_ID);
		URI_MATCHER.addURI("com.teltelio.android.myclub", "industry", INDUSTRY);
		URI_MATCHER.addURI("com.teltelio.android.myclub", "industry/#", INDUSTRY_ID);
		URI_MATCHER.addURI("com.teltelio.android.myclub", "systemmsg/", SYSTEMMSG);
	     URI_MATCHER.addURI("com.teltelio.android.myclub", "systemmsg/#", SYSTEMMSG_ID); 
	}

	/**
	 * Opens club.db at DATABASE_VERSION and builds or rebuilds the schema through CreateDataBase.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {
		public DatabaseHelper(Context context, String name) {
			super(context, name, null, DATABASE_VERSION);
		}
		
		@Override
		public void onCreate(SQLiteDatabase db) {
			// Runs only when the database file is first created, and builds all tables from
			// scratch.
			CreateDataBase(db, 0, DATABASE_VERSION);
		}

		/**
		 * Drops the five message and group tables, then rebuilds the schema. The user table and
		 * the four code tables keep their rows, because CreateDataBase uses IF NOT EXISTS and
		 * skips tables that are still present.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			//upgrade the database from oldVersion to newVersion
			
			db.execSQL(DROP_TABLE_MESSAGE);
			db.execSQL(DROP_TABLE_GROUP_INFO);			
			db.execSQL(DROP_TABLE_GROUP_USER);
			db.execSQL(DROP_TABLE_GROUP_MSG);
			db.execSQL(DROP_TABLE_SYSTEMMSG);
			
			CreateDataBase(db, 0, DATABASE_VERSION);
		}

	}
	
	/**
	 * Issues all ten CREATE TABLE IF NOT EXISTS statements, so it can run both on an empty file
	 * and on a database that already holds some of the tables.
	 */
	private static void CreateDataBase(SQLiteDatabase db, int oldVersion, int newVersion) {
		
		
		        db.execSQL(CREATE_TABLE_USER);		
				db.execSQL(CREATE_TABLE_MESSAGES);				
				db.execSQL(CREATE_TABLE_GROUPINFO);				
				db.execSQL(CREATE_TABLE_GROUPMSG);
				db.execSQL(CREATE_TABLE_GROUP_USER);			
 		        db.execSQL(CREATE_TABLE_AGES);
				db.execSQL(CREATE_TABLE_VEHICLE);
				db.execSQL(CREATE_TABLE_INTERESTR);
				db.execSQL(CREATE_TABLE_INDUSTRY);
				db.execSQL(CREATE_TABLE_SYSTEMMSG);
		
	}
	

	
	/**
	 * Opens both handles eagerly, so every later call works on already-open databases instead of
	 * opening them per request.
	 */
	@Override
	public boolean onCreate() {
		  //创建数据库和表
		 try {
			 mDbHelper=new DatabaseHelper(getContext(), DATABASE_NAME);
			 mReadDb = mDbHelper.getReadableDatabase();
	         mWriteDb = mDbHelper.getWritableDatabase();	
			
		} catch (Exception e) {
			e.printStackTrace();
		}

		return true;
	}

	/**
	 * Returns a vnd.android.cursor.dir type named after the table, for both the collection URI and
	 * the single-row URI. For example, user and user/5 both give vnd.android.cursor.dir/user, and
	 * messages/group gives the messages type. An unmatched URI throws IllegalStateException.
	 */
	@Override
	public String getType(Uri uri) {
		String contentType = null;
		
		switch (URI_MATCHER.match(uri)) {
		case USER:		
		case USER_ID:
			contentType = "vnd.android.cursor.dir/user";
			break;
		case SYSTEMMSG:
		case SYSTEMMSG_ID:	
			contentType = "vnd.android.cursor.dir/systemmsg";
			break;
		case MESSAGES:
		case MESSAGES_ID:
		case MESSAGES_GROUP:
			contentType = "vnd.android.cursor.dir/messages";
			break;
		case GROUPINFO:
		case GROUPINFO_ID:
			contentType = "vnd.android.cursor.dir/groupinfo";
			break;
		case GROUPMSG:
		case GROUPMSG_ID:
			contentType = "vnd.android.cursor.dir/groupmsg";
			break;
		case GROUPUSER:
		case GROUPUSER_ID:
			contentType = "vnd.android.cursor.dir/groupuser";
			break;
		case AGES:
		case AGES_ID:
			contentType = "vnd.android.cursor.dir/ages";
			break;
		case VEHICLE:
		case VEHICLE_ID:
			contentType = "vnd.android.cursor.dir/vehicle";
			break;
		case INTEREST:
		case INTEREST_ID:
			contentType = "vnd.android.cursor.dir/interest";
			break;
		case INDUSTRY:
		case INDUSTRY_ID:
			contentType = "vnd.android.cursor.dir/industry";
			break;
		
		default:
			throw new IllegalStateException("Unknown URL");
		}
		
		return contentType;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
			 // A null values argument is replaced by an empty set, so insert always hands
			 // SQLiteDatabase a non-null map.
			 if (values == null) {
					values = new ContentValues();
				}
			
			int match = URI_MATCHER.match(uri);
			if(DBG) Log.v(TAG, "insert(), match: " + match);			
			
			Uri resultUri = null;
			 long rowId;
			// Only collection URIs are accepted. An id URI or messages/group falls to the default
			// branch and throws UnsupportedOperationException.
			switch (match) {
			case USER:
				
				 rowId = mWriteDb.insert("user", null, values);
				 // SQLiteDatabase.insert returns -1 on failure, so only a positive row id produces
				 // a result URI. For example, row id 7 gives the user CONTENT_URI with /7
				 // appended. On failure resultUri stays null and null is returned.
				 if (rowId > 0) {
					resultUri = ContentUris.withAppendedId(MyClubStore.UserColumns.CONTENT_URI, rowId);
				}
				
				break;
			case MESSAGES:
				
			  	 rowId = mWriteDb.insert("messages", null, values);
				 if (rowId > 0) {
					resultUri = ContentUris.withAppendedId(MyClubStore.MessagesColumns.CONTENT_URI, rowId);
				}
				
				break;
				
			case GROUPINFO:
				
			 	 rowId = mWriteDb.insert("groupinfo", null, values);
				 if (rowId > 0) {
					resultUri = ContentUris.withAppendedId(MyClubStore.GroupinfoColumns.CONTENT_URI, rowId);
				}
				
				break;
				
			case GROUPMSG:
				
				 rowId = mWriteDb.insert("groupmsg", null, values);
				 if (rowId > 0) {
					resultUri = ContentUris.withAppendedId(MyClubStore.GroupMsgColumns.CONTENT_URI, rowId);
				}
				
				break;
				
			case GROUPUSER:
				
				rowId = mWriteDb.insert("groupuser", null, values);
				 if (rowId > 0) {
					resultUri = ContentUris.withAppendedId(MyClubStore.GroupUserColumns.CONTENT_URI, rowId);
				}
				
				break;
				
			case AGES:
				
        		rowId = mWriteDb.insert("ages", null, values);
 				 if (rowId > 0) {
 					resultUri = ContentUris.withAppendedId(MyClubStore.AgesColumns.CONTENT_URI, rowId);
 				}
 				
 				break;
				
			case VEHICLE:
				
				rowId = mWriteDb.insert("vehicle", null, values);
				 if (rowId > 0) {
					resultUri = ContentUris.withAppendedId(MyClubStore.VehicleColumns.CONTENT_URI, rowId);
				}
				
				break;
				
			case INTEREST:
				
				 rowId = mWriteDb.insert("interest", null, values);
				 if (rowId > 0) {
					resultUri = ContentUris.withAppendedId(MyClubStore.InterestColumns.CONTENT_URI, rowId);
				}
				
				break;
				
			case INDUSTRY:
				
				rowId = mWriteDb.insert("industry", null, values);
				 if (rowId > 0) {
					resultUri = ContentUris.withAppendedId(MyClubStore.IndustryColumns.CONTENT_URI, rowId);
				}
				
				break;
				
				
			case SYSTEMMSG:
		
				rowId = mWriteDb.insert("systemmsg", null, values);
				 if (rowId > 0) {
					resultUri = ContentUris.withAppendedId(MyClubStore.SystemMsgColumns.CONTENT_URI, rowId);
				}
			
				break;
				
			default:
				throw new UnsupportedOperationException("Invalid URI " + uri);
			}
			
			// Observers are notified on the URI the caller passed, not on the new row's URI, and
			// only when a row was actually inserted.
			if (resultUri != null) {
				getContext().getContentResolver().notifyChange(uri, null);
			}
			
			return resultUri;
	}

	@Override
	public int delete(Uri uri, String where, String[] selectionArgs) {
			int match = URI_MATCHER.match(uri);
			
			if(DBG) Log.v(TAG, "delete(), match: " + match);			
			synchronized (sGetTableAndWhereParam) {
			// For an unmatched URI this throws before anything is deleted.
			getTableAndWhere(uri, match, where, sGetTableAndWhereParam);
			// With neither an id segment nor a selection, the where is null and
			// SQLiteDatabase.delete removes every row of the table. A messages/group URI deletes
			// from messages using only the caller's selection.
			int ret = mWriteDb.delete(sGetTableAndWhereParam.table, sGetTableAndWhereParam.where, selectionArgs);
			// Observers are notified even when no row was deleted.
			getContext().getContentResolver().notifyChange(uri, null);
			return ret;
			}
	}

	@Override
	public Cursor query(Uri uri, String[] projectionIn, String selection,
			String[] selectionArgs, String sortOrder) {
		
			int match = URI_MATCHER.match(uri);
			if(DBG) Log.v(TAG, "query(), match: " + match);		
			
	        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
	        // The limit query parameter is passed through as text; when it is absent it is null
	        // and no limit applies.
	        String limit = uri.getQueryParameter("limit");
	        String groupBy = null;
	 
	        switch (match) {
	        case SYSTEMMSG: 
	        	 qb.setTables("systemmsg");
	        	 // The mere presence of a distinct query parameter, whatever its value, turns on
	        	 // SELECT DISTINCT.
	        	 if(uri.getQueryParameter("distinct")!=null){
	        		 qb.setDistinct(true);
	        	 }
	 		break;
	        case SYSTEMMSG_ID: 
	        	 qb.setTables("systemmsg");
	        	 if(uri.getQueryParameter("distinct")!=null){
	        		 qb.setDistinct(true);
	        	 }
	        	 // For an id URI such as systemmsg/9 the path segments are [systemmsg, 9], so
	        	 // segment 1 gives the condition _id = 9. SQLiteQueryBuilder ANDs this condition
	        	 // with the caller's selection.
	        	 qb.appendWhere("_id" + " = " + uri.getPathSegments().get(1));
	 		break;
	        case USER:      	 	 
	        	 qb.setTables("user");
	        	 if(uri.getQueryParameter("distinct")!=null){
	        		 qb.setDistinct(true);
	        	 }
	 			break;
	        case USER_ID:	
	        	 qb.setTables("user");
	        	 if(uri.getQueryParameter("distinct")!=null){
	        		 qb.setDistinct(true);
	        	 }
	        	 qb.appendWhere("_id = " + uri.getPathSegments().get(1));	 		
	 			break;
	 			
	        case MESSAGES: 
	        	 qb.setTables("messages");
	        	 if(uri.getQueryParameter("distinct")!=null){
	        	 qb.setDistinct(true);
	        	 }
	        	 
	 			break;
	        case MESSAGES_ID:	 
	        	 qb.setTables("messages");
	        	 if(uri.getQueryParameter("distinct")!=null){
	        	 qb.setDistinct(true);
	        	 }
	        	 qb.appendWhere("_id = " + uri.getPathSegments().get(1));
	 		
	 			break;
	 			
	        case MESSAGES_GROUP:
	           qb.setTables("messages");
	       	   if(uri.getQueryParameter("distinct")!=null){
	       	   qb.setDistinct(true);
	       	   }	    	   
	        	// Grouping by user_id returns one row per user_id; the columns shown for each
	        	// group come from whichever of its rows SQLite picks unless the projection
	        	// aggregates them.
	        	groupBy="user_id";
				break;
				
	        case GROUPINFO: 
	       	 qb.setTables("groupinfo");
	       	 if(uri.getQueryParameter("distinct")!=null){
	       	 qb.setDistinct(true);
	       	 }
	 			break;
	        case GROUPINFO_ID:       	 
	       	 qb.setTables("groupinfo");
	       	 if(uri.getQueryParameter("distinct")!=null){
	       	 qb.setDistinct(true);
	       	 }
	       	 qb.appendWhere("_id = " + uri.getPathSegments().get(1));		
	 			break;
	 			
	        case GROUPMSG: 
	       	 qb.setTables("groupmsg");
	       	 if(uri.getQueryParameter("distinct")!=null){
	       	 qb.setDistinct(true);
	       	 }
	 			break;
	        case GROUPMSG_ID:
	       	 qb.setTables("groupmsg");
	       	 if(uri.getQueryParameter("distinct")!=null){
	       	 qb.setDistinct(true);
	       	 }
	       	 qb.appendWhere("_id = " + uri.getPathSegments().get(1));
	 			break;
	 			
	        case GROUPUSER:
	     	 qb.setTables("groupuser");
	     	 if(uri.getQueryParameter("distinct")!=null){
	     	 qb.setDistinct(true);
	     	 }
	     	 break;
	        case GROUPUSER_ID:
	      	 qb.setTables("groupuser");
	      	 if(uri.getQueryParameter("distinct")!=null){
	      	 qb.setDistinct(true);
	      	 }
	      	 qb.appendWhere("_id = " + uri.getPathSegments().get(1));	      	
	 			break;
	 			
	        case AGES:
	     	 qb.setTables("ages");
	     	 if(uri.getQueryParameter("distinct")!=null){
	     	 qb.setDistinct(true);
	     	 }
	     	 break;
	        case AGES_ID:
	      	 qb.setTables("ages");
	      	 if(uri.getQueryParameter("distinct")!=null){
	      	 qb.setDistinct(true);
	      	 }
	      	 qb.appendWhere("_id = " + uri.getPathSegments().get(1));	      	

	 			break;
	 			
	 		case VEHICLE:
	    	 qb.setTables("vehicle");
	    	 if(uri.getQueryParameter("distinct")!=null){
	    	 qb.setDistinct(true);
	    	 }
	    	 break;
	 		case VEHICLE_ID:
	    	 qb.setTables("vehicle");
	    	 if(uri.getQueryParameter("distinct")!=null){
	    	 qb.setDistinct(true);
	    	 }
	    	 qb.appendWhere("_id = " + uri.getPathSegments().get(1));	    	
	 			break;
	 			
	 		case INTEREST:
	    	 qb.setTables("interest");
	    	 if(uri.getQueryParameter("distinct")!=null){
	    	 qb.setDistinct(true);
	    	 }
	    	 break;
	 		case INTEREST_ID:
	    	 qb.setTables("interest");
	    	 if(uri.getQueryParameter("distinct")!=null){
	    	 qb.setDistinct(true);
	    	 }
	    	 qb.appendWhere("_id = " + uri.getPathSegments().get(1));
	 			break;
	 			
	 		case INDUSTRY:
	    	 qb.setTables("industry");
	    	 if(uri.getQueryParameter("distinct")!=null){
	    	 qb.setDistinct(true);
	    	 }
	    	 break;

	 		case INDUSTRY_ID:
	    	 qb.setTables("industry");
	    	 if(uri.getQueryParameter("distinct")!=null){
	    	 qb.setDistinct(true);
	    	 }
	    	 qb.appendWhere("_id = " + uri.getPathSegments().get(1));	    	
	 			break;
	 			
	        default:
	            throw new IllegalStateException("Unknown URL: " + uri.toString());
	        }
	 
	        // Every query runs on the read handle; a GROUP BY is used only for messages/group, and
	        // no HAVING clause is ever applied.
	        Cursor cur = qb.query(mReadDb, projectionIn, selection, selectionArgs, groupBy, null, sortOrder, limit);
	        if (cur != null) {
	            // Registering the cursor on the request URI lets it hear the notifyChange calls
	            // that insert, delete and update send for that URI.
	            cur.setNotificationUri(getContext().getContentResolver(), uri);
	        }
	 
	        return cur;
 
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
	    int result = 0;			
		int match = URI_MATCHER.match(uri);			
		if(DBG) Log.v(TAG, "update(), match: " + match);	
		
		// The lock spans both filling sGetTableAndWhereParam and running the update, so another
		// thread cannot change the table or where in between.
		synchronized (sGetTableAndWhereParam) {
			
		// For an unmatched URI this throws before any row is touched.
		getTableAndWhere(uri, match, selection, sGetTableAndWhereParam);
		// Every case runs the same update on the resolved table and where. A messages/group URI
		// passes getTableAndWhere but matches no case here, so nothing is written and 0 is
		// returned.
		switch(match) {
		case SYSTEMMSG:		
		case SYSTEMMSG_ID:	
		case USER:		
		case USER_ID:	
			result = mWriteDb.update(sGetTableAndWhereParam.table, values, sGetTableAndWhereParam.where, selectionArgs);
			break;
		case GROUPINFO:	
		case GROUPINFO_ID:	
			result = mWriteDb.update(sGetTableAndWhereParam.table, values, sGetTableAndWhereParam.where, selectionArgs);
			break;
		case GROUPMSG:	
		case GROUPMSG_ID:
			result = mWriteDb.update(sGetTableAndWhereParam.table, values, sGetTableAndWhereParam.where, selectionArgs);
			break;	
		case GROUPUSER:		
		case GROUPUSER_ID:	
			result = mWriteDb.update(sGetTableAndWhereParam.table, values, sGetTableAndWhereParam.where, selectionArgs);
			break;
		case AGES:	
		case AGES_ID:	
			result = mWriteDb.update(sGetTableAndWhereParam.table, values, sGetTableAndWhereParam.where, selectionArgs);
			break;	
		case VEHICLE:	
		case VEHICLE_ID:
			result = mWriteDb.update(sGetTableAndWhereParam.table, values, sGetTableAndWhereParam.where, selectionArgs);
			break;
		case INTEREST:	
		case INTEREST_ID:	
			result = mWriteDb.update(sGetTableAndWhereParam.table, values, sGetTableAndWhereParam.where, selectionArgs);
			break;
		case INDUSTRY:
			
		case INDUSTRY_ID:
			result = mWriteDb.update(sGetTableAndWhereParam.table, values, sGetTableAndWhereParam.where, selectionArgs);
			break;
		case MESSAGES:
		case MESSAGES_ID:
			
			result = mWriteDb.update(sGetTableAndWhereParam.table, values, sGetTableAndWhereParam.where, selectionArgs);
			
			
			break;
		
		}
	}	
		// Observers hear of the change only when some row changed and no transaction is open on
		// the shared write handle.
		if (result > 0 && !mWriteDb.inTransaction()) {
			getContext().getContentResolver().notifyChange(uri, null);
		}
	
	 return result;
	}
	
	
    /**
     * Sets out.table from the match code and, for id URIs, builds an _id condition from path
     * segment 1, then merges that condition with the caller's selection into out.where. An unknown
     * code throws inside the switch, before out.table or out.where is assigned.
     */
    private void getTableAndWhere(Uri uri, int match, String selection, GetTableAndWhereOutParameter out) {
		
	        String where = null;
	        switch (match) {
	 		case SYSTEMMSG:
	 			
	 			out.table = "systemmsg";
	 			break;
	 		case SYSTEMMSG_ID:
	 			out.table = "systemmsg";
	 			
	        	where = "_id" + " = " + uri.getPathSegments().get(1);
	 			break;
	        case USER:	        	
	 			out.table = "user";
	 			
	 			break;
	        case USER_ID:	
	 			out.table = "user";
	        	where = "_id" + " = " + uri.getPathSegments().get(1);
	 			break;
	    
	        case MESSAGES:  	        	
	 			out.table = "messages";
	 			break;
	        case MESSAGES_ID:    
	 			out.table = "messages";
	 			where = "_id" + " = " + uri.getPathSegments().get(1);
	 			break;
	        case MESSAGES_GROUP: 
	 			out.table = "messages";
	 			break;
	 			
	        case GROUPINFO:
	       	 out.table = "groupinfo";
	 			break;       
	        case GROUPINFO_ID:
	       	 out.table = "groupinfo";
	       	 where = "_id" + " = " + uri.getPathSegments().get(1);
	 			break;
	 			
	        case GROUPMSG:
	       	 out.table = "groupmsg";
	 			break;		
	        case GROUPMSG_ID:        
	        	out.table = "groupmsg";
	        	where = "_id" + " = " + uri.getPathSegments().get(1);
	 			break;
	 			
	        case GROUPUSER:	        	
	        	out.table = "groupuser";
	 			break;		
	        case GROUPUSER_ID:        
	        	out.table = "groupuser";
	        	where = "_id" + " = " + uri.getPathSegments().get(1);
	 			break;
	        	
	        case AGES:  	        	
	 			out.table = "ages";
	 			break;		
	        case AGES_ID:        
	        	out.table = "ages";
	        	where = "_id" + " = " + uri.getPathSegments().get(1);
	 			break;
	 			
	        case VEHICLE:  	        	
	 			out.table = "vehicle";
	 			break;	
	        case VEHICLE_ID:        
	        	out.table = "vehicle";
	        	where = "_id" + " = " + uri.getPathSegments().get(1);
	 			break;
	 			
	        case INTEREST:  	        	
	 			out.table = "interest";
	 			break;	
	        case INTEREST_ID:        
	        	out.table = "interest";
	        	where = "_id" + " = " + uri.getPathSegments().get(1);
	 			break;
	 			
	 		case INDUSTRY:  	        	
	 			out.table = "industry";
	 			break;		
	        case INDUSTRY_ID:        
	        	out.table = "industry";
	        	where = "_id" + " = " + uri.getPathSegments().get(1);
	 			break;
	        default:
	            throw new UnsupportedOperationException(
	                    "Unknown or unsupported URL: " + uri.toString());
	        }
	 
	        out.where = where;
 
	        // combine the id condition with the caller's selection
	        if (!TextUtils.isEmpty(selection)) {
	            if (!TextUtils.isEmpty(where)) {
	            	out.where = where + " AND (" + selection + ")";
	            } else {
	            	out.where = selection;
	            }
	        }
 
	}
    
    
	public static Uri queryGroupUserByID(long userID,long groupID){
		
		
		
		return null;
		
		
	}
	
	/**
	 * Deletes every user row whose user_id appears in the list, with one delete per id inside a
	 * single transaction on the static write handle, so the deletes commit together or not at all.
	 * A null list, or a handle not yet opened by onCreate, returns true without deleting anything.
	 * An empty list commits an empty transaction and returns true.
	 */
	public static boolean DeleteUsers(List<Long> Friendlist){
		
		
		boolean bResult = true; 
		if(Friendlist!=null&&mWriteDb!=null){		
		String where = "user_id = ? " ;
		mWriteDb.beginTransaction();		
	try {
			for(Iterator<Long> iter = Friendlist.iterator(); iter.hasNext();) { 
			    Long un = iter.next();	
			    // Each id is bound as a string argument to user_id = ?. A duplicate id simply
			    // matches no rows the second time.
			    int result = mWriteDb.delete("user", where, new String[] {String.valueOf(un)});			
				
				// A -1 count ends the loop early with bResult false, so the remaining ids are
				// never deleted.
				if(result ==-1 ) {
					bResult = false;
					break;
				}
			}
			// a failed delete leaves the transaction unmarked so it is rolled back
			if (bResult) {
				mWriteDb.setTransactionSuccessful();
			}
		} catch (Exception e) {
			e.printStackTrace();
			bResult = false;
		}finally{
		// Runs on every path out of the try block, so the transaction opened above is always
		// closed, committing only if it was marked successful.
		mWriteDb.endTransaction();
		}
	}else{
		
		return true;
	}
		return bResult;
	}
	
	
}
