/*
 * Wraps one SharedPreferences file for subclasses. initPrefer opens it, typed getters read a key
 * with a fallback default, and each setter or removal writes one key and commits at once. A single
 * change listener can be registered and later unregistered. initPrefer must run before any getter,
 * setter or getEditor call, since they use mPrefs directly.
 */
package com.teltelio.settings.configs;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;

public class DefaultConfig {

	protected Context					mContext = null;
	protected SharedPreferences			mPrefs = null;
	protected OnSharedPreferenceChangeListener mPrefListener = null;
	
	/**
	 * Only the first call opens a file; later calls, even with another context or name, keep the
	 * first file and context.
	 */
	public void initPrefer( Context context, String PREFS_NAME ) {
		if ( mPrefs == null ) {
			mContext = context;
			// Mode 0 is Context.MODE_PRIVATE.
			mPrefs = context.getSharedPreferences( PREFS_NAME, 0);
		}
	}
	
	public Context getContext() {
		return mContext;
	}
	
	/**
	 * Returns a fresh editor on each call; its changes are written only after commit or apply.
	 */
	public Editor getEditor() {
		Editor ed = mPrefs.edit();
		return ed;
	}
	
	public boolean getSharedPrefBoolean( String name) {
		return mPrefs.getBoolean( name, false);
	}
	
	public boolean getSharedPrefBoolean( String name, boolean defaultvalue) {
		return mPrefs.getBoolean( name, defaultvalue);
	}
	
	public int getSharedPrefInt( String name) {
		return mPrefs.getInt( name, 0);
	}
	
	public int getSharedPrefInt( String name, int defaultvalue) {
		return mPrefs.getInt( name, defaultvalue);
	}
	
	public long getSharedPrefLong( String name) {
		return mPrefs.getLong( name, 0);
	}
	
	public long getSharedPrefLong( String name, long defaultvalue) {
		return mPrefs.getLong( name, defaultvalue);
	}
	
	public float getSharedPrefFloat( String name) {
		return mPrefs.getFloat( name, 0);
	}
	
	public float getSharedPrefFloat( String name, float defaultvalue) {
		return mPrefs.getFloat( name, defaultvalue);
	}
	
	public String getSharedPrefString( String name, String defaultvalue) {
		return mPrefs.getString( name, defaultvalue);
	}
	
	public void setSharedPref( String name, boolean value) {
		Editor ed = getEditor();
		ed.putBoolean( name, value);
		// commit writes synchronously, so each single-key setter blocks until the value is stored.
		ed.commit();
	}

	public void setSharedPref( String name, int value) {
		Editor ed = getEditor();
		ed.putInt( name, value);
		ed.commit();
	}

	public void setSharedPref( String name, long value) {
		Editor ed = getEditor();
		ed.putLong( name, value);
		ed.commit();
	}

	public void setSharedPref( String name, float value) {
		Editor ed = getEditor();
		ed.putFloat( name, value);
		ed.commit();
	}

	public void setSharedPref( String name, String value) {
		Editor ed = getEditor();
		ed.putString( name, value);
		ed.commit();
	}
	
	public void removePref(String name) {
		Editor ed = getEditor();
		ed.remove(name);
		ed.commit();
	}
	
	// register my listener on preference shared changed
	public void registerOnSharedPreferenceChangeListener( OnSharedPreferenceChangeListener myOnSharedPreference ) {
		// The listener is stored even while mPrefs is null, but it is registered only if the file
		// is already open; a second call replaces the stored reference without unregistering the
		// earlier listener.
		mPrefListener = myOnSharedPreference;
		if ( (mPrefs != null) && (mPrefListener != null) ) {
			mPrefs.registerOnSharedPreferenceChangeListener(mPrefListener);
		}		
	}
	
	public void unregisterOnSharedPreferenceChangeListener() {
		if ( (mPrefs != null) && (mPrefListener != null) ) {
			mPrefs.unregisterOnSharedPreferenceChangeListener(mPrefListener);
		}
		mPrefListener = null;
	}
}
