/*
 * Keeps one POI parcel in memory in a lazily created static instance, with no persistence; clear()
 * drops both, so the next get() builds a fresh, empty one.
 */
package com.teltelio.settings.configs;

import com.teltelio.android.parcel.POIParcel;

public class BtPoiConfig {
	
	private static BtPoiConfig mConfig = null;

	private POIParcel	mPOIParcel = null;
	
	public static BtPoiConfig get() {
		if ( mConfig == null )
		{		
			mConfig = new BtPoiConfig();
		}
		return mConfig;
	}

	public static void clear() {
		if ( mConfig != null ){
			mConfig.mPOIParcel = null;
		}
		mConfig = null;
	}
	
	public void clearPOI() {
		mPOIParcel = null;
	}
	
	public POIParcel getPOI() {
		return mPOIParcel;
	}
	
	public void setPOI( POIParcel value) {
		mPOIParcel =  value;
	}
	
}
