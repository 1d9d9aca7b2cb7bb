/*
 * Defines the content authority, content URIs, MIME types and column names that TeltelioDBManager
 * uses to reach the history, favorite, waypoint and altometer tables through a ContentResolver.
 * Each table interface pairs a CONTENT_URI from getContentUri with that table's column constants.
 */
package com.teltelio.android.provider;

import android.net.Uri;

public class TeltelioStore {
    public static final String AUTHORITY = "com.teltelio.android.map";
   
    /**
     * Has no trailing slash, so every path given to getContentUri must begin with one.
     */
    public static final String CONTENT_AUTHORITY_SLASH = "content://" + AUTHORITY;
    
    public static Uri getContentUri(String path) {
        return Uri.parse(CONTENT_AUTHORITY_SLASH + path);
    }

    /**
     * The _IDX paths end in '#', which Android's UriMatcher uses to stand for a numeric segment
     * such as a row id.
     */
    public interface TeltelioBase {
    	
    	String HISTORY_TABLE = "history";
    	String FAVORITE_TABLE = "favorite";
    	String WAYPOINT_TABLE = "waypoint";
    	String ALTOMETER_TABLE = "altometer";

        String PATH_HISTORY = "history/";
        String PATH_FAVORITE = "favorite/";
        String PATH_WAYPOINT = "waypoint/";
        String PATH_ALTOMETER = "altometer/";

        String PATH_HISTORY_IDX = "history/#";
        String PATH_FAVORITE_IDX = "favorite/#";
        String PATH_WAYPOINT_IDX = "waypoint/#";
        String PATH_ALTOMETER_IDX = "altometer/#";
    }
    
    public interface BaseColumns {
        String _ID = "_id";
        String TYPE = "type";
    }
    
    /**
     * History, favorite and waypoint share column names, so the where builders in
     * TeltelioDBManager have the same form for each table.
     */
    public interface HistoryColumns extends BaseColumns {
        Uri CONTENT_URI = getContentUri("/history/");

        /**
         * A directory MIME type, describing a set of rows rather than a single item.
         */
        String CONTENT_TYPE = "vnd.android.cursor.dir/history";

        String POI_ID = "PoiId";
        String CITY_ID = "cityId";
        String CHILD_NUM = "child_number";
        String LONGITUDE = "longitude";
        String LATITUDE = "latitude";
        String SHORT_LONGITUDE = "short_long";
        /**
         * Filled by TeltelioDBManager with the coordinate divided by 600, for the coarser where
         * clauses.
         */
        String SHORT_LATITUDE = "short_lati";
        String NAME = "name";
        String ADDRESS = "address";
        String PHONE = "phone";
        String DATETIME = "datetime";
    }

    public interface FavoriteColumns extends BaseColumns {
        Uri CONTENT_URI = getContentUri("/favorite/");

        String CONTENT_TYPE = "vnd.android.cursor.dir/favorite";

        String POI_ID = "PoiId";
        String CITY_ID = "cityId";
        String CHILD_NUM = "child_number";
        String LONGITUDE = "longitude";
        String LATITUDE = "latitude";
        String SHORT_LONGITUDE = "short_long";
        String SHORT_LATITUDE = "short_lati";
        String NAME = "name";
        String ADDRESS = "address";
        String PHONE = "phone";
        String DATETIME = "datetime";
        /**
         * Column found only in the favorite table.
         */
        String DESCRIP = "description";
    }

    public interface WaypointColumns extends BaseColumns {
        Uri CONTENT_URI = getContentUri("/waypoint/");

        String CONTENT_TYPE = "vnd.android.cursor.dir/waypoint";

        String POI_ID = "PoiId";
        String LONGITUDE = "longitude";
        String LATITUDE = "latitude";
        String SHORT_LONGITUDE = "short_long";
        String SHORT_LATITUDE = "short_lati";
        String NAME = "name";
        /**
         * Filled from the parcel's height by getWayPointValues.
         */
        String HEIGHT = "height";
        String DATETIME = "datetime";
    }

    /**
     * Columns for altitude readings: a name, height, pressure and time for each row.
     */
    public interface AltometerColumns extends BaseColumns {
        Uri CONTENT_URI = getContentUri("/altometer/");

        String CONTENT_TYPE = "vnd.android.cursor.dir/altometer";

        String NAME = "name";
        String HEIGHT = "height";
        String PRESSURE = "pressure";
        String DATETIME = "datetime";
    }
}
