/*
 * Names the map download provider's authority, table, path patterns and column keys, and builds
 * its content URIs.
 */
package com.teltelio.android.provider;

import android.net.Uri;

public class MapDownStroe {
    public static final String AUTHORITY = "com.teltelio.android.down.map";
    public static final String CONTENT_AUTHORITY_SLASH = "content://" + AUTHORITY;

    public static Uri getContentUri(String path) {
        return Uri.parse(CONTENT_AUTHORITY_SLASH + path);
    }
    public interface BaseColumns {
        public static final String _ID = "_id";
        public static final String TYPE = "type";
    }
    public interface MapBase {
        public static final String MAP_TABLE = "map";
        public static final String PATH_MAP = "map/";
        public static final String PATH_MAP_IDX = "map/#";
    }
    /**
     * CONTENT_URI is the table URI that every MapDBManager call uses.
     */
    public interface MapColumns extends BaseColumns {
        Uri CONTENT_URI = getContentUri("/map/");
        String CONTENT_TYPE = "vnd.android.cursor.dir/map";
        String NAME = "name";
        String SIZE = "size";
        String STATUS = "status";
    }
}
