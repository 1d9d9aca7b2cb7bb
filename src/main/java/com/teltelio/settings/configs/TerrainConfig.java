/*
 * Stores named on/off flags in the "Terrain" preferences file through one static instance;
 * initPrefer must run first, since Instance returns null until then. Absent flags read as false,
 * and removeValue deletes the key.
 */
package com.teltelio.settings.configs;

import android.content.Context;

public class TerrainConfig extends DefaultConfig {
	
	private static final String PREFS_NAME = "Terrain";
	private static TerrainConfig mConfig = null;

	public static void initPrefer( Context context )
	{
		if ( mConfig == null )
		{
			mConfig = new TerrainConfig();
		}
		mConfig.initPrefer(context, PREFS_NAME);
	}

	public static TerrainConfig Instance() {
		return mConfig;
	}
	
	public boolean getValue(String name ) {
		return mConfig.getSharedPrefBoolean(name, false);
	}
	
	public void setValue(String name, boolean bOnOff) {
		mConfig.setSharedPref(name, bOnOff);
	}
	
	public void removeValue(String name) {
		mConfig.removePref(name);
	}
}
