// Stand-in for the Baidu map SDK's BMapManager: the SDK's engine object. It keeps the key it was initialised
// with and its started state, and hands out the location manager. There is no key server here, so any
// non-empty key is taken.
package com.baidu.mapapi;

import android.app.Application;
import android.text.TextUtils;

public class BMapManager {
	private MKLocationManager mLocationManager;
	private String mKey;
	private boolean mStarted = false;

	public BMapManager(Application app) {
		mLocationManager = new MKLocationManager(app);
	}

	public boolean init(String key, MKGeneralListener listener) {
		mKey = key;
		return !TextUtils.isEmpty(key);
	}

	public MKLocationManager getLocationManager() {
		return mLocationManager;
	}

	public boolean start() {
		if (mKey == null) {
			return false;
		}
		mStarted = true;
		return true;
	}

	public boolean stop() {
		mStarted = false;
		return true;
	}

	public void destroy() {
		mStarted = false;
		mKey = null;
	}
}
