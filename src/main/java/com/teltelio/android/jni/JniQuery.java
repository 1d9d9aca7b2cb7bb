/*
 * Static native map queries: setting a nearby-search center, reading cursor and car positions as
 * strings, and resolving points to city IDs, city IDs to province IDs, and IDs to names.
 */
package com.teltelio.android.jni;

public class JniQuery {

	public static native void SetAnearPt(boolean append, long centerX,
			long centerY);

	public static native String GetCursorMapPt();

	public static native String GetCarMapPt();

	public static native long QueryCityIdFromPt(long x, long y);

	public static native String QueryProvNameByProvID(long prov_id);

	public static native long QueryProvIdFromCityId(long city_id);

	public static native String QueryAreaCityNameByAreaCityID(long city_id);
}
