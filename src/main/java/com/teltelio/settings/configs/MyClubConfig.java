/*
 * Keeps account and server settings for the club feature in the "MyClub" preferences file, cached
 * in fields of one static instance. initPrefer creates the instance and opens the file only once,
 * but reloads every field on each call; get returns null before the first call. String setters
 * ignore null or empty values, keeping the old value and stored key, while the port and last group
 * id setters always write.
 */
package com.teltelio.settings.configs;

import android.content.Context;
import android.text.TextUtils;

import com.teltelio.android.tools.TeltelioDefs;
import com.teltelio.myclub.tcpclient.CommandUtils;
import com.teltelio.myclub.tools.MyClubUtils;

public class MyClubConfig extends DefaultConfig implements TeltelioDefs, CommandUtils, MyClubUtils.Defs {

	private static final String DEVICE_ID = "deviceId";
	private static final String USER_ID = "userId";
	private static final String USER_NICK = "NickName";
	private static final String SNS_SERVER_IP ="SnsServerIp";
	private static final String SNS_SERVER_PORT = "SnsServerPort";
	private static final String CALL_CENTER = "callcenter";
	private static final String LAST_GROUP_ID = "last_group_id";
	private static final String PREFS_NAME = "MyClub";
	
	private static MyClubConfig mConfig = null;
	
	private String mCallCenter = null;
	private String mDeviceId = null;
	private String mUserId = null;
	private String mNickName = null;
	private String mSnsServerIp = null;
	private int mSnsServerPort = 0;
	private long mLastGroupId = -1;

	
	public static void initPrefer( Context context ) {
		if ( mConfig == null ) {
			mConfig = new MyClubConfig();
			mConfig.initPrefer(context, PREFS_NAME );
		}
		
		mConfig.mDeviceId = mConfig.getSharedPrefString(DEVICE_ID, "");
		mConfig.mUserId = mConfig.getSharedPrefString(USER_ID, "");
		mConfig.mNickName = mConfig.getSharedPrefString(USER_NICK, "");
		// Absent keys fall back to built-in defaults for the server address, port and call center;
		// user fields default to empty and the last group id to -1.
		mConfig.mSnsServerIp = mConfig.getSharedPrefString(SNS_SERVER_IP, "sns.example");
		mConfig.mSnsServerPort = mConfig.getSharedPrefInt(SNS_SERVER_PORT, 10000);
		mConfig.mCallCenter = mConfig.getSharedPrefString(CALL_CENTER, "0000000000");
		mConfig.mLastGroupId = mConfig.getSharedPrefLong(LAST_GROUP_ID, -1);
	}

	public static MyClubConfig get() {
		return mConfig;
	}
	
	public String getDeviceId() {
		return mDeviceId;
	}

	public String getUserId() {
		return mUserId;
	}

	public String getNickName() {
		return mNickName;
	}
	
	public String getSnsServerIp() {
		return mSnsServerIp;
	}

	public int getSnsServerPort() {
		return mSnsServerPort;
	}
	
	public String getCallCenter() {
		return mCallCenter;
	}

	public long getLastGroupId() {
		return mLastGroupId;
	}
	
	public void setDeviceId( String value ) {
		// TextUtils.isEmpty is true for both null and "", so neither can overwrite or clear the
		// stored id.
		if ( !TextUtils.isEmpty(value)) {
			mDeviceId = value;
			mConfig.setSharedPref(DEVICE_ID, value);
		}
	}
	
	public void setUserId( String value ) {
		if ( !TextUtils.isEmpty(value)) {
			mUserId = value;
			mConfig.setSharedPref( USER_ID, value);
		}
	}

	public void setNickName(String value) {
		if ( !TextUtils.isEmpty(value)) {
			mNickName = value;
			mConfig.setSharedPref( USER_NICK, value);
		}
	}
	
	public void setSnsServerIp(String value) {
		if ( !TextUtils.isEmpty(value)) {
			mSnsServerIp = value;
			mConfig.setSharedPref( SNS_SERVER_IP, value);
		}
	}

	/**
	 * Any int, zero or negative included, is cached and written, even when it equals the current
	 * value.
	 */
	public void setSnsServerPort(int value) {
		mSnsServerPort = value;
		mConfig.setSharedPref(SNS_SERVER_PORT, value);
	}
	
	public void setCallCenter( String value ) {
		if ( !TextUtils.isEmpty(value)) {
			mCallCenter = value;
			mConfig.setSharedPref(CALL_CENTER, value);
		}
	}
	
	/**
	 * Written on every call, even when unchanged; -1 matches the load default.
	 */
	public void setLastGroupId(long value) {
		mLastGroupId = value;
		mConfig.setSharedPref( LAST_GROUP_ID, value );
	}
}
