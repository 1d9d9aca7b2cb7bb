/*
 * Wraps ContentResolver calls for the history, favorite and waypoint tables in static helpers that
 * take either a POIParcel or a raw where clause. The helpers for each table follow one path. A
 * where builder turns the parcel's name and coordinates into a SQL selection string. A values
 * builder turns the parcel into ContentValues. Query, insert, update and delete calls then pass
 * these to the resolver at that table's CONTENT_URI. Most overloads that take a parcel return
 * early on a null parcel and otherwise delegate to the overload that takes a string, while the
 * class holds no state of its own.
 */
package com.teltelio.android.provider;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.teltelio.android.parcel.POIParcel;
import com.teltelio.android.tools.TeltelioDefs;

public class TeltelioDBManager implements TeltelioDefs {

	// ==================for history ==============================
	// where clause matching a record by name and position
	public static String getHistoryWhere(Context context, POIParcel poiParcel) {
		// Produces name == '...' AND longitude = cx AND latitude = cy. Single quotes in the name
		// are doubled, so O'Neil becomes 'O''Neil' and stays one SQL literal. The coordinates are
		// appended as plain numbers, so a row matches only at the exact position.
		StringBuffer sbWhere = new StringBuffer();
	    sbWhere.append(TeltelioStore.HistoryColumns.NAME);
	    sbWhere.append(" == '");
	    sbWhere.append(String.valueOf(poiParcel.getName()).replace("'", "''"));
	    sbWhere.append("' AND ");
	    sbWhere.append(TeltelioStore.HistoryColumns.LONGITUDE);
	    sbWhere.append(" = ");
	    sbWhere.append(poiParcel.getCX());
	    sbWhere.append(" AND ");
	    sbWhere.append(TeltelioStore.HistoryColumns.LATITUDE);
	    sbWhere.append(" = ");
	    sbWhere.append(poiParcel.getCY());
		return sbWhere.toString();
	}

	/**
	 * Matches on the short columns instead of the exact ones, using the same integer division by
	 * 600 that getHistoryValues stores. For example, CX 7200 and CX 7799 both give 12, so two
	 * points with the same name within one such step match each other.
	 */
	public static String getHistoryWhereShort(Context context, POIParcel poiParcel) {
		StringBuffer sbWhere = new StringBuffer();
	    sbWhere.append(TeltelioStore.HistoryColumns.NAME);
	    sbWhere.append(" == '");
	    sbWhere.append(String.valueOf(poiParcel.getName()).replace("'", "''"));
	    sbWhere.append("' AND ");
	    sbWhere.append(TeltelioStore.HistoryColumns.SHORT_LONGITUDE);
	    sbWhere.append(" = ");
	    sbWhere.append(poiParcel.getCX()/600);
	    sbWhere.append(" AND ");
	    sbWhere.append(TeltelioStore.HistoryColumns.SHORT_LATITUDE);
	    sbWhere.append(" = ");
	    sbWhere.append(poiParcel.getCY()/600);
		return sbWhere.toString();
	}
	
	/**
	 * Returns true when the selection matches at least one row, and a null cursor counts as no
	 * match. The cursor is closed before returning, whichever way the check went.
	 */
	public static boolean queryHistory(Context context, String strWhere){
		boolean bRet = false;
		Cursor cursor = context.getContentResolver().query(TeltelioStore.HistoryColumns.CONTENT_URI, null, strWhere, null, null);
		if(cursor!=null && cursor.getCount()>0)
			bRet = true;
        if(cursor != null)
        	cursor.close();
        
        return bRet;
	}
	
	/**
	 * A null parcel answers false without a query. Otherwise the exact-position clause is used, so
	 * a row stored with slightly different coordinates is not found.
	 */
	public static boolean queryHistory(Context context, POIParcel poiParcel){
		boolean bRet = false;
        String strWhere = null;
        
		if(poiParcel == null)
			return false;
        
        strWhere = getHistoryWhere(context, poiParcel);
        bRet = queryHistory(context, strWhere);
        
        return bRet;
	}
	
	/**
	 * Inserts a full row from getHistoryValues, which stamps the current time and may set null
	 * name, address or phone on the parcel to empty strings. Returns the resolver's URI for the
	 * new row, or null when the parcel is null.
	 */
	public static Uri insertHistory(Context context, POIParcel poiParcel){
		Uri insUri = null;
		ContentValues values = null;
		
		if(poiParcel == null)
			return null;

		values = getHistoryValues(poiParcel);
        insUri = context.getContentResolver().insert(TeltelioStore.HistoryColumns.CONTENT_URI, values);
        
        return insUri;
	}
	
	public static void updateHistory(Context context, POIParcel poiParcel){
		String strWhere = null;
		ContentValues values = null;
		
		if(poiParcel == null)
			return;

		// The clause is built before getHistoryValues runs, so it uses the name as the parcel held
		// it on entry. All mapped columns, including the time stamp, are then rewritten on every
		// matching row.
		strWhere = getHistoryWhere(context, poiParcel);
		
		values = getHistoryValues(poiParcel);
		context.getContentResolver().update(TeltelioStore.HistoryColumns.CONTENT_URI, values, strWhere, null);
	}
	
	/**
	 * Passes the caller's selection and values straight to the resolver without any null checks.
	 */
	public static void updateHistory(Context context, String strWhere, ContentValues values){
		context.getContentResolver().update(TeltelioStore.HistoryColumns.CONTENT_URI, values, strWhere, null);
	}

	/**
	 * A null where clause returns at once, so a call with no selection never reaches the resolver
	 * here. Null texts are stored as empty strings, and the datetime column is refreshed with
	 * them.
	 */
	public static void updateHistory(Context context, String strWhere, String strName, String strAddr, String strPhone){
		
		if(strWhere == null)
			return;

		if(strName == null)
			strName = "";
		if(strAddr == null)
			strAddr = "";
		if(strPhone == null)
			strPhone = "";
		
		ContentValues values = new ContentValues();
		values.put(TeltelioStore.HistoryColumns.NAME, strName);
		values.put(TeltelioStore.HistoryColumns.ADDRESS, strAddr);
		values.put(TeltelioStore.HistoryColumns.PHONE, strPhone);
		values.put(TeltelioStore.HistoryColumns.DATETIME, System.currentTimeMillis());
		
		context.getContentResolver().update(TeltelioStore.HistoryColumns.CONTENT_URI, values, strWhere, null);
	}

	/**
	 * Refreshes only the datetime of rows matching the parcel's exact name and position, and a
	 * null parcel does nothing.
	 */
	public static void updateHistoryTime(Context context, POIParcel poiParcel){
		String strWhere = null;
		
		if(poiParcel == null)
			return;

		strWhere = getHistoryWhere(context, poiParcel);
		
		updateHistoryTime(context, strWhere);
	}

	public static void updateHistoryTime(Context context, long id){
		// Targets a single row by id rather than by selection: withAppendedId turns .../history/
		// into .../history/5 for id 5.
		Uri ur = ContentUris.withAppendedId(TeltelioStore.HistoryColumns.CONTENT_URI, id);
		ContentValues vls = new ContentValues();
		vls.put(TeltelioStore.HistoryColumns.DATETIME, System.currentTimeMillis());
		context.getContentResolver().update(ur, vls, null, null);
	}

	public static void updateHistoryTime(Context context, String strWhere){
		ContentValues vls = new ContentValues();
		vls.put(TeltelioStore.HistoryColumns.DATETIME, System.currentTimeMillis());
		context.getContentResolver().update(TeltelioStore.HistoryColumns.CONTENT_URI, vls, strWhere, null);
	}

	/**
	 * Returns -1 for a null parcel, which keeps it apart from 0, the count the resolver reports
	 * when no row matched.
	 */
	public static int deleteHistory(Context context, POIParcel poiParcel){
		String strWhere = null;
		if(poiParcel == null)
			return -1;
		strWhere = getHistoryWhere(context, poiParcel);
		return deleteHistory(context, strWhere);
	}
	
	/**
	 * Returns the number of rows the resolver reports as deleted.
	 */
	public static int deleteHistory(Context context, String strWhere){
		int nRet = 0;
		ContentValues vls = new ContentValues();
		vls.put(TeltelioStore.HistoryColumns.DATETIME, System.currentTimeMillis());
		nRet = context.getContentResolver().delete(TeltelioStore.HistoryColumns.CONTENT_URI, strWhere, null);
		return nRet;
	}

	public static void deleteHistoryAll(Context context){
		// No selection is passed, so the delete targets the whole history table.
		context.getContentResolver().delete(TeltelioStore.HistoryColumns.CONTENT_URI, null, null);
	}
	
	/**
	 * Replaces null name, address and phone on the caller's parcel itself, so the object is
	 * changed after the call. The short columns hold CX/600 and CY/600 truncated toward zero, so
	 * CY 1250 gives 2 and CY -700 gives -1. DATETIME is the current time in epoch milliseconds.
	 */
	public static ContentValues getHistoryValues(POIParcel poiParcel){
		ContentValues values = new ContentValues();
		
		if(poiParcel.getName() == null)
			poiParcel.setName("");
		if(poiParcel.getAddress() == null)
			poiParcel.setAddress("");
		if(poiParcel.getPhone() == null)
			poiParcel.setPhone("");
		
        values.put(TeltelioStore.HistoryColumns.POI_ID, poiParcel.getId());
        values.put(TeltelioStore.HistoryColumns.CITY_ID, poiParcel.getCityId());
        values.put(TeltelioStore.HistoryColumns.CHILD_NUM, poiParcel.getChildPoiNum());
        values.put(TeltelioStore.HistoryColumns.LONGITUDE, poiParcel.getCX());
        values.put(TeltelioStore.HistoryColumns.LATITUDE, poiParcel.getCY());
        values.put(TeltelioStore.HistoryColumns.SHORT_LONGITUDE, poiParcel.getCX()/600);
        values.put(TeltelioStore.HistoryColumns.SHORT_LATITUDE, poiParcel.getCY()/600);
        values.put(TeltelioStore.HistoryColumns.NAME, poiParcel.getName());
        values.put(TeltelioStore.HistoryColumns.ADDRESS, poiParcel.getAddress());
        values.put(TeltelioStore.HistoryColumns.PHONE, poiParcel.getPhone());
        values.put(TeltelioStore.HistoryColumns.DATETIME, System.currentTimeMillis());
		return values;
	}
	
	// ==================for favorite ==============================
	// where clause matching a record by name and position
	public static String getFavoriteWhere(Context context, POIParcel poiParcel) {
        // Same shape and quote doubling as getHistoryWhere, but against the favorite columns.
        StringBuffer sbWhere = new StringBuffer();
        sbWhere.append(TeltelioStore.FavoriteColumns.NAME);
        sbWhere.append(" == '");
        sbWhere.append(String.valueOf(poiParcel.getName()).replace("'", "''"));
        sbWhere.append("' AND ");
        sbWhere.append(TeltelioStore.FavoriteColumns.LONGITUDE);
        sbWhere.append(" = ");
        sbWhere.append(poiParcel.getCX());
        sbWhere.append(" AND ");
        sbWhere.append(TeltelioStore.FavoriteColumns.LATITUDE);
        sbWhere.append(" = ");
        sbWhere.append(poiParcel.getCY());
        return sbWhere.toString();
	}
	
	/**
	 * Favorite version of the short match: both coordinates are divided by 600 in integer
	 * arithmetic, as getFavoriteValues stores them.
	 */
	public static String getFavoriteWhereShort(Context context, POIParcel poiParcel) {
		StringBuffer sbWhere = new StringBuffer();
	    sbWhere.append(TeltelioStore.FavoriteColumns.NAME);
	    sbWhere.append(" == '");
	    sbWhere.append(String.valueOf(poiParcel.getName()).replace("'", "''"));
	    sbWhere.append("' AND ");
	    sbWhere.append(TeltelioStore.FavoriteColumns.SHORT_LONGITUDE);
	    sbWhere.append(" = ");
	    sbWhere.append(poiParcel.getCX()/600);
	    sbWhere.append(" AND ");
	    sbWhere.append(TeltelioStore.FavoriteColumns.SHORT_LATITUDE);
	    sbWhere.append(" = ");
	    sbWhere.append(poiParcel.getCY()/600);
		return sbWhere.toString();
	}
	
	/**
	 * True when at least one favorite row matches. A null cursor counts as no match, and the
	 * cursor is closed either way.
	 */
	public static boolean queryFavorite(Context context, String strWhere){
		boolean bRet = false;
		Cursor cursor = context.getContentResolver().query(TeltelioStore.FavoriteColumns.CONTENT_URI, null, strWhere, null, null);
		if(cursor!=null && cursor.getCount()>0)
			bRet = true;
        if(cursor != null)
        	cursor.close();
        
        return bRet;
	}
	
	/**
	 * A null parcel answers false. Otherwise the lookup is by exact name and position.
	 */
	public static boolean queryFavorite(Context context, POIParcel poiParcel){
		boolean bRet = false;
        String strWhere = null;
        
		if(poiParcel == null)
			return false;
        
        strWhere = getFavoriteWhere(context, poiParcel);
        bRet = queryFavorite(context, strWhere);
        
        return bRet;
	}
	
	/**
	 * Returns the resolver's URI for the new favorite row, or null when the parcel is null.
	 */
	public static Uri insertFavorite(Context context, POIParcel poiParcel){
		Uri insUri = null;
		ContentValues values = null;
		
		if(poiParcel == null)
			return null;

		values = getFavoriteValues(poiParcel);
        insUri = context.getContentResolver().insert(TeltelioStore.FavoriteColumns.CONTENT_URI, values);
        
        return insUri;
	}
	
	public static void updateFavorite(Context context, POIParcel poiParcel){
		String strWhere = null;
		ContentValues values = null;
		
		if(poiParcel == null)
			return;

		// The clause is built from the parcel before its null texts are replaced by
		// getFavoriteValues.
		strWhere = getFavoriteWhere(context, poiParcel);
		
		values = getFavoriteValues(poiParcel);
		context.getContentResolver().update(TeltelioStore.FavoriteColumns.CONTENT_URI, values, strWhere, null);
	}
	
	public static void updateFavorite(Context context, String strWhere, ContentValues values){
		context.getContentResolver().update(TeltelioStore.FavoriteColumns.CONTENT_URI, values, strWhere, null);
	}

	/**
	 * Unlike the history version, this writes only name, address and phone and leaves datetime
	 * unchanged.
	 */
	public static void updateFavorite(Context context, String strWhere, String strName, String strAddr, String strPhone){
		
		if(strWhere == null)
			return;

		if(strName == null)
			strName = "";
		if(strAddr == null)
			strAddr = "";
		if(strPhone == null)
			strPhone = "";
		
		ContentValues values = new ContentValues();
		values.put(TeltelioStore.FavoriteColumns.NAME, strName);
		values.put(TeltelioStore.FavoriteColumns.ADDRESS, strAddr);
		values.put(TeltelioStore.FavoriteColumns.PHONE, strPhone);
		
		context.getContentResolver().update(TeltelioStore.FavoriteColumns.CONTENT_URI, values, strWhere, null);
	}

	public static void updateFavoriteTime(Context context, POIParcel poiParcel){
		String strWhere = null;
		
		if(poiParcel == null)
			return;

		strWhere = getFavoriteWhere(context, poiParcel);
		
		updateFavoriteTime(context, strWhere);
	}

	public static void updateFavoriteTime(Context context, long id){
		// Updates one favorite row by id appended to the content URI, so no selection is needed.
		Uri ur = ContentUris.withAppendedId(TeltelioStore.FavoriteColumns.CONTENT_URI, id);
		ContentValues vls = new ContentValues();
		vls.put(TeltelioStore.FavoriteColumns.DATETIME, System.currentTimeMillis());
		context.getContentResolver().update(ur, vls, null, null);
	}

	public static void updateFavoriteTime(Context context, String strWhere){
		ContentValues vls = new ContentValues();
		vls.put(TeltelioStore.FavoriteColumns.DATETIME, System.currentTimeMillis());
		context.getContentResolver().update(TeltelioStore.FavoriteColumns.CONTENT_URI, vls, strWhere, null);
	}

	/**
	 * Returns nothing, so unlike deleteHistory a caller cannot see how many rows were removed.
	 */
	public static void deleteFavorite(Context context, POIParcel poiParcel){
		String strWhere = null;
		if(poiParcel == null)
			return;
		strWhere = getFavoriteWhere(context, poiParcel);
		deleteFavorite(context, strWhere);
	}
	
	public static void deleteFavorite(Context context, String strWhere){
		ContentValues vls = new ContentValues();
		vls.put(TeltelioStore.FavoriteColumns.DATETIME, System.currentTimeMillis());
		context.getContentResolver().delete(TeltelioStore.FavoriteColumns.CONTENT_URI, strWhere, null);
	}

	public static void deleteFavoriteAll(Context context){
		// Passes no selection, so the delete targets the whole favorite table.
		context.getContentResolver().delete(TeltelioStore.FavoriteColumns.CONTENT_URI, null, null);
	}
	
	/**
	 * Mirrors getHistoryValues column for column for the favorite table, with the same changes to
	 * the parcel and the same division by 600.
	 */
	public static ContentValues getFavoriteValues(POIParcel poiParcel){
		ContentValues values = new ContentValues();
		
		if(poiParcel.getName() == null)
			poiParcel.setName("");
		if(poiParcel.getAddress() == null)
			poiParcel.setAddress("");
		if(poiParcel.getPhone() == null)
			poiParcel.setPhone("");
		
        values.put(TeltelioStore.FavoriteColumns.POI_ID, poiParcel.getId());
        values.put(TeltelioStore.FavoriteColumns.CITY_ID, poiParcel.getCityId());
        values.put(TeltelioStore.FavoriteColumns.CHILD_NUM, poiParcel.getChildPoiNum());
        values.put(TeltelioStore.FavoriteColumns.LONGITUDE, poiParcel.getCX());
        values.put(TeltelioStore.FavoriteColumns.LATITUDE, poiParcel.getCY());
        values.put(TeltelioStore.FavoriteColumns.SHORT_LONGITUDE, poiParcel.getCX()/600);
        values.put(TeltelioStore.FavoriteColumns.SHORT_LATITUDE, poiParcel.getCY()/600);
        values.put(TeltelioStore.FavoriteColumns.NAME, poiParcel.getName());
        values.put(TeltelioStore.FavoriteColumns.ADDRESS, poiParcel.getAddress());
        values.put(TeltelioStore.FavoriteColumns.PHONE, poiParcel.getPhone());
        values.put(TeltelioStore.FavoriteColumns.DATETIME, System.currentTimeMillis());
		return values;
	}
	
	// ==================for waypoint ==============================
	// where clause matching a record by name and position
	public static String getWayPointWhere(Context context, POIParcel poiParcel) {
		// Exact name-and-position clause for the waypoint table, with single quotes doubled.
		StringBuffer sbWhere = new StringBuffer();
	    sbWhere.append(TeltelioStore.WaypointColumns.NAME);
	    sbWhere.append(" == '");
	    sbWhere.append(String.valueOf(poiParcel.getName()).replace("'", "''"));
	    sbWhere.append("' AND ");
	    sbWhere.append(TeltelioStore.WaypointColumns.LONGITUDE);
	    sbWhere.append(" = ");
	    sbWhere.append(poiParcel.getCX());
	    sbWhere.append(" AND ");
	    sbWhere.append(TeltelioStore.WaypointColumns.LATITUDE);
	    sbWhere.append(" = ");
	    sbWhere.append(poiParcel.getCY());
		return sbWhere.toString();
	}
	

	/**
	 * Short form for waypoints: for example, CY 1800 and CY 2399 both become 3 and so compare
	 * equal.
	 */
	public static String getWayPointWhereShort(Context context, POIParcel poiParcel) {
		StringBuffer sbWhere = new StringBuffer();
	    sbWhere.append(TeltelioStore.WaypointColumns.NAME);
	    sbWhere.append(" == '");
	    sbWhere.append(String.valueOf(poiParcel.getName()).replace("'", "''"));
	    sbWhere.append("' AND ");
	    sbWhere.append(TeltelioStore.WaypointColumns.SHORT_LONGITUDE);
	    sbWhere.append(" = ");
	    sbWhere.append(poiParcel.getCX()/600);
	    sbWhere.append(" AND ");
	    sbWhere.append(TeltelioStore.WaypointColumns.SHORT_LATITUDE);
	    sbWhere.append(" = ");
	    sbWhere.append(poiParcel.getCY()/600);
		return sbWhere.toString();
	}
	
	/**
	 * True when at least one waypoint row matches. A null cursor counts as no match, and the
	 * cursor is closed before returning.
	 */
	public static boolean queryWayPoint(Context context, String strWhere){
		boolean bRet = false;
		Cursor cursor = context.getContentResolver().query(TeltelioStore.WaypointColumns.CONTENT_URI, null, strWhere, null, null);
		if(cursor!=null && cursor.getCount()>0)
			bRet = true;
    if(cursor != null)
      cursor.close();
        
    return bRet;
	}
	
	public static boolean queryWayPoint(Context context, POIParcel poiParcel){
		boolean bRet = false;
    String strWhere = null;
        
		if(poiParcel == null)
			return false;
        
    strWhere = getWayPointWhere(context, poiParcel);
    bRet = queryWayPoint(context, strWhere);
        
    return bRet;
	}
	
	/**
	 * Looser than queryWayPoint: it finds a waypoint with the same name in the same 600-unit cell,
	 * even when its exact coordinates differ.
	 */
	public static boolean queryWayPointShort(Context context, POIParcel poiParcel){
		boolean bRet = false;
    String strWhere = null;
        
		if(poiParcel == null)
			return false;
        
    strWhere = getWayPointWhereShort(context, poiParcel);
    bRet = queryWayPoint(context, strWhere);
        
    return bRet;
	}
	
	/**
	 * Inserts a waypoint row and returns its URI, or null when the parcel is null.
	 */
	public static Uri insertWayPoint(Context context, POIParcel poiParcel){
		Uri insUri = null;
		ContentValues values = null;
		
		if(poiParcel == null)
			return null;

		values = getWayPointValues(poiParcel);
    insUri = context.getContentResolver().insert(TeltelioStore.WaypointColumns.CONTENT_URI, values);
        
    return insUri;
	}
	
	/**
	 * Writes no city, child count, address or phone columns but adds HEIGHT. It still replaces a
	 * null address or phone on the parcel with an empty string.
	 */
	public static ContentValues getWayPointValues(POIParcel poiParcel){
		ContentValues values = new ContentValues();
		
		if(poiParcel.getName() == null)
			poiParcel.setName("");
		if(poiParcel.getAddress() == null)
			poiParcel.setAddress("");
		if(poiParcel.getPhone() == null)
			poiParcel.setPhone("");
		
    values.put(TeltelioStore.WaypointColumns.POI_ID, poiParcel.getId());
    values.put(TeltelioStore.WaypointColumns.LONGITUDE, poiParcel.getCX());
    values.put(TeltelioStore.WaypointColumns.LATITUDE, poiParcel.getCY());
    values.put(TeltelioStore.WaypointColumns.SHORT_LONGITUDE, poiParcel.getCX()/600);
    values.put(TeltelioStore.WaypointColumns.SHORT_LATITUDE, poiParcel.getCY()/600);
    values.put(TeltelioStore.WaypointColumns.NAME, poiParcel.getName());
    values.put(TeltelioStore.WaypointColumns.HEIGHT, poiParcel.getHeight());
    values.put(TeltelioStore.WaypointColumns.DATETIME, System.currentTimeMillis());
		return values;
	}
}
