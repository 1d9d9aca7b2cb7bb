/*
 * Static helpers that read and change rows of the map table through the ContentResolver at
 * MapColumns.CONTENT_URI, each choosing rows by exact name. Every name lookup builds its selection
 * from CONSTANCE_LEFT_NAME, doubles any single quote, closes the literal and passes no selection
 * arguments. isFound gets its answer from getCount.
 */
package com.teltelio.android.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.teltelio.android.provider.MapDownStroe.MapColumns;

public class MapDBManager {
	/**
	 * Start of every name selection; for the name it's map the built text is name == 'it''s map',
	 * and a null name becomes the literal 'null' through String.valueOf.
	 */
	private static final String CONSTANCE_LEFT_NAME = "name == '";
	/**
	 * 已查询到的条数
	 * @param context
	 * @param uri
	 * @param where
	 * @return
	 */
	public static int getCount(Context context, Uri uri , String where) {
		int sCount = 0;
        // Asks the provider for count(*) so a single row holding one number comes back; a null or
        // empty cursor leaves the result at 0.
        String[] projection = new String[] {"count(*)"};
        Cursor cursor = context.getContentResolver().query(uri,projection,where,null,null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
            	sCount = cursor.getInt(0);
            }
    	    cursor.close();
        }
        return sCount;
	}
	/**
	 * 判断名字是否在地图数据库中
	 * @param mContext
	 * @param name
	 * @return
	 */
	public static boolean isFound(final Context mContext, final String name)
    {
		String where = CONSTANCE_LEFT_NAME + String.valueOf(name).replace("'", "''") + "'";
		if(getCount(mContext, MapColumns.CONTENT_URI, where) > 0)
			return true;
		else 
			return false;
    }
	
	/**
	 * 根据名字查找size
	 * @param mContext
	 * @param name
	 * @return
	 */
	public static long querySizeByName(final Context mContext, final String name){
		// -1 means no matching row; when several rows share the name, only the first cursor row is
		// read.
		long size = -1;
		final String where = CONSTANCE_LEFT_NAME + String.valueOf(name).replace("'", "''") + "'";
		Cursor cursor = mContext.getContentResolver().query(MapColumns.CONTENT_URI, null, where , null, null);
		if(cursor != null)
		{
			if(cursor.moveToFirst())
			{
				size = cursor.getLong(cursor.getColumnIndexOrThrow(MapColumns.SIZE));
			}
			cursor.close();
		}
		return size;
	}
	
	public static long queryStatusByName(final Context mContext, final String name){
		// Unlike querySizeByName, a missing row gives 0 here, so a caller cannot tell it apart
		// from a stored status of 0.
		long status = 0;
		final String where = CONSTANCE_LEFT_NAME + String.valueOf(name).replace("'", "''") + "'";
		Cursor cursor = mContext.getContentResolver().query(MapColumns.CONTENT_URI, null, where , null, null);
		if(cursor != null)
		{
			if(cursor.moveToFirst())
			{
				status = cursor.getInt(cursor.getColumnIndexOrThrow(MapColumns.STATUS));
			}
			cursor.close();
		}
		return status;
	}
	/**
	 * 插入到地图数据库
	 * @param mContext
	 * @param name
	 * @param size
	 * @param status
	 * @return
	 */
	public static Uri insert(final Context mContext, final String name, final long size, final int status){
		final ContentValues values = new ContentValues();
		values.put(MapColumns.NAME, name);
		values.put(MapColumns.SIZE, size);
		values.put(MapColumns.STATUS, status);
		// Returns whatever URI the resolver gives back; no check against existing names is made
		// first.
		return mContext.getContentResolver().insert(MapColumns.CONTENT_URI, values);
	}
	
	/**
	 * 根据地图名字更新地图数据库
	 * @param mContext
	 * @param name
	 * @param status
	 * @return
	 */
	public static int update(final Context mContext, final String name, final int status){
		// Only the status column is written; the return value is the count of rows the provider
		// reports as changed for this name.
		final String where = CONSTANCE_LEFT_NAME + String.valueOf(name).replace("'", "''") + "'";
		final ContentValues values = new ContentValues();
		values.put(MapColumns.STATUS, status);
		return mContext.getContentResolver().update(MapColumns.CONTENT_URI, values, where, null);
	}
	
	/**
	 * 删除地图数据库记录
	 * @param mContext
	 * @param name
	 */
	public static int delete(final Context mContext ,final String name){
		final String where = CONSTANCE_LEFT_NAME + String.valueOf(name).replace("'", "''") + "'";
		return mContext.getContentResolver().delete(MapColumns.CONTENT_URI, where, null);
	}
	

}
